/*
 * Packs the arguments of a deferred call into one Runnable, with mode choosing the target. Mode 0
 * builds a confirm dialog through Dialogs.buildConfirm, mode 1 an input dialog through
 * Dialogs.buildInput, and any other mode runs script text through Engines.executeScriptText. The
 * fields are loosely typed and each branch casts them, so callers must pass the types that their
 * mode expects.
 */
package top.ralravex.script.js;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mozilla.javascript.Scriptable;

public final class DialogEngineRunnable implements Runnable
{
    public final Object owner;
    public final String text;
    public final Object value;
    public final Serializable payload;
    /**
     * Despite its name, the default mode casts this to the Scriptable scope for script execution.
     */
    public final Object latch;
    // Selects the handler that run() forwards to.
    public final int mode;


    /**
     * Fixes mode 1, the input-dialog branch, which needs a CountDownLatch and a StringBuilder.
     */
    public DialogEngineRunnable(Dialogs owner, Object value, String text, CountDownLatch latch, StringBuilder payload)
    {
        this.mode = 1;
        this.owner = owner;
        this.text = text;
        this.value = value;
        this.payload = payload;
        this.latch = latch;
    }


    /**
     * Value must be a String, because both mode 0 and the default branch cast it to one.
     */
    public DialogEngineRunnable(Object owner, String text, String value, Serializable payload, Object latch, int mode)
    {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
        this.value = value;
        this.payload = payload;
        this.latch = latch;
    }


    @Override
    public final void run()
    {
        switch (this.mode) {
            case 0: {
                Dialogs.buildConfirm((Dialogs)this.owner, this.text, (String)this.value, (AtomicBoolean)this.payload, (CountDownLatch)this.latch);
                return;
            }
            case 1: {
                Dialogs.buildInput((Dialogs)this.owner, this.value, this.text, (CountDownLatch)this.latch, (StringBuilder)this.payload);
                return;
            }
            default: {
                ((Engines)this.owner).executeScriptText(this.text, (String)this.value, (String)this.payload, (Scriptable)this.latch);
                break;
            }
        }
    }
}
