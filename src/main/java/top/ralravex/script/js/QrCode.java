/*
 * Renders text as a QR code image with ZXing and returns it as raw Base64, a data URL, a byte
 * array or a written file. Every public entry point turns its number-or-object argument into an
 * Options through Options.parse. encode then builds an ARGB bitmap from the bit matrix, and the
 * caller compresses it with the chosen format and quality and recycles it in a finally block.
 * Empty content, an encoding error, a failed compress or a failed write is logged or reported as a
 * null result.
 */
package top.ralravex.script.js;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 *
 * 根据文本生成二维码。
 *
 * 参数可为“边长（数字）”或“配置对象”：
 *
 * <ul>
 *     <li>{@code size}：边长（像素），默认 400。</li>
 *     <li>{@code margin}：边距（模块数），默认 1。</li>
 *     <li>{@code level}：纠错等级 L/M/Q/H，默认 M。</li>
 *     <li>{@code foreground}/{@code color}/{@code background}：颜色，默认黑白。</li>
 *     <li>{@code format}：png/jpg/webp，默认 png。</li>
 *     <li>{@code quality}：0~100，默认 100。</li>
 *     <li>{@code path}：指定生成文件路径；不填则写入应用缓存目录。</li>
 * </ul>
 *
 */
public class QrCode {

    private static final String TAG = "QrCode";
    /**
     * Sizes are clamped into MIN_SIZE..MAX_SIZE inside encode, not during parsing: a requested 10
     * becomes 64 and 5000 becomes 2048.
     */
    private static final int DEFAULT_SIZE = 400;
    private static final int MIN_SIZE = 64;
    private static final int MAX_SIZE = 2048;

    /**
     * Used only to find the cache directory when no output path is given.
     */
    protected Context context;

    public QrCode(Context context) {
        this.context = context;
    }

    /**
     * 生成二维码并以 Base64（**无 data: 前缀**）形式返回。
     */
    public String toBase64(String content) {
        return toBase64(content, (Object) null);
    }

    /**
     * 指定边长（像素），生成二维码并以 Base64 形式返回。
     */
    public String toBase64(String content, int size) {
        // The int is wrapped into a one-key options object so it takes the same parsing path as an
        // object passed from script.
        NativeObject opt = new NativeObject();
        opt.put("size", opt, size);
        return toBase64(content, (Object) opt);
    }

