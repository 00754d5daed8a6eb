package listeners;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

import app.account.AccountFragment;

/**
 * Waits for the account logo to be laid out, then crops it once (kind 4, the only one used) and
 * stops listening.
 */
public final class LayoutCallback implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ImageView view;
    public final int kind;

    public LayoutCallback(ImageView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onGlobalLayout() {
        // Layout passes that still give a zero size are skipped; the first sized pass crops.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            AccountFragment.applyCenterCrop(view);
        }
    }
}
