/*
 * Turns a dialog button press into a call on one of three Dialogs handlers, chosen by mode,
 * handing over the payload, the latch, the dialog and the button index. Modes 0 and 1 carry an
 * AtomicBoolean payload, while mode 2, which only the StringBuilder constructor sets, carries a
 * buffer for typed input.
 */
package top.ralravex.script.js;

import android.content.DialogInterface;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogButtonClickListener implements DialogInterface.OnClickListener
{
    // Selects the handler that onClick() forwards to.
    public final int mode;
    /**
     * Holds either an AtomicBoolean or a StringBuilder; onClick casts it by mode, so the payload
     * type must match the mode or the cast throws ClassCastException.
     */
    public final Serializable payload;
    public final CountDownLatch latch;


    public DialogButtonClickListener(CountDownLatch latch, StringBuilder payload)
    {
        this.mode = 2;
        this.latch = latch;
        this.payload = payload;
    }


    /**
     * Meant for modes 0 and 1; any other mode reaches the default branch, which casts the payload
     * to StringBuilder.
     */
    public DialogButtonClickListener(AtomicBoolean payload, CountDownLatch latch, int mode)
    {
        this.mode = mode;
        this.payload = payload;
        this.latch = latch;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (this.mode) {
            case 0: {
                Dialogs.setFalseAndCountDown((AtomicBoolean)this.payload, this.latch, dialog, which);
                break;
            }
            case 1: {
                Dialogs.markConfirmed((AtomicBoolean)this.payload, this.latch, dialog, which);
                break;
            }
            default: {
                Dialogs.readInputValue(this.latch, (StringBuilder)this.payload, dialog, which);
                break;
            }
        }
    }
}
