/*
 * Single Runnable class for five unrelated service jobs; mode picks the job, and target is cast to
 * the type that job needs.
 */
package top.ralravex.script.service;

import android.content.Context;

import java.util.function.Consumer;

public final class ServiceRunnable implements Runnable {

    /**
     * Target must match the mode's cast (for example a Context for mode 1), or run() throws
     * ClassCastException.
     */
    public final Object target;
    public final int mode;

    public ServiceRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0 -> ((SocketServerService.SocketWebSocketServer) target).runSendLoop();
            case 1 -> BootReceiver.launchMainActivity((Context) target);
            case 2 -> ((FloatMenuController) target).collapse();
            case 3 -> ImeService.runServiceTask((ImeService) target);
            default -> QueueService.removeListener((Consumer) target);
        }
    }
}
