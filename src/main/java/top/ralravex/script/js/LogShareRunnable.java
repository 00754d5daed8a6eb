/*
 * Runs one of three deferred actions picked by mode. Mode 0 sets a LogWindowManager's title text,
 * mode 1 has Share start an Android Intent, and other modes pass extra to Threads.runJavaRunnable.
 * Target and extra are cast per branch, so they must match the mode.
 */
package top.ralravex.script.js;

public final class LogShareRunnable implements Runnable
{
    // Selects the handler that run() forwards to.
    public final int mode;
    public final Object target;
    public final Object extra;


    public LogShareRunnable(int mode, Object obj, Object obj2)
    {
        this.mode = mode;
        this.target = obj;
        this.extra = obj2;
    }


    @Override
    public final void run()
    {
        switch (this.mode) {
            case 0: {
                LogWindowManager.invokeSetTitleText((LogWindowManager)this.target, (String)this.extra);
                return;
            }
            case 1: {
                ((Share)this.target).startIntent((android.content.Intent)this.extra);
                return;
            }
            default: {
                Threads.runJavaRunnable((Threads)this.target, this.extra);
                break;
            }
        }
    }
}
