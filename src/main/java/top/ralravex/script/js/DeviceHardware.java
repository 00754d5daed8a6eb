package top.ralravex.script.js;

import android.content.Context;

/**
 * The script's DeviceHardware global, bound by Init.
 */
public class DeviceHardware {
    protected final Context context;

    public DeviceHardware(Context context) {
        this.context = context;
    }
}
