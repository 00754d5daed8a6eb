package top.ralravex.script.js;

import android.content.Context;

/**
 * The script's Encrypt global, bound by Init.
 */
public class Encrypt {
    protected final Context context;

    public Encrypt(Context context) {
        this.context = context;
    }
}
