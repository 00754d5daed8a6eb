package top.ralravex.script.js;

import android.content.Context;

/**
 * The script's Gesture global, bound by Init.
 */
public class Gesture {
    protected final Context context;

    public Gesture(Context context) {
        this.context = context;
    }
}
