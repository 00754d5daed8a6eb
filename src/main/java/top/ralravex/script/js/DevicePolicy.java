package top.ralravex.script.js;

import android.content.Context;

/**
 * The script's DevicePolicy global, bound by Init.
 */
public class DevicePolicy {
    protected final Context context;

    public DevicePolicy(Context context) {
        this.context = context;
    }
}
