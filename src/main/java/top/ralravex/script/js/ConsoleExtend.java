package top.ralravex.script.js;

import android.content.Context;
import android.graphics.Color;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Puts the log window on the script's console: console.show(), console.hide(), console.setSize(w, h),
 * console.setTitleText("...") and the other LogWindowManager settings under their own names, and
 * console.getWindowInfo() for the current settings. Colours are numbers or "#RRGGBB"/"#AARRGGBB".
 */
public final class ConsoleExtend {
    private ConsoleExtend() {
    }

    public static void addLogWindowMethodsToConsole(Context context, Scriptable scope, LogWindowManager lwm) {
        Object console = ScriptableObject.getProperty(scope, "console");
        if (!(console instanceof Scriptable)) {
            return;
        }
        Scriptable target = (Scriptable) console;
        String[] names = {"show", "hide", "destroy", "clearLogs", "setMaxLogLines", "setAutoScroll", "setSize",
                "setPosition", "setAllowMoveToTop", "setAllowMoveToBottom", "setBackgroundColor", "setTextColor",
                "setTextSize", "setLineHeight", "setTitleText", "setTitleTextColor", "setTitleTextSize",
                "setTitleBarColor", "setButtonColors", "setClickable"};
        for (String name : names) {
            ScriptableObject.putProperty(target, name, new WindowMethod(lwm, name));
        }
        ScriptableObject.putProperty(target, "getWindowInfo", new WindowInfoFunction(lwm));
    }

    private static final class WindowMethod extends BaseFunction {
        private final LogWindowManager lwm;
        private final String name;

        WindowMethod(LogWindowManager lwm, String name) {
            this.lwm = lwm;
            this.name = name;
        }

        @Override
        public String getFunctionName() {
            return name;
        }

        @Override
        public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            switch (name) {
                case "show": lwm.show(); break;
                case "hide": lwm.hide(); break;
                case "destroy": lwm.destroy(); break;
                case "clearLogs": lwm.clearLogs(); break;
                case "setMaxLogLines": lwm.setMaxLogLines(intArg(args, 0)); break;
                case "setAutoScroll": lwm.setAutoScroll(boolArg(args, 0)); break;
                case "setSize": lwm.setSize(intArg(args, 0), intArg(args, 1)); break;
                case "setPosition": lwm.setPosition(intArg(args, 0), intArg(args, 1)); break;
                case "setAllowMoveToTop": lwm.setAllowMoveToTop(boolArg(args, 0)); break;
                case "setAllowMoveToBottom": lwm.setAllowMoveToBottom(boolArg(args, 0)); break;
                case "setBackgroundColor": lwm.setBackgroundColor(colorArg(args, 0)); break;
                case "setTextColor": lwm.setTextColor(colorArg(args, 0)); break;
                case "setTextSize": lwm.setTextSize(intArg(args, 0)); break;
                case "setLineHeight": lwm.setLineHeight((float) numArg(args, 0)); break;
                case "setTitleText": lwm.setTitleText(args.length > 0 ? org.mozilla.javascript.Context.toString(args[0]) : ""); break;
                case "setTitleTextColor": lwm.setTitleTextColor(colorArg(args, 0)); break;
                case "setTitleTextSize": lwm.setTitleTextSize(intArg(args, 0)); break;
                case "setTitleBarColor": lwm.setTitleBarColor(colorArg(args, 0)); break;
                case "setButtonColors": lwm.setButtonColors(colorArg(args, 0), colorArg(args, 1)); break;
                default: lwm.setClickable(boolArg(args, 0)); break;
            }
            return Undefined.instance;
        }

        private static double numArg(Object[] args, int i) {
            if (i >= args.length) {
                throw org.mozilla.javascript.ScriptRuntime.typeError("缺少参数 " + (i + 1));
            }
            return org.mozilla.javascript.Context.toNumber(args[i]);
        }

        private static int intArg(Object[] args, int i) {
            return (int) numArg(args, i);
        }

        private static boolean boolArg(Object[] args, int i) {
            return i < args.length && org.mozilla.javascript.Context.toBoolean(args[i]);
        }

        private static int colorArg(Object[] args, int i) {
            if (i < args.length && args[i] instanceof CharSequence) {
                return Color.parseColor(args[i].toString());
            }
            // Numbers such as 0xFF000000 exceed int; the low 32 bits are the ARGB colour.
            return (int) (long) numArg(args, i);
        }
    }
}
