package top.ralravex.script.js;

import android.content.Context;

/**
 * The script's Env global, bound by Init.
 */
public class Env {
    protected final Context context;

    public Env(Context context) {
        this.context = context;
    }
}
