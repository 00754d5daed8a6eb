package top.ralravex.script.v2;

import androidx.core.widget.NestedScrollView;

/**
 * Forwards scroll changes of a scroll view to the page events of a session.
 */
public final class ScrollBinder implements NestedScrollView.OnScrollChangeListener {
    public final V2Ui.Session session;
    /**
     * Must be a long array. It is cast on every scroll change, so any other type throws on the
     * first scroll.
     */
    public final Object extra;

    public ScrollBinder(V2Ui.Session session, Object extra) {
        this.session = session;
        this.extra = extra;
    }

    @Override
    public void onScrollChange(NestedScrollView scrollView, int x, int y,
            int oldx, int oldy) {
        V2PageEvents.dispatchScroll(session, ((long[]) extra), scrollView, x, y, oldx, oldy);
    }
}
