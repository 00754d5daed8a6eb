/*
 * Defers one of two calls, chosen by which constructor built the object. The string form applies a
 * toolbar style. The boolean[] form shows a floating page and writes the outcome into the first
 * array slot, so the creator reads the result from its own array once run has executed.
 */
package top.ralravex.script.v2;

import android.content.Context;

import java.io.Serializable;

public final class DeferredRunnable implements Runnable {

        /**
         * Set by the constructor: 0 for the string form and 1 for the array form. run casts value
         * and options according to this code.
         */
        public final int code;
        public final Context context;
        public final String name;
        public final Serializable value;
        public final Object options;

        public DeferredRunnable(Context context, String name, String value, String options) {
                this.code = 0;
                this.context = context;
                this.name = name;
                this.value = value;
                this.options = options;
        }

        public DeferredRunnable(boolean[] value, Context context, String name, FloatPageManager.Options options) {
                this.code = 1;
                this.value = value;
                this.context = context;
                this.name = name;
                this.options = options;
        }

        @Override
        public final void run() {
                switch (code) {
                        case 0:
                                V2PageMethods.applyToolbarStyle(context, name, (String) value, (String) options);
                                return;
                        // Passes the application context rather than the stored context to
                        // showOnMain.
                        default:
                                ((boolean[]) value)[0] = FloatPageManager.showOnMain(context.getApplicationContext(), name,
                                        (FloatPageManager.Options) options);
                                return;
                }
        }
}
