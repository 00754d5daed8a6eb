/*
 * Handles a dialog button click for code waiting on a CountDownLatch. Mode 0 hands the latch,
 * dialog and button index to Dialogs.logCancelled, and every other mode counts the latch down
 * directly.
 */
package top.ralravex.script.js;

import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

public final class DialogClickListener implements DialogInterface.OnClickListener
{
    // Selects the handler that onClick() forwards to.
    public final int mode;
    public final CountDownLatch latch;

    public DialogClickListener(CountDownLatch latch, int mode)
    {
        this.mode = mode;
        this.latch = latch;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Mode 1 and the default branch do the same thing; only mode 0 goes through a Dialogs
        // helper.
        switch (this.mode) {
            case 0: {
                Dialogs.logCancelled(this.latch, dialog, which);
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
