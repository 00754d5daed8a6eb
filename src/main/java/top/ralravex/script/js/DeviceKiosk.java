package top.ralravex.script.js;

import android.content.Context;

/**
 * The script's DeviceKiosk global, bound by Init.
 */
public class DeviceKiosk {
    protected final Context context;

    public DeviceKiosk(Context context) {
        this.context = context;
    }
}
