package app.encoding;

import android.util.Base64;

/** Text form of encrypted bytes kept in preferences: Base64 without line breaks. */
public final class CodecUtils {
    private CodecUtils() {
    }

    public static String toEncoded(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] fromEncoded(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
