package top.ralravex.script.js;

import android.content.Context;

/**
 * The script's MediaStore global, bound by Init.
 */
public class MediaStore {
    protected final Context context;

    public MediaStore(Context context) {
        this.context = context;
    }
}
