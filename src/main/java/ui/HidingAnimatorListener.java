package ui;

import android.animation.Animator;
import android.view.View;

import app.drawer.PanelHolder;

public final class HidingAnimatorListener implements Animator.AnimatorListener {
    public final PanelHolder row;

    public HidingAnimatorListener(PanelHolder panelHolder) {
        this.row = panelHolder;
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animation) {
        // Android also calls onAnimationEnd after a cancel, so a cancelled slide
        // still hides the overlay.
        this.row.overlay.setVisibility(View.GONE);
    }

    /**
     * Needs no work, because onAnimationEnd follows a cancel.
     */
    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationCancel(Animator animation) {
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationRepeat(Animator animation) {
    }

    @Override // android.animation.Animator.AnimatorListener
    public void onAnimationStart(Animator animation) {
    }
}
