package listener;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Window insets for an edge-to-edge screen (kind 26, the cashier's root): the system bars become
 * the root's padding, so content stays clear of the status and navigation bars.
 */
public final class CallbackAction implements OnApplyWindowInsetsListener {
    public final int kind;

    public CallbackAction(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
