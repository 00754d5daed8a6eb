package top.ralravex.script.js;

import android.content.Context;

/**
 * The script's Access global, bound by Init.
 */
public class Access {
    protected final Context context;

    public Access(Context context) {
        this.context = context;
    }
}
