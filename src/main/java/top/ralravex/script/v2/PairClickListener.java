/*
 * Routes a click to one of two handlers chosen by code, with the untyped arguments cast to the
 * types that handler takes.
 */
package top.ralravex.script.v2;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

public final class PairClickListener implements View.OnClickListener {

        public final int code;
        public final Object first;
        public final Object second;

        public PairClickListener(int code, Object first, Object second) {
                this.code = code;
                this.first = first;
                this.second = second;
        }

        @Override
        public final void onClick(View v) {
                switch (code) {
                        case 0:
                                // Code 0 passes a boolean[] holder, the EditText and the clicked
                                // view to V2PageRenderer.N. Any other code calls
                                // V2TitleBar.onRightTap with two JsonObjects and does not use the
                                // view.
                                V2PageRenderer.N((boolean[]) first, (EditText) second, v);
                                break;
                        default:
                                V2TitleBar.onRightTap((JsonObject) first, (JsonObject) second);
                                break;
                }
        }
}
