/*
 * Gives script code a handle to one open confirm dialog so that it can rewrite the dialog's
 * content text.
 */
package top.ralravex.script.js.floatDialogs;

import android.view.View;
import android.widget.TextView;

public class FloatDialog {
    private final View dialogView;
    private final TextView contentTextView;

    public FloatDialog(TextView contentTextView, View dialogView) {
        this.contentTextView = contentTextView;
        this.dialogView = dialogView;
    }

    public void setContent(String text) {
        if (contentTextView != null) {
            // The update is posted to the main looper because views must be changed on the UI
            // thread; with no text view, nothing happens.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> setContentText(text));
        }
    }

    private void setContentText(String text) {
        contentTextView.setText(text);
    }
}
