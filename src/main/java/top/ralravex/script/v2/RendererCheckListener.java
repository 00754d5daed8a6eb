/*
 * Forwards a compound button's checked change to V2PageRenderer.O for code 0 or W for any other
 * code. The call includes a renderer host, two JsonObjects and a key captured at construction.
 */
package top.ralravex.script.v2;

import com.google.gson.JsonObject;

public final class RendererCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {

        public final int code;
        public final V2PageRenderer.Host host;
        public final JsonObject data;
        public final JsonObject settings;
        public final String key;

        /**
         * The code is the last constructor argument. When the handler is called, the button and
         * its new state are appended after the captured values.
         */
        public RendererCheckListener(V2PageRenderer.Host host, JsonObject data, JsonObject settings, String key, int code) {
                this.code = code;
                this.host = host;
                this.data = data;
                this.settings = settings;
                this.key = key;
        }

        @Override
        public final void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                switch (code) {
                        case 0:
                                V2PageRenderer.O(host, data, settings, key, buttonView, isChecked);
                                break;
                        default:
                                V2PageRenderer.W(host, data, settings, key, buttonView, isChecked);
                                break;
                }
        }
}
