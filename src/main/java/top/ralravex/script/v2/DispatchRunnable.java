/*
 * Carries an operation code and two untyped arguments, so that one Runnable class can defer any of
 * thirteen calls into the V2 page helpers. Codes 0 to 11 each select one call, and any other code
 * paints a title bar. Both arguments are cast to whatever the chosen call needs, so the code and
 * the argument types must match at construction, or run throws ClassCastException.
 */
package top.ralravex.script.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class DispatchRunnable implements Runnable {

        public final int code;
        public final Object first;
        public final Object second;

        /**
         * first and second are not ordered by role. For code 0, first is the string and second the
         * Context, while for code 11, second is the Context and first the JsonElement.
         */
        public DispatchRunnable(int code, Object first, Object second) {
                this.code = code;
                this.first = first;
                this.second = second;
        }

        @Override
        public final void run() {
                switch (code) {
                        case 0:
                                V2PageMethods.openExternalUrl((Context) second, (String) first);
                                break;
                        case 1:
                                V2PageMethods.selectTab((com.google.gson.JsonObject) first, (Context) second);
                                break;
                        case 2:
                                V2Widgets.applyIndexBarViewport((androidx.core.widget.NestedScrollView) first,
                                        (android.widget.LinearLayout) second);
                                break;
                        case 3:
                                FloatPageManager.setBackgroundOnMain((String) first, (String) second);
                                break;
                        case 4:
                                FloatPageManager.setDataOnMain((String) first, (JsonObject) second);
                                break;
                        case 5:
                                V2Focus.scrollFocused((androidx.core.widget.NestedScrollView) first, (android.view.View) second);
                                break;
                        case 6:
                                ((V2PageJs) first).runPhaseTask((V2PageJs.Phase) second);
                                break;
                        case 7:
                                // Codes 7 to 10 pass both arguments straight through to
                                // V2PageRenderer in the same order.
                                V2PageRenderer.t((android.widget.ImageView) first,
                                        (android.graphics.drawable.Drawable) second);
                                break;
                        case 8:
                                V2PageRenderer.S((android.widget.ImageView) first, (Bitmap) second);
                                break;
                        case 9:
                                V2PageRenderer.i((String) first, (android.widget.ImageView) second);
                                break;
                        case 10:
                                V2PageRenderer.T((View) first, (View) second);
                                break;
                        case 11:
                                V2TabBar.setBar((Context) second, (JsonElement) first);
                                break;
                        default:
                                // Reached for code 12 or any other value outside 0 to 11. Here
                                // second must be a V2TitleBar, and its style field is passed
                                // along.
                                V2TitleBar.paintTitle((androidx.appcompat.widget.Toolbar) first, ((V2TitleBar) second).style);
                                break;
                }
        }
}
