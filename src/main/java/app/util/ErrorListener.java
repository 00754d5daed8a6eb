package app.util;

import android.util.Log;

import diagnostics.ReportContext;

/** Error reports of the payment and secure-storage helpers: logged, and kept on their context. */
public final class ErrorListener {
    private ErrorListener() {
    }

    /** Records one error (category, type, detail) on context when there is one, and logs it. */
    public static void reportError(ReportContext context, String category, String type, String detail) {
        if (context != null) {
            context.add(category, type, detail);
        }
        Log.e("ErrorReport", category + "|" + type + "|" + detail);
    }

    /** Same report for a session known only by its id. */
    public static void report(String sessionId, String category, String type, String detail) {
        Log.e("ErrorReport", sessionId + "|" + category + "|" + type + "|" + detail);
    }
}
