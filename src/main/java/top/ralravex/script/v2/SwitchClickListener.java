/*
 * Routes a click to a mask, popup dismiss or popup handler, using only a config and a host. Kinds
 * 1 through 4 all call dismissPopup, so those values behave alike, and only kinds 5 and up receive
 * the clicked view.
 */
package top.ralravex.script.v2;

import android.view.View;

import com.google.gson.JsonObject;

/**
 * Click listener for masks, sheets, viewers and popups; {@code kind} picks the callback.
 */
public final class SwitchClickListener implements View.OnClickListener {
    public final int kind;
    public final JsonObject config;
    public final V2PageRenderer.Host host;

    public SwitchClickListener(JsonObject config, V2PageRenderer.Host host, int kind) {
        this.kind = kind;
        this.config = config;
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: V2Extra.popoverMaskTap(config, host); return;
            case 1: V2Widgets.dismissPopup(config, host); return;
            case 2: V2Widgets.dismissPopup(config, host); return;
            case 3: V2Widgets.dismissPopup(config, host); return;
            case 4: V2Widgets.dismissPopup(config, host); return;
            case 5: V2PageRenderer.onPopupClick(config, host, v); return;
            // Kind 6 and any larger value land here.
            default: V2PageRenderer.onPopupHeaderClick(config, host, v); return;
        }
    }
}
