package helpers;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.codec.CipherUtils;

/**
 * Reads files bundled in the app's assets. A packaged project may store its files encrypted, so
 * both methods go through CipherUtils, which hands plain files back unchanged.
 */
public final class TextFileLoader {

    private TextFileLoader() {
    }

    public static InputStream openStream(Context context, String path) throws IOException {
        return CipherUtils.openDecryptedStream(context, context.getAssets().open(path));
    }

    /**
     * Returns the asset's text as UTF-8, or null when it cannot be read.
     */
    public static String readText(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return CipherUtils.decryptToString(context, out.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }
}
