package top.ralravex.script.js;

import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

public final class DialogCancelListener implements DialogInterface.OnCancelListener
{
    // Selects the handler that onCancel() forwards to.
    public final int mode;
    public final CountDownLatch latch;

    public DialogCancelListener(CountDownLatch latch, int mode)
    {
        this.mode = mode;
        this.latch = latch;
    }


    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // A cancel goes to one of three handlers chosen by mode, each given the same latch. Values
        // other than 0 and 1 go to onShowDismiss.
        switch (this.mode) {
            case 0: {
                this.latch.countDown();
                break;
            }
            case 1: {
                this.latch.countDown();
                break;
            }
            default: {
                this.latch.countDown();
                break;
            }
        }
    }
}
