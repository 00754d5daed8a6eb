/*
 * Both kinds call the same nudgeStepper with a step of -1 or +1. Decrement and increment buttons
 * therefore share one class and differ only in kind.
 */
package top.ralravex.script.v2;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

/**
 * Stepper button click listener; {@code kind} 0 decrements, otherwise increments.
 */
public final class LayoutActionListener implements View.OnClickListener {
    public final int kind;
    public final V2PageRenderer.Host host;
    public final JsonObject config;
    public final JsonObject extras;
    public final LinearLayout container;

    public LayoutActionListener(V2PageRenderer.Host host, JsonObject config,
            JsonObject extras, LinearLayout container, int kind) {
        this.kind = kind;
        this.host = host;
        this.config = config;
        this.extras = extras;
        this.container = container;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: V2Widgets.nudgeStepper(host, config, extras, container, -1); return;
            // Only kind 0 steps down; every other value, not just 1, steps up by one.
            default: V2Widgets.nudgeStepper(host, config, extras, container, 1); return;
        }
    }
}
