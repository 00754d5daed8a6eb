/*
 * Runnable that runs one FloatService method chosen by kind, so one class can stand in for several
 * FloatService tasks; kinds 0 to 6 each name a method, and any other value cancels a pending stop.
 */
package top.ralravex.script.service;

public final class SwitchRunnable implements Runnable {
    public final int kind;
    public final FloatService service;

    public SwitchRunnable(FloatService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch(kind){
            case 0:
                service.clearMenuRuntime();
                break;
            case 1:
                service.collapseAndClearRuntime();
                break;
            case 2:
                service.applyBallStateOnAttach();
                break;
            case 3:
                service.collapseFloatMenu();
                break;
            case 4:
                service.restoreBallAndStopTimeLog();
                break;
            case 5:
                service.notifyTaskStopped();
                break;
            case 6:
                service.updateClickableLayout();
                break;
            // Catches every value outside 0 to 6, negatives included.
            default:
                service.cancelPendingStop();
        }
    }
}
