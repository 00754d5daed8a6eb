/*
 * Forwards NumberPicker value changes to one of three V2PageRenderer handlers chosen by code. It
 * passes the shared flags and values arrays, followed by the picker, the old value and the new
 * value, unchanged.
 */
package top.ralravex.script.v2;

import android.widget.NumberPicker;

public final class PickerValueListener implements NumberPicker.OnValueChangeListener {

        public final int code;
        public final boolean[] flags;
        public final int[] values;

        /**
         * The parameter order differs from the field order, with code last. Code 0 selects H, 1
         * selects e and any other value selects I.
         */
        public PickerValueListener(boolean[] flags, int[] values, int code) {
                this.code = code;
                this.flags = flags;
                this.values = values;
        }

        @Override
        public final void onValueChange(NumberPicker p, int o, int newVal) {
                switch (code) {
                        case 0:
                                V2PageRenderer.H(flags, values, p, o, newVal);
                                break;
                        case 1:
                                V2PageRenderer.e(flags, values, p, o, newVal);
                                break;
                        default:
                                V2PageRenderer.I(flags, values, p, o, newVal);
                                break;
                }
        }
}
