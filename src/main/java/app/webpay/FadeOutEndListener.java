/*
 * Animation listener that acts only when the animation ends: it calls b() on the stored e and then
 * sets state.g to false. Start and repeat events are ignored.
 */
package app.webpay;

import android.view.animation.Animation;

import com.alipay.sdk.m.c0.d;
import com.alipay.sdk.m.c0.e;

public final class FadeOutEndListener implements Animation.AnimationListener {

    public final d state;
    public final e view;

    public FadeOutEndListener(d state, e view) {
        this.state = state;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        view.b();
        state.g = false;
    }
}
