/*
 * Limits a nested scroll view's height to a screen-relative cap. Only the height spec changes, and
 * only when it is unbounded or larger than the cap; the width spec passes through as is.
 */
package top.ralravex.script.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.core.widget.NestedScrollView;

public class MaxHeightNestedScrollView extends NestedScrollView {
    public MaxHeightNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs); }
    // Caps the height at 80% of the screen minus reserved space, but never below 96dp.
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int reservedHeight = Math.round(168f * metrics.density);
        int minViewportHeight = Math.round(96f * metrics.density);
        int proportionalMaxHeight = (int) (metrics.heightPixels * 0.8f);
        // Example at density 2 on a 2000px-tall screen: 1600 minus 336 gives a 1264px cap, well
        // above the 192px floor.
        int maxHeight = Math.max(minViewportHeight, proportionalMaxHeight - reservedHeight);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // AT_MOST still lets shorter content wrap smaller.
        if (heightMode == MeasureSpec.UNSPECIFIED || heightSize > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
