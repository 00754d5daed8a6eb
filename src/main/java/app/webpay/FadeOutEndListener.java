package app.webpay;

import android.view.animation.Animation;

/**
 * When the fade-out ends, destroys the page first and then clears the animating flag.
 */
public final class FadeOutEndListener extends AnimationListenerAdapter {

    public final WebPayContext state;
    public final WebPayPage view;

    public FadeOutEndListener(WebPayContext state, WebPayPage view) {
        this.state = state;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.destroy();
        state.animating = false;
    }
}
