/*
 * Wraps a deferred call whose target is chosen by mode. Mode 0 calls Alipay.runPay with an
 * Activity, the text, an AtomicReference and a CountDownLatch. Mode 1 starts Cos.runUploadAsync
 * with two strings and a CosCallback, and other modes build a message dialog through
 * Dialogs.buildMessage. The target, extra and latch fields are cast per branch, so callers must
 * supply the types that branch expects.
 */
package top.ralravex.script.js;

import android.app.Activity;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import top.ralravex.script.js.interfaces.CosCallback;

public final class DispatchRunnable implements Runnable {
    public final Object target;
    /**
     * In mode 1 this holds the CosCallback rather than a latch.
     */
    public final Object latch;
    public final Serializable extra;
    public final String text;
    // Selects the handler that run() forwards to.
    public final int mode;

    public DispatchRunnable(Object obj, String str, Serializable serializable, Object obj2, int i) {
        this.mode = i;
        this.target = obj;
        this.text = str;
        this.extra = serializable;
        this.latch = obj2;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AtomicReference atomicReference = (AtomicReference) this.extra;
                CountDownLatch countDownLatch = (CountDownLatch) this.latch;
                Alipay.runPay((Activity) this.target, this.text, atomicReference, countDownLatch);
                return;
            case 1:
                String str = (String) this.extra;
                CosCallback cosCallback = (CosCallback) this.latch;
                Cos.runUploadAsync((Cos) this.target, this.text, str, cosCallback);
                return;
            default:
                CountDownLatch countDownLatch2 = (CountDownLatch) this.latch;
                Dialogs.buildMessage((Dialogs) this.target, this.text, (String) this.extra, countDownLatch2);
                return;
        }
    }
}
