package top.ralravex.script.js;

import java.util.function.Function;

public final class DispatchFunction implements Function {
    // Selects the handler that apply() forwards to.
    public final int mode;

    public DispatchFunction(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object obj) {
        // Mode 0 expects an Integer argument; every other mode ignores it and gives a new
        // listener list.
        switch (mode) {
            case 0:
                return WindowInfoFunction.toUnsignedDouble(((Integer) obj));
            case 1:
                return new java.util.concurrent.CopyOnWriteArrayList<Events.Listener>();
            default:
                return new java.util.concurrent.CopyOnWriteArrayList<Events.Listener>();
        }
    }
}
