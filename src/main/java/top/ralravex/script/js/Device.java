package top.ralravex.script.js;

import android.content.Context;

/**
 * The script's Device global, bound by Init.
 */
public class Device {
    protected final Context context;

    public Device(Context context) {
        this.context = context;
    }
}
