package helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a message to the user as a long toast, from any thread (it is posted to the main thread).
 */
public final class TypefaceProvider {
    private TypefaceProvider() {
    }

    public static void showMessage(Context context, String message) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, message, Toast.LENGTH_LONG).show());
    }
}
