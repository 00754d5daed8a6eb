/*
 * Defers a percent-height style to a later run, passing the three captured views and the percent
 * unchanged to V2Style.applyPercentHeightNow.
 */
package top.ralravex.script.v2;

import android.view.View;

public final class StyleRunnable implements Runnable {
    public final View first, second, third; public final float percent;

    public StyleRunnable(View first, View second, View third, float percent) { this.first = first; this.second = second; this.third = third; this.percent = percent; }

    @Override public final void run() { V2Style.applyPercentHeightNow(first, second, third, percent); }
}
