/*
 * Defers one of three calls, chosen by mode. Mode 0 shows a dialog through Dialogs.buildShow with
 * a String message, mode 1 passes a boolean[] to KeyBoards.checkShownAndCountDown, and other modes
 * give a RuntimeException[] to Share.runAndNotify. Each branch casts owner, extra and latch to the
 * types its handler needs.
 */
package top.ralravex.script.js;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

public final class DialogKeyBoardRunnable implements Runnable
{
    // Selects the handler that run() forwards to.
    public final int mode;
    public final Object owner;
    public final Serializable extra;
    public final Object latch;


    public DialogKeyBoardRunnable(Object obj, Serializable serializable, Object obj2, int i) {
        this.mode = i;
        this.owner = obj;
        this.extra = serializable;
        this.latch = obj2;
    }


    @Override
    public final void run() {
        CountDownLatch countDownLatch;
        switch (this.mode) {
            case 0: {
                countDownLatch = (CountDownLatch)this.latch;
                Dialogs.buildShow((Dialogs)this.owner, (String)this.extra, countDownLatch);
                break;
            }
            case 1: {
                countDownLatch = (CountDownLatch)this.latch;
                KeyBoards.checkShownAndCountDown((KeyBoards)this.owner, (boolean[])this.extra, countDownLatch);
                break;
            }
            default: {
                // Here latch is passed uncast as a plain Object, and owner must be a
                // LogShareRunnable.
                Share.runAndNotify((LogShareRunnable)this.owner, (RuntimeException[])this.extra, this.latch);
                break;
            }
        }
    }
}
