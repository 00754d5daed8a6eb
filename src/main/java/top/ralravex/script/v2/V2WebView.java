/*
 * WebView that claims touch gestures from its parent while a finger is down. It hands them back on
 * release, on cancel, or when vertical scrolling hits an edge, so an enclosing scroll container
 * can carry the scroll on.
 */
package top.ralravex.script.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.WebView;

final class V2WebView extends WebView {

    public V2WebView(Context context) {
        super(context);
        // 启用嵌套滚动
        setNestedScrollingEnabled(true);
        // 关闭过度滚动效果
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Together with the next line, lets the view take focus from a touch, not only from key
        // navigation.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    // 控制父视图是否可以拦截触摸事件
    private void disallowParent(boolean v) {
        ViewParent p = getParent();
        if (p != null) p.requestDisallowInterceptTouchEvent(v);
    }

    // 纵向滚动到边界时，重新允许父视图拦截
    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // clampedY means the vertical scroll stopped at the top or bottom, so releasing the parent
        // here lets it take over the rest of the same gesture.
        if (clampedY) {
            disallowParent(false);
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with ACTION_DOWN, so blocking interception here keeps the
                // parent from taking the early moves.
                disallowParent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                disallowParent(false);
                break;
        }
        return super.onTouchEvent(ev);
    }
}
