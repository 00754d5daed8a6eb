/*
 * Packs one deferred call into a Runnable: kind picks the target method, and the three Object
 * slots are cast to that method's parameter types only when run executes. A slot of the wrong type
 * therefore fails with a ClassCastException at run time, not at construction.
 */
package top.ralravex.script.v2;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.ScrollView;

import com.google.gson.JsonObject;

public final class DispatchRunnable2 implements Runnable {
    public final int kind; public final Object first, second, third;

    public DispatchRunnable2(int kind, Object first, Object second, Object third) { this.kind = kind; this.first = first; this.second = second; this.third = third; }

    /**
     * Sets kind 3 and stores values in second and flags in third, which is the order the case 3
     * branch casts them back in.
     */
    public DispatchRunnable2(NumberPicker picker, boolean[] flags, int[] values) { kind = 3; first = picker; third = flags; second = values; }

    @Override public final void run() {
        switch (kind) {
            case 0: FloatPageManager.runAndNotify((Runnable) first, second, (boolean[]) third); break;
            case 1: ((V2PageJs) first).runEmitEventTask((JsonObject) second, (String[]) third); break;
            case 2: V2PageRenderer.ensureFocusedVisible((View) first, (ScrollView) second, (View) third); break;
            case 3: V2PageRenderer.applyWheelSelection((NumberPicker) first, (boolean[]) third, (int[]) second); break;
            default: V2TitleBar.refreshTitleBar((Activity) first, (V2Page) second, (V2Ui.Session) third); break;
        }
    }
}
