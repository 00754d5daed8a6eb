/*
 * Runnable that applies a boolean to FloatService when run: mode 0 passes it to
 * applyFloatWindowVisible and any other mode passes it to applyKeepScreenOn.
 */
package top.ralravex.script.service;

public final class FloatServiceFlagTask implements Runnable {

    public final FloatService floatService;
    /**
     * Captured at construction, so each task applies one fixed value.
     */
    public final boolean flag;
    public final int mode;

    public FloatServiceFlagTask(FloatService floatService, boolean flag, int mode) {
        this.mode = mode;
        this.floatService = floatService;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0 -> floatService.applyFloatWindowVisible(flag);
            default -> floatService.applyKeepScreenOn(flag);
        }
    }
}
