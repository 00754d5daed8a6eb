package top.ralravex.script.js;

import android.content.Context;

/**
 * The script's DeviceApp global, bound by Init.
 */
public class DeviceApp {
    protected final Context context;

    public DeviceApp(Context context) {
        this.context = context;
    }
}
