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
        // Every branch gets the same latch. Mode 0 is the input cancel, mode 1 the OK handler, and
        // any other value the plain click handler.
        switch (this.mode) {
            case 0: {
                Dialogs.onInputCancel(this.latch, dialog, which);
                break;
            }
            case 1: {
                Dialogs.countDownOnOk(this.latch, dialog, which);
                break;
            }
            default: {
                Dialogs.countDownOnClick(this.latch, dialog, which);
                break;
            }
        }
    }
}
