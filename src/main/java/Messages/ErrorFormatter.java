package Messages;

import android.util.Log;

/**
 * The app's string helpers for error texts, log lines and tags: a prefix, or a StringBuilder
 * that already holds one, joined with a value or an exception's message.
 */
public final class ErrorFormatter {

    private ErrorFormatter() {
    }

    /** prefix followed by the number, for example ("v2-tab-" and 2) gives "v2-tab-2". */
    public static String concat(int value, String prefix) {
        return prefix + value;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /** Appends first and second to what builder already holds and returns the whole text. */
    public static String concat(String first, String second, StringBuilder builder) {
        return builder.append(first).append(second).toString();
    }

    /** Appends the exception's message to the prefix in builder, for example "网络异常：timeout". */
    public static String appendMessage(Throwable e, StringBuilder builder) {
        return builder.append(e.getMessage()).toString();
    }

    /** Logs the prefix in builder and the exception's message as an error under tag. */
    public static void logError(Throwable e, StringBuilder builder, String tag) {
        Log.e(tag, appendMessage(e, builder));
    }

    /** text without its last fromEnd and its first fromStart characters. */
    public static String cut(String text, int fromEnd, int fromStart) {
        return text.substring(fromStart, text.length() - fromEnd);
    }
}
