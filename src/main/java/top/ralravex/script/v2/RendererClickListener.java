/*
 * Forwards a click to V2PageRenderer.b, U or d, chosen by code 0, 1 or any other value. Each call
 * passes the captured data, host, settings, key and target TextView, followed by the clicked view.
 */
package top.ralravex.script.v2;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

public final class RendererClickListener implements View.OnClickListener {

        public final int code;
        public final V2PageRenderer.Host host;
        public final JsonObject data;
        public final JsonObject settings;
        public final String key;
        public final TextView target;

        /**
         * General form: the text argument becomes target, and code picks the handler.
         */
        public RendererClickListener(V2PageRenderer.Host host, JsonObject data, JsonObject settings, String key,
                TextView text, int code) {
                this.code = code;
                this.host = host;
                this.data = data;
                this.settings = settings;
                this.key = key;
                this.target = text;
        }

        /**
         * Shorthand with a different parameter order that always sets code to 0, so clicks go to
         * V2PageRenderer.b.
         */
        public RendererClickListener(JsonObject data, TextView target, V2PageRenderer.Host host, JsonObject settings,
                String key) {
                this.code = 0;
                this.data = data;
                this.host = host;
                this.settings = settings;
                this.key = key;
                this.target = target;
        }

        @Override
        public final void onClick(View v) {
                // Handlers receive data before host, unlike the general constructor's order.
                switch (code) {
                        case 0:
                                V2PageRenderer.b(data, host, settings, key, target, v);
                                break;
                        case 1:
                                V2PageRenderer.U(data, host, settings, key, target, v);
                                break;
                        default:
                                V2PageRenderer.d(data, host, settings, key, target, v);
                                break;
                }
        }
}
