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
        // Whatever the mode, a cancel releases the latch that the waiting dialog call holds.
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
