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
                FloatService.clearMenuRuntime(service);
                break;
            case 1:
                FloatService.collapseAndClearRuntime(service);
                break;
            case 2:
                FloatService.applyBallStateOnAttach(service);
                break;
            case 3:
                FloatService.collapseMenu(service);
                break;
            case 4:
                FloatService.restoreBallAndStopTimeLog(service);
                break;
            case 5:
                FloatService.notifyTaskStopped(service);
                break;
            case 6:
                FloatService.updateClickableLayout(service);
                break;
            default:
                FloatService.resumeFromStop(service);
        }
    }
}
