package app.webpay;

import android.view.animation.Animation;

/**
 * When the animation ends, removes the page, shows url in the title bar, and only then clears
 * animating.
 */
public final class ViewRemoveOnEnd extends AnimationListenerAdapter {

    public final WebPayContext state;
    public final WebPayPage view;
    public final String url;

    public ViewRemoveOnEnd(WebPayContext state, WebPayPage view, String url) {
        this.state = state;
        this.view = view;
        this.url = url;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        WebPayPage webView = this.view;
        this.state.removeView(webView);
        this.state.titleBar.showUrl(this.url);
        this.state.animating = false;
    }
}
