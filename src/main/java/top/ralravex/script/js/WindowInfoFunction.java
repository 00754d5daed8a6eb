/*
 * A Rhino-callable function that snapshots the log window's current settings into a new JavaScript
 * object on each call. It reads the size, colors, text metrics, movement and click flags, title
 * text and position from the LogWindowManager, and ignores its arguments. Color values are passed
 * through a DispatchFunction before they are stored.
 */
package top.ralravex.script.js;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

class WindowInfoFunction extends BaseFunction {
    final LogWindowManager logWindowManager;
    public WindowInfoFunction(LogWindowManager logWindowManager) {
        super();
        this.logWindowManager = logWindowManager;
    }

    /**
     * Public wrapper over unsignedValue. value must not be null, because it is unboxed.
     */
    public static Double toUnsignedDouble(Integer value) {
        return unsignedValue(value);
    }

    // 将 int 按无符号 32 位数值转换为 double
    private static Double unsignedValue(Integer value) {
        // Masking with 0xFFFFFFFFL widens without sign extension, so -1 becomes 4294967295.0 and
        // 0xFF000000 becomes 4278190080.0.
        return (Double)(double)(value.intValue() & 0xFFFFFFFFL);
    }
    @Override
    public Object call(Context rhinoContext, Scriptable scope, Scriptable thisObj, Object[] args) {
        Scriptable obj = new NativeObject();
        DispatchFunction toSignedInt = new DispatchFunction(0);
        obj.put("width", obj, logWindowManager.getWidth());
        obj.put("height", obj, logWindowManager.getHeight());
        obj.put("backgroundColor", obj, toSignedInt.apply(logWindowManager.getBackgroundColor()));
        obj.put("textColor", obj, toSignedInt.apply(logWindowManager.getTextColor()));
        obj.put("textSize", obj, logWindowManager.getTextSize());
        obj.put("lineHeight", obj, logWindowManager.getLineHeight());
        obj.put("closeButtonColor", obj, toSignedInt.apply(logWindowManager.getCloseButtonColor()));
        obj.put("resizeButtonColor", obj, toSignedInt.apply(logWindowManager.getResizeButtonColor()));
        obj.put("allowMoveToTop", obj, logWindowManager.isAllowMoveToTop());
        obj.put("allowMoveToBottom", obj, logWindowManager.isAllowMoveToBottom());
        obj.put("clickable", obj, logWindowManager.isClickable());
        String titleText = logWindowManager.getTitleText();
        // A null title is stored as an empty string, so scripts always receive a string.
        obj.put("titleText", obj, titleText != null ? titleText : "");
        obj.put("titleTextColor", obj, toSignedInt.apply(logWindowManager.getTitleTextColor()));
        obj.put("titleTextSize", obj, logWindowManager.getTitleTextSize());
        int titleBarColor = logWindowManager.getTitleBarColor();
        // -1 is stored as -1.0 unchanged. Any other value goes through the DispatchFunction, whose
        // result must be a Double for the cast to succeed.
        obj.put("titleBarColor", obj, Double.valueOf(titleBarColor == -1 ? -1.0
                : ((Double) toSignedInt.apply(titleBarColor)).doubleValue()));
        obj.put("x", obj, logWindowManager.getX());
        obj.put("y", obj, logWindowManager.getY());
        return obj;
    }
}
