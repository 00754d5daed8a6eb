/*
 * Keeps an attached view's height at a fraction of a host view's height. On attach it takes the
 * view's parent as the anchor and asks V2Style for the host. It applies the height once, then
 * reapplies it on every host layout. Detach removes that layout hook.
 */
package top.ralravex.script.v2;

import android.view.View;
import android.view.ViewParent;

/**
 * Keeps an attached view's height at a percentage of its host's height,
 * recomputed whenever the host lays out.
 */
final class PercentHeightAttachListener implements View.OnAttachStateChangeListener {
  /**
   * Fraction of the host height, as returned by V2Style.parsePercent, for example 0.25 for "25%".
   */
  final float percent;
  private View host;
  private View.OnLayoutChangeListener listener;

  public PercentHeightAttachListener(float percent) {
    this.percent = percent;
  }

  @Override
  public void onViewAttachedToWindow(View v) {
    ViewParent parent = v.getParent();
    if (!(parent instanceof View)) {
      return;
    }
    View anchor = (View) parent;
    View percentHost = V2Style.percentHeightHost(anchor);
    Runnable update = new Runnable() {
      @Override
      public void run() {
        V2Style.applyHostPercentHeight(v, anchor, percentHost, percent);
      }
    };
    update.run();
    // A host that is not laid out yet has height 0, so the first update changes nothing and is
    // posted to run again later.
    if (percentHost.getHeight() <= 0) {
      percentHost.post(update);
    }
    listener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> update.run();
    host = percentHost;
    percentHost.addOnLayoutChangeListener(listener);
  }

  @Override
  public void onViewDetachedFromWindow(View v) {
    if (host != null && listener != null) {
      host.removeOnLayoutChangeListener(listener);
    }
    host = null;
    listener = null;
  }
}
