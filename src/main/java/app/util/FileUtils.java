package app.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

/**
 * Byte and text helpers for CipherUtils: the CBC IV taken from a key string, and a quoted header
 * value for a multipart Content-Disposition.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * One cipher block of IV: the UTF-8 bytes of hotkey, cut to the block size or padded with
     * zero bytes, so the same key always gives the same IV.
     */
    public static byte[] computeIv(Cipher cipher, String hotkey) {
        byte[] iv = new byte[cipher.getBlockSize()];
        byte[] src = hotkey.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(src, 0, iv, 0, Math.min(src.length, iv.length));
        return iv;
    }

    /**
     * Appends value in double quotes, with line breaks and quotes percent-encoded so the header
     * stays one line: a"b becomes "a%22b".
     */
    public static void appendEscaped(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\n') {
                out.append("%0A");
            } else if (c == '\r') {
                out.append("%0D");
            } else if (c == '"') {
                out.append("%22");
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
