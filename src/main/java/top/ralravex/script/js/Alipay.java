package top.ralravex.script.js;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import executor.BackgroundExecutor;
import top.ralravex.script.func.ScriptContexts;

/**
 * The script's Alipay global: pay(orderInfo) hands a signed order string to the Alipay SDK over
 * the app's current activity and waits until the payment flow ends. The result is the SDK's map
 * (resultStatus, result, memo).
 */
public class Alipay {
    private static final String TAG = "Alipay";

    protected final Context context;

    public Alipay(Context context) {
        this.context = context;
    }

    public Map<String, String> pay(String orderInfo) throws InterruptedException {
        Activity activity = ScriptContexts.findActivity(context);
        if (activity == null) {
            throw new IllegalStateException("支付需要一个前台界面");
        }
        AtomicReference<Map<String, String>> result = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        // The SDK's payV2 must not run on the main thread.
        BackgroundExecutor.execute(new DispatchRunnable(activity, orderInfo, result, latch, 0));
        latch.await();
        Map<String, String> map = result.get();
        return map != null ? map : new HashMap<>();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void runPay(Activity activity, String orderInfo, AtomicReference result, CountDownLatch latch) {
        try {
            result.set(new PayTask(activity).payV2(orderInfo, true));
        } catch (Exception e) {
            Log.e(TAG, "支付失败：" + e.getMessage(), e);
        } finally {
            latch.countDown();
        }
    }
}
