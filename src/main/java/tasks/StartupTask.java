/*
 * Wraps one fixed static call in a Runnable so it can be posted to a Handler, and its only state
 * is the kind chosen at construction.
 */
package tasks;

import top.ralravex.script.func.PermissionHelper;
import top.ralravex.script.js.floatWindow.FloatWindow;
import top.ralravex.script.service.FloatService;
import top.ralravex.script.service.QueueService;

/**
 * Runs one of several fixed actions, chosen by kind
 * (kind=0 collapseMenu, kind=1 rebindAccessibility, kind=2 stopAllTasks, otherwise QueueService.noop).
 */
public final class StartupTask implements Runnable {

    public final int kind;

    public StartupTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Each case calls static methods only, so the task holds no window or context. Kind 1
        // reads PermissionHelper.appContext when it runs, not when it is built.
        switch (kind) {
            case 0:
                FloatWindow.collapseMenu();
                break;
            case 1:
                PermissionHelper.rebindAccessibilityService(PermissionHelper.appContext);
                break;
            case 2:
                FloatService.stopAllTasks();
                break;
            default:
                QueueService.noop();
                break;
        }
    }
}
