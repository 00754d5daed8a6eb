/*
 * Holds an activity, a message and a DispatchHandler built with this helper and code 2 on the main
 * looper, so its messages run on the UI thread. The dialog field starts as null.
 */
package app.webpay;

import android.app.Activity;
import android.os.Looper;

import handler.DispatchHandler;

public final class LoadingDialogHelper {

    public final Activity activity;
    public final String message;
    public final DispatchHandler handler = new DispatchHandler(this, Looper.getMainLooper(), 2);
    public LoadingDialog dialog;

    public LoadingDialogHelper(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }
}
