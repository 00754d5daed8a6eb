/*
 * Handles taps on collapse items and rate stars, with kind fixed by the constructor. The float
 * array overload builds a rate listener and the List overload a collapse listener; the values
 * field holds whichever was passed. The rate path computes a score, commits it through the session
 * found for the host, then repaints the row.
 */
package top.ralravex.script.v2;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Click listener; {@code kind} 0 toggles a collapse item, otherwise commits a rate score.
 */
public final class ListClickListener implements View.OnClickListener {
    public final int kind;
    public final int index;
    /**
     * A List for kind 0. For kind 1 it is a float array whose cell 0 is read at click time, so
     * writes made to it after construction still count.
     */
    public final Object values;
    public final boolean flag;
    public final V2PageRenderer.Host host;
    public final JsonObject config;
    public final JsonObject extras;
    public final String name;
    public final LinearLayout container;

    public ListClickListener(int index, float[] values, boolean flag,
            V2PageRenderer.Host host, JsonObject config, JsonObject extras, String name,
            LinearLayout container) {
        this.kind = 1;
        this.index = index;
        this.values = values;
        this.flag = flag;
        this.host = host;
        this.config = config;
        this.extras = extras;
        this.name = name;
        this.container = container;
    }

    public ListClickListener(LinearLayout container, V2PageRenderer.Host host, JsonObject config,
            JsonObject extras, String name, List values, boolean flag, int index) {
        this.kind = 0;
        this.container = container;
        this.host = host;
        this.config = config;
        this.extras = extras;
        this.name = name;
        this.values = values;
        this.flag = flag;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                V2Extra.onCollapseClick(container, host, config, extras,
                        name, (List) values, flag, index, v);
                return;
            default:
                // A star tapped at its stored touch position: the score commits and the row repaints.
                double score = V2Widgets.rateHitScore(index, ((float[]) values)[0], flag);
                // The change is committed before paintRate runs; swapping the two would repaint
                // before the commit.
                V2PageEvents.commitChange(V2PageRenderer.sessionOf(host), config, extras, name, V2Widgets.ratePrimitive(score));
                V2Widgets.paintRate(container, host, config, extras);
                return;
        }
    }
}
