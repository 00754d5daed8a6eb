/*
 * Animation listener that, when the animation ends, removes the stored e from state, passes url to
 * state.k.a and then sets state.g to false, in that order. Start and repeat events are ignored.
 */
package app.webpay;

import android.view.animation.Animation;

import com.alipay.sdk.m.c0.d;
import com.alipay.sdk.m.c0.e;

public final class ViewRemoveOnEnd implements Animation.AnimationListener {

    public final d state;
    public final e view;
    public final String url;

    public ViewRemoveOnEnd(d state, e view, String url) {
        this.state = state;
        this.view = view;
        this.url = url;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        e webView = this.view;
        this.state.removeView(webView);
        this.state.k.a(this.url);
        this.state.g = false;
    }
}
