package app.drawer;

import android.view.View;

/** The home screen's side panel and the dimming overlay shown behind it while it is open. */
public final class PanelHolder {
    public final View panel;
    public final View overlay;

    public PanelHolder(View panel, View overlay) {
        this.panel = panel;
        this.overlay = overlay;
    }
}
