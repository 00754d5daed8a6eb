/*
 * Captures picker state for a selection callback and forwards it, with the selected index
 * appended, to V2PageRenderer.M.
 */
package top.ralravex.script.v2;

import android.widget.NumberPicker;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

public final class PickerIndexConsumer implements IntConsumer {

        /**
         * The arrays and lists are held by reference, so any changes made through them are shared
         * with the code that built this consumer.
         */
        public final boolean[] flags;
        public final List items;
        public final ArrayList list;
        public final int index;
        public final JsonObject settings;
        public final NumberPicker[] pickers;

        public PickerIndexConsumer(boolean[] flags, List items, ArrayList list, int index, JsonObject settings,
                NumberPicker[] pickers) {
                this.flags = flags;
                this.items = items;
                this.list = list;
                this.index = index;
                this.settings = settings;
                this.pickers = pickers;
        }

        @Override
        public final void accept(int selected) {
                V2PageRenderer.M(flags, items, list, index, settings, pickers, selected);
        }
}