    /**
     * 生成二维码并以 Base64（**无 data: 前缀**）形式返回。
     *
     * @param optionsOrSize 可为数字或配置对象，详见类注释。
     * @return Base64 字符串（不带 {@code data:} 前缀）；失败返回 null
     */
    public String toBase64(String content, Object optionsOrSize) {
        // Goes through the public toBytes overload, which parses the options; NO_WRAP keeps line
        // breaks out of the Base64.
        byte[] bytes = toBytes(content, optionsOrSize);
        if (bytes == null) return null;
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * 生成二维码的 {@code data:image} 版本。
     */
    public String toDataUrl(String content) {
        return toDataUrl(content, (Object) null);
    }

    /**
     * 指定边长（像素），生成 {@code data:image} 版本。
     */
    public String toDataUrl(String content, int size) {
        NativeObject opt = new NativeObject();
        opt.put("size", opt, size);
        return toDataUrl(content, (Object) opt);
    }

    /**
     * 生成 {@code data:image} 版本。
     */
    public String toDataUrl(String content, Object optionsOrSize) {
        // Parses once here instead of letting toBytes do it, because the parsed format is needed
        // again to pick the MIME type.
        Options o = Options.parse(optionsOrSize);
        byte[] bytes = toBytes(content, o);
        if (bytes == null) return null;
        String mime = o.format == Bitmap.CompressFormat.JPEG ? "image/jpeg"
                : o.format == Bitmap.CompressFormat.WEBP ? "image/webp"
                : "image/png";
        return "data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * 生成二维码图片字节数组。
     */
    public byte[] toBytes(String content) {
        return toBytes(content, (Object) null);
    }

    /**
     * 生成二维码图片字节数组。
     */
    public byte[] toBytes(String content, Object optionsOrSize) {
        return toBytes(content, Options.parse(optionsOrSize));
    }

    private byte[] toBytes(String content, Options o) {
        Bitmap bitmap = encode(content, o);
        if (bitmap == null) return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // A false return from compress yields null; the finally block recycles the bitmap on
            // every path, including that early return.
            if (!bitmap.compress(o.format, o.quality, bos)) return null;
            return bos.toByteArray();
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * 生成二维码图片文件，写入到缓存目录（或指定 {@code options["path"]}），返回文件绝对路径。
     */
    public String toFile(String content) {
        return toFile(content, (Object) null);
    }

    /**
     * 指定边长（像素），生成二维码图片文件并返回文件绝对路径。
     */
    public String toFile(String content, int size) {
        NativeObject opt = new NativeObject();
        opt.put("size", opt, size);
        return toFile(content, (Object) opt);
    }

    /**
     * 生成二维码图片文件；返回文件绝对路径（失败返回 null）。
     */
    public String toFile(String content, Object optionsOrSize) {
        Options o = Options.parse(optionsOrSize);
        // Encoding comes first, so empty content returns null before any directory is created or
        // file opened.
        Bitmap bitmap = encode(content, o);
        if (bitmap == null) return null;
        try {
            File target = resolveOutputFile(o);
            if (!writeBitmap(bitmap, target, o)) return null;
            String abs = target.getAbsolutePath();
            return o.fileUrl ? "file://" + abs : abs;
        } finally {
            bitmap.recycle();
        }
    }

    /* ----------------- 内部实现 ----------------- */

    public static final class Options {
        /**
         * Defaults match the class Javadoc; size is kept as given here and only clamped later in
         * encode.
         */
        int size = DEFAULT_SIZE;
        int margin = 1;
        ErrorCorrectionLevel level = ErrorCorrectionLevel.M;
        int foreground = Color.BLACK;
        int background = Color.WHITE;
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        int quality = 100;
        String path = null;
        boolean fileUrl = false;
        Charset charset = StandardCharsets.UTF_8;

        private Options() {}

        /**
         * Accepts null or Undefined (all defaults), a Number (size only, truncated, so 300.7 gives
         * 300) or a Scriptable. For a Scriptable, each setting is looked up under several alias
         * keys and the first usable key wins; any other type also yields defaults.
         */
        public static Options parse(Object optionsOrSize) {
            Options o = new Options();
            if (optionsOrSize == null || optionsOrSize instanceof Undefined) return o;
            if (optionsOrSize instanceof Number) {
                o.size = ((Number) optionsOrSize).intValue();
                return o;
            }
            if (optionsOrSize instanceof Scriptable) {
                Scriptable s = (Scriptable) optionsOrSize;
                o.size = intOf(s, o.size, "size", "width", "height", "边长");
                o.margin = intOf(s, o.margin, "margin", "quietZone", "quiet_zone", "边距");
                // Quality is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
                o.quality = Math.max(0, Math.min(100, intOf(s, o.quality, "quality", "质量")));
                // strOf returns an empty string when no alias is set, and each parse helper maps
                // empty to its default.
                o.level = parseLevel(strOf(s, "level", "errorCorrection", "errorCorrectionLevel", "ecc", "纠错"));
                o.foreground = parseColor(strOf(s, "foreground", "color", "dark", "darkColor", "前景"), o.foreground);
                o.background = parseColor(strOf(s, "background", "light", "lightColor", "bg", "背景"), o.background);
                o.format = parseFormat(strOf(s, "format", "type", "mime", "格式"));
                o.path = strOf(s, "path", "file", "dest", "output", "路径");
                // strOf never returns null, so an unset path arrives as an empty string and is
                // turned back into null here.
                if (o.path != null && o.path.isEmpty()) o.path = null;
                o.fileUrl = boolOf(s, false, "fileUrl", "asFileUrl", "fileURI");
                String charsetName = strOf(s, "charset", "characterSet", "encoding");
                if (!TextUtils.isEmpty(charsetName)) {
                    // An unknown or unsupported charset name is ignored and UTF-8 stays in effect.
                    try { o.charset = Charset.forName(charsetName); } catch (Exception ignored) {}
                }
            }
            return o;
        }

        private static Object get(Scriptable s, String key) {
            // Rhino signals an absent property with NOT_FOUND; mapping it to null lets callers
            // treat absent and null alike.
            Object v = s.get(key, s);
            return v == Scriptable.NOT_FOUND ? null : v;
        }

        /**
         * Numbers are truncated; other values are parsed as a double and cast, so "12.9" gives 12.
         * An unparseable value falls through to the next alias, and def is returned when none
         * works.
         */
        private static int intOf(Scriptable s, int def, String... keys) {
            for (String key : keys) {
                Object v = get(s, key);
                if (v instanceof Number) return ((Number) v).intValue();
                if (v != null && !(v instanceof Undefined)) {
                    try { return (int) Double.parseDouble(String.valueOf(v).trim()); } catch (Exception ignored) {}
                }
            }
            return def;
        }

        /**
         * Values are trimmed; empty strings and the literal texts null and undefined are skipped
         * so the next alias is tried, and the result is never null.
         */
        private static String strOf(Scriptable s, String... keys) {
            for (String key : keys) {
                Object v = get(s, key);
                if (v != null && !(v instanceof Undefined)) {
                    String str = String.valueOf(v).trim();
                    if (!str.isEmpty() && !"null".equals(str) && !"undefined".equals(str)) {
                        return str;
                    }
                }
            }
            return "";
        }

        /**
         * Strings match 1/true/yes or 0/false/no case-insensitively; anything else moves on to the
         * next alias.
         */
        private static boolean boolOf(Scriptable s, boolean def, String... keys) {
            for (String key : keys) {
                Object v = get(s, key);
                if (v instanceof Boolean) return (Boolean) v;
                if (v != null && !(v instanceof Undefined)) {
                    String str = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
                    if ("1".equals(str) || "true".equals(str) || "yes".equals(str)) return true;
                    if ("0".equals(str) || "false".equals(str) || "no".equals(str)) return false;
                }
            }
            return def;
        }

        private static int parseColor(String value, int def) {
            if (value == null || value.isEmpty()) return def;
            try {
                String v = value.trim();
                // Expands the #RGB short form by doubling each digit, so #f0a becomes #ff00aa,
                // before Color.parseColor; any value that parseColor rejects returns def.
                if (v.startsWith("#") && v.length() == 4) {
                    v = "#" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3);
                }
                return Color.parseColor(v);
            } catch (Exception e) {
                return def;
            }
        }

        private static Bitmap.CompressFormat parseFormat(String value) {
            if (value == null || value.isEmpty()) return Bitmap.CompressFormat.PNG;
            String v = value.trim().toLowerCase(Locale.ROOT);
            // Matches by substring, so jpg, jpeg, image/jpeg and .jpg all give JPEG; anything
            // unrecognised falls back to PNG.
            if (v.contains("jpg") || v.contains("jpeg")) return Bitmap.CompressFormat.JPEG;
            if (v.contains("webp")) return Bitmap.CompressFormat.WEBP;
            return Bitmap.CompressFormat.PNG;
        }

        private static ErrorCorrectionLevel parseLevel(String value) {
            if (value == null || value.isEmpty()) return ErrorCorrectionLevel.M;
            // Case-insensitive; unknown names fall back to M, as does empty input.
            switch (value.trim().toUpperCase(Locale.ROOT)) {
                case "L":
                case "LOW":
                    return ErrorCorrectionLevel.L;
                case "Q":
                case "QUARTILE":
                    return ErrorCorrectionLevel.Q;
                case "H":
                case "HIGH":
                    return ErrorCorrectionLevel.H;
                default:
                    return ErrorCorrectionLevel.M;
            }
        }
    }

    private Bitmap encode(String content, Options o) {
        if (TextUtils.isEmpty(content)) {
            Log.d(TAG, "content empty");
            return null;
        }
        // The only place size is bounded: requested values outside 64..2048 are pulled to the
        // nearest limit.
        int size = Math.max(MIN_SIZE, Math.min(MAX_SIZE, o.size));
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // The charset name tells ZXing how to turn the text into bytes, so non-Latin text needs a
        // charset that covers it.
        hints.put(EncodeHintType.CHARACTER_SET, o.charset.name());
        hints.put(EncodeHintType.ERROR_CORRECTION, o.level);
        hints.put(EncodeHintType.MARGIN, o.margin);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // The bitmap takes its dimensions from the matrix rather than from size, since ZXing
            // can return a larger matrix when the code needs more modules than the requested
            // pixels allow.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    // Each set module becomes a foreground pixel and each clear one a background
                    // pixel.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? o.foreground : o.background);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            Log.e(TAG, "encode failed: " + e.getMessage());
            return null;
        }
    }

    private File resolveOutputFile(Options o) {
        // An explicit path is used exactly as given, with missing parent directories created, and
        // its extension is not matched to the format. Otherwise the file goes into cache/qrcode
        // with an extension chosen from the format.
        if (!TextUtils.isEmpty(o.path)) {
            File f = new File(o.path);
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            return f;
        }
        File dir = new File(context.getCacheDir(), "qrcode");
        if (!dir.exists()) dir.mkdirs();
        String ext = o.format == Bitmap.CompressFormat.JPEG ? ".jpg"
                : o.format == Bitmap.CompressFormat.WEBP ? ".webp" : ".png";
        // java.lang.System is written out because this package has its own System class. The name
        // joins qr_, the millisecond time, an underscore, the settings hash and the extension.
        return new File(dir, "qr_" + java.lang.System.currentTimeMillis() + "_" + Math.abs(contentHash(o)) + ext);
    }

    private boolean writeBitmap(Bitmap bitmap, File target, Options o) {
        // try-with-resources closes the stream on every path; any exception, including a failure
        // to open the target, is logged and reported as false.
        try (FileOutputStream fos = new FileOutputStream(target)) {
            return bitmap.compress(o.format, o.quality, fos);
        } catch (Exception e) {
            Log.e(TAG, "write failed: " + e.getMessage());
            return false;
        }
    }

    private static int contentHash(Options o) {
        // Only the size, margin and level settings are hashed, for example the string 400:1:M; the
        // size is the unclamped requested value.
        return (o.size + ":" + o.margin + ":" + o.level).hashCode();
    }
}
