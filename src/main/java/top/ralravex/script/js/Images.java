/*
 * Gives scripts three image tools: OCR on files or screenshots, OpenCV template matching, and
 * pixel color search. The OCR path decodes an image at half size with decodeHalf. It runs the
 * lazily created engine on the whole bitmap, or on a cropped and possibly enlarged region. It then
 * maps each box back to original pixel coordinates as maps with text, rect and confidence, and
 * filters them by contains, exact or regex mode. Template matching converts both images to
 * grayscale, scores them with normalized correlation, keeps local maxima above a threshold and
 * removes overlaps greedily. Color search scans a full-resolution bitmap against per-channel RGBA
 * bounds, and multi-color search also checks pixels at given offsets from each candidate.
 */
package top.ralravex.script.js;

import Messages.ErrorFormatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;

import com.paddle.ocr.PaddleOCR;
import com.paddle.ocr.model.OCRResult;
import com.paddle.ocr.model.OCRRunResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.ocr.PaddleOCRBridge;
import top.ralravex.script.service.MediaProjectionService;

/**
 * CV + OCR。
 * <p>
 * 多颜色格式示例：findMultiColors(path, "#FF0000", [[10, 0, "#00FF00"], [0, 10, "#0000FF"]])
 * </p>
 * 文字识别扩展 API（基于 PaddleOCR）
 */
public class Images {
    /**
     * Threshold used by the findOne and findOneMatch overloads that take no level;
     * TM_CCOEFF_NORMED scores run from -1 to 1, so 0.8 asks for a strong correlation.
     */
    private static final double DEFAULT_THRESHOLD = 0.8;
    /**
     * Used both as BitmapFactory inSampleSize for OCR decoding and as the factor that scales OCR
     * boxes back to original pixels, e.g. a box edge at x=100 in the half-size bitmap becomes
     * x=200.
     */
    private static final int OCR_SCALE = 2;
    /**
     * Mode names are compared after lowercasing with Locale.US in textMatches, so "EXACT" also
     * works; null or any unknown mode falls back to contains.
     */
    public static final String MATCH_CONTAINS = "contains";
    public static final String MATCH_EXACT = "exact";
    public static final String MATCH_REGEX    = "regex";
    /**
     * Poll interval for the two-argument waitText and waitTextGone; the wait loops raise any
     * interval below 50 ms to 50 ms.
     */
    private static final long DEFAULT_TEXT_WAIT_INTERVAL_MS = 500L;

    private final Context context;
    /**
     * Created on the first recognition by getOCR and reused by every later OCR call on this
     * instance.
     */
    private PaddleOCR ocr;

    public Images(Context ctx) {
        context = ctx;
    }

    // ===== 公共数据结构 =====

    public static class Rgba {
        /**
         * Channels of a color in 0..255; the constructor clamps them, so every stored channel is a
         * valid byte even after tolerance arithmetic.
         */
        public final int r;
        public final int g;
        public final int b;
        public final int a;

        /**
         * Clamping here means new Rgba(300, -5, 10, 255) stores (255, 0, 10, 255) instead of
         * failing.
         */
        public Rgba(int r, int g, int b, int a) {
            this.r = clampByte(r);
            this.g = clampByte(g);
            this.b = clampByte(b);
            this.a = clampByte(a);
        }

        /**
         * Shifts only r, g and b, leaving alpha as it is; with clamping, (250, 5, 100, 255) gives
         * (255, 15, 110, 255) for +10 and (240, 0, 90, 255) for -10, so a tolerance range still
         * requires the exact alpha.
         */
        public Rgba withTolerance(int tolerance) {
            return new Rgba(r + tolerance, g + tolerance, b + tolerance, a);
        }

        /**
         * Used together with max so a range given as start and end in either order becomes proper
         * lower and upper bounds per channel.
         */
        public static Rgba min(Rgba a, Rgba b) {
            return new Rgba(Math.min(a.r, b.r), Math.min(a.g, b.g), Math.min(a.b, b.b), Math.min(a.a, b.a));
        }

        public static Rgba max(Rgba a, Rgba b) {
            return new Rgba(Math.max(a.r, b.r), Math.max(a.g, b.g), Math.max(a.b, b.b), Math.max(a.a, b.a));
        }
    }

    /**
     * Template-match result in the coordinates of the searched image: x, y is the template's
     * top-left corner, width and height are the template size, and the center is computed once in
     * of, so any code that shifts x and y must shift centerX and centerY too.
     */
    public static class Match {
        public double x;
        public double y;
        public int width;
        public int height;
        public double score;
        public double centerX;
        public double centerY;

        public static Match of(double x, double y, int width, int height, double score) {
            Match m = new Match();
            m.x = x;
            m.y = y;
            m.width = width;
            m.height = height;
            m.score = score;
            // Center uses floating division, e.g. x=10, width=31 gives centerX 25.5.
            m.centerX = x + width / 2.0;
            m.centerY = y + height / 2.0;
            return m;
        }
    }

    /**
     * One multi-color condition: the pixel at (start.x + dx, start.y + dy) must match color within
     * the tolerance given to findMultiColors.
     */
    public static class OffsetColor {
        final int dx;
        final int dy;
        final Rgba color;

        public OffsetColor(int dx, int dy, Rgba color) {
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }
    }

    /**
     * Uses contains matching; the region is in original image pixels.
     */
    public  List<HashMap<String, Object>> findTextRegionsInRegion(String path, String keyword, int l, int t, int w, int h){
       return findTextRegionsInRegion(path, keyword, MATCH_CONTAINS, l, t, w, h);
    }
    /**
     * 识别完整文字并返回带坐标的区域。
     *
     * @param path 图片路径。
     * @return OCR 结果映射列表，每项包含 text、rect 和 confidence。
     */
    public  List<HashMap<String, Object>> getTextAndRegion(String path){
        // A null region makes recognizeToMaps run OCR on the whole image.
        return recognizeToMaps(path, null);
    }

    /**
     * 识别完整文字并拼接为文本。
     *
     * @param path 图片路径。
     * @return 识别出的完整文字。
     */
    public  String getText(String path){
        // Joins recognized lines in OCR order with '\n' and skips null texts, e.g. entries "OK"
        // and "Cancel" give "OK\nCancel"; no entries give "".
        List<HashMap<String, Object>> textAndRegion = getTextAndRegion(path);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < textAndRegion.size(); i++) {
            Object text = textAndRegion.get(i).get("text");
            if (text != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(text);
            }
        }
        return sb.toString();
    }

    /**
     * 在图片中查找指定文字并返回结果。
     *
     * @param path    图片路径。
     * @param keyword 需要识别的关键字。
     * @return 查找结果列表。
     */
    public  List<HashMap<String, Object>> findText(String path, String keyword){
        return findText(path, keyword, MATCH_CONTAINS);
    }

    /**
     * Shorthand with a 500 ms poll and contains matching; returns the first match found on a
     * screenshot, or null once the timeout passes.
     */
    public HashMap<String,Object> waitText(String texts,long timeout){
        return waitText(texts,timeout, DEFAULT_TEXT_WAIT_INTERVAL_MS,MATCH_CONTAINS);
    }
    /**
     * Shorthand with a 500 ms poll and contains matching; true as soon as one screenshot holds no
     * match.
     */
    public boolean waitTextGone(String texts,long timeout){
        return waitTextGone(texts,timeout, DEFAULT_TEXT_WAIT_INTERVAL_MS,MATCH_CONTAINS);
    }
    /**
     * 在图片中查找第一个匹配的文字。
     *
     * @param path    图片路径。
     * @param keyword 需要识别的关键字。
     * @return 第一个查找结果。
     */
    public  HashMap<String, Object> findTextFirst(String path, String keyword){
        return findTextFirst(path, keyword, MATCH_CONTAINS);
    }

    /**
     * 在图片中查找文字并返回第一个区域的中心点。
     *
     * @param path    图片路径。
     * @param keyword 需要识别的关键字。
     * @return 查找出来的坐标。
     */
    public  Point findTextCenter(String path, String keyword){
        return findTextCenter(path, keyword, MATCH_CONTAINS);
    }

    /**
     * 在图片中查找文字并返回匹配区域。
     *
     * @param path    图片路径。
     * @param keyword 需要识别的关键字。
     * @return 文字区域列表。
     */
    public  List<Rect> findTextPosition(String path, String keyword){
        return findTextPosition(path, keyword, MATCH_CONTAINS);
    }

    /**
     * 判断图片中是否包含指定文字。
     *
     * @param path    图片路径。
     * @param keyword 需要识别的关键字。
     * @return 是否包含文字。
     */
    public  boolean hasText(String path, String keyword){
        // Runs the full OCR and filter and only tests whether any item matched.
        return findTextFirst(path, keyword, MATCH_CONTAINS) != null;
    }

    /**
     * 查找完全匹配指定文字的识别结果。
     *
     * @param path    图片路径。
     * @param keyword 需要识别的关键字。
     * @return 查找结果列表。
     */
    public  List<HashMap<String, Object>> findTextExact(String path, String keyword){
        return findText(path, keyword, MATCH_EXACT);
    }

    /**
     * 判断图片中是否存在完全匹配指定文字。
     *
     * @param path    图片路径。
     * @param keyword 需要识别的关键字。
     * @return 是否包含文字。
     */
    public  boolean hasTextExact(String path, String keyword){
        return findTextFirst(path, keyword, MATCH_EXACT) != null;
    }

    /**
     * 查找能被正则表达式 keyword 匹配到的识别结果。
     *
     * @param path    图片路径。
     * @param keyword 需要识别的关键字。
     * @return 查找结果列表。
     */
    public  List<HashMap<String, Object>> findTextMatches(String path, String keyword){
        return findText(path, keyword, MATCH_REGEX);
    }

    /**
     * 判断图片中是否存在能被正则表达式 keyword 匹配到的文字。
     *
     * @param path    图片路径。
     * @param keyword 需要识别的关键字。
     * @return 是否包含文字。
     */
    public  boolean hasTextMatches(String path, String keyword){
        return findTextFirst(path, keyword, MATCH_REGEX) != null;
    }

    /**
     * 调用摄像头取图并返回图片路径
     */
    public String takePhoto() throws Exception {
        return takePhoto(null);
    }
    public String takePhoto(String cameraId) throws Exception {
        return CameraCapture.takePhoto(context, cameraId);
    }

    /**
     * 截取屏幕并识别其中的文字。
     *
     * @return OCR 结果映射列表，每项包含 text、rect 和 confidence。
     */
    public List<HashMap<String, Object>> ocr(){
        // The screenshot file is deleted in finally even when recognition throws, so temporary
        // captures do not pile up in the cache; returned rects are in screen pixels.
        String shot = capture();
        try {
            return getTextAndRegion(shot);
        } finally {
            new File(shot).delete();
        }
    }

    /**
     * 获取屏幕区域内的文本（只搜索指定矩形区域）
     * 自动按比例映射坐标。
     */
    public List<HashMap<String, Object>> ocr(int left,int top,int width,int height){
        // The region is given in screen pixels, and returned rects are mapped back to full-screen
        // coordinates, not relative to the region.
        String shot = capture();
        try {
            return getTextAndRegionInRegion(shot, left, top, width, height);
        } finally {
            new File(shot).delete();
        }
    }

    /**
     * A one-channel Mat is copied as is, a four-channel Mat is treated as RGBA, and anything else
     * as BGR, which is the channel order imread produces.
     */
    private static void toGray(Mat mat, Mat gray) {
        int ch = mat.channels();
        if (ch == 1) {
            mat.copyTo(gray);
        } else if (ch == 4) {
            Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGBA2GRAY);
        } else {
            Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGR2GRAY);
        }
    }

    /**
     * Forces any int into 0..255, e.g. -20 becomes 0 and 300 becomes 255.
     */
    private static int clampByte(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Alpha is printed as a fraction with two decimals, e.g. pixel (255, 0, 0) with alpha 128
     * prints "rgba(255, 0, 0, 0.50)".
     */
    private static String formatRgba(int argb) {
        return String.format(
                Locale.CHINA,
                "rgba(%d, %d, %d, %.2f)",
                Color.red(argb),
                Color.green(argb),
                Color.blue(argb),
                Color.alpha(argb) / 255.0
        );
    }

    /**
     * 保存图片字节数组
     */
    public void saveImageBytes(byte[] byteArray, String path) throws IOException {
        // Replaces any existing file at path; try-with-resources closes the stream even when write
        // fails.
        try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            fileOutputStream.write(byteArray);
            fileOutputStream.flush();
        }
    }

    /**
     * 获取当前屏幕截图
     */
    public String capture() {
        try {
            // Reads a static service field, which stays null until that service sets it, so a
            // missing service and a failed grab give the same error below.
            MediaProjectionService service = MediaProjectionService.mediaProjectionService;
            byte[] screenImage = service == null ? null : service.getScreenImage();
            if (screenImage == null) {
                throw new IOException("截图失败，请确认开始了图色查找权限");
            }
            // The name is the current time in milliseconds with a .png suffix, placed in the
            // script cache directory; the bytes are written exactly as the service returned them.
            String path = ScriptUtils.getCacheDir() + File.separator + java.lang.System.currentTimeMillis() + ".png";
            saveImageBytes(screenImage, path);
            return path;
        } catch (Throwable e) {
            // Rethrows the original exception unchecked, so capture and its callers declare no
            // throws clause.
            throw sneakyThrow(e);
        }
    }

    public  String getTextInRegion(String path, int left, int top, int width, int height){
        // Same joining as getText, but only over items recognized inside the region.
        List<HashMap<String, Object>> textAndRegion = getTextAndRegionInRegion(path, left, top, width, height);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < textAndRegion.size(); i++) {
            Object text = textAndRegion.get(i).get("text");
            if (text != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(text);
            }
        }
        return sb.toString();
    }
    /**
     * Returns only the text strings from the region, in OCR order, dropping null and empty ones.
     */
    public  List<String> findTextInRegion(String path, int left, int top, int width, int height){
        List<HashMap<String, Object>> textAndRegion = getTextAndRegionInRegion(path, left, top, width, height);
        ArrayList<String> res = new ArrayList<>();
        for (int i = 0; i < textAndRegion.size(); i++) {
                    HashMap<String, Object> hashMap = textAndRegion.get(i);
                    Object text = hashMap.get("text");
                    if (text != null&&!String.valueOf(text).isEmpty())
                        res.add(String.valueOf(text));
                 }
        return res;
    }

    /**
     * 获取图片的某个区域里面的文字以及所处位置
     * 坐标会映射到原图坐标系。
     */
    public List<HashMap<String, Object>> getTextAndRegionInRegion(String path, int left, int top, int width, int height) {
        // Converts width and height into right and bottom, e.g. 100, 200, 300, 100 becomes
        // Rect(100, 200, 400, 300).
        Rect region = new Rect(left, top, left + width, top + height);
        return recognizeToMaps(path, region);
    }

    /**
     * 按关键字查找区域内的文字。
     *
     * @param path      图片路径。
     * @param keyword   需要识别的关键字。
     * @param matchType 匹配方式。
     * @param left      区域左边。
     * @param top       区域顶部。
     * @param width     区域宽度。
     * @param height    区域高度。
     * @return 查找结果列表。
     */
    public List<HashMap<String, Object>> findTextRegionsInRegion(String path, String keyword, String matchType, int left, int top, int width, int height) {
        // Each text goes through String.valueOf, so the list keeps OCR order and holds only items
        // textMatches accepts.
        List<HashMap<String, Object>> items = getTextAndRegionInRegion(path, left, top, width, height);
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        for (HashMap<String, Object> item : items) {
            String text = String.valueOf(item.get("text"));
            if (textMatches(text, keyword, matchType)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Decodes at half size, then either recognizes the whole bitmap, where toTextMaps only
     * multiplies boxes by OCR_SCALE, or hands off to recognizeRegionMaps. The bitmap is recycled
     * in finally because the returned maps hold plain Rects, not pixels.
     */
    private List<HashMap<String, Object>> recognizeToMaps(String path, Rect region) {
        Bitmap bitmap = decodeHalf(path);
        try {
            if (region == null) {
                return toTextMaps(PaddleOCRBridge.recognize(getOCR(), bitmap), 0, 0, 1.0);
            }
            return recognizeRegionMaps(bitmap, region);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * With inSampleSize 2, a 1080x1920 file decodes to about 540x960; a null decode is turned into
     * an IOException and rethrown unchecked.
     */
    private Bitmap decodeHalf(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = OCR_SCALE;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) throw new IOException(ErrorFormatter.concat("无法加载图片文件: ", path));
            return bitmap;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Region OCR on the half-size bitmap. The region is halved and clamped. A region under 32 px
     * on either side is handled by recognizing the whole bitmap and keeping boxes that touch it. A
     * larger region is cropped, and enlarged when a side is under 120 px, before recognition.
     * Every box is mapped back to original pixels.
     */
    private List<HashMap<String, Object>> recognizeRegionMaps(Bitmap full, Rect rect) {
        int fullWidth = full.getWidth();
        int fullHeight = full.getHeight();
        // Halving matches the half-size decode. Left and top are kept inside the bitmap, and right
        // and bottom at least one pixel beyond them, so width and height are never below 1, even
        // for a region outside the image.
        int left = Math.max(0, Math.min(rect.left / 2, fullWidth - 1));
        int top = Math.max(0, Math.min(rect.top / 2, fullHeight - 1));
        int right = Math.max(left + 1, Math.min(rect.right / 2, fullWidth));
        int bottom = Math.max(top + 1, Math.min(rect.bottom / 2, fullHeight));
        int width = right - left;
        int height = bottom - top;
        // A tiny region is not cropped; the whole half-size bitmap is recognized and its boxes are
        // filtered against the region instead.
        if (width < 32 || height < 32) {
            OCRRunResult result = PaddleOCRBridge.recognize(getOCR(), full);
            Rect region = new Rect(left, top, right, bottom);
            ArrayList<HashMap<String, Object>> items = new ArrayList<>();
            for (OCRResult item : result.getResults()) {
                Rect box = boxToRectRaw(item, 1);
                int centerX = (box.left + box.right) / 2;
                int centerY = (box.top + box.bottom) / 2;
                // A box is kept if its center lies in the region or it overlaps the region at all,
                // so text partly outside the region is still returned.
                if (region.contains(centerX, centerY) || Rect.intersects(region, box)) {
                    if (item.getText() != null && !item.getText().isEmpty()) {
                        // The raw box is in half-size pixels, so doubling it gives original
                        // coordinates without any region offset.
                        items.add(textMap(item.getText(), new Rect(box.left * OCR_SCALE, box.top * OCR_SCALE, box.right * OCR_SCALE, box.bottom * OCR_SCALE), item.getConfidence()));
                    }
                }
            }
            return items;
        }
        // The crop covers the clamped half-size region; its own coordinates start at (0, 0), hence
        // the offset mapping below.
        Bitmap crop = Bitmap.createBitmap(full, left, top, width, height);
        double scale = 1;
        Bitmap bigCrop = crop;
        try {
            if (width < 120 || height < 120) {
                // multiple equals ceil(120 / side) for the smaller-needing side, e.g. width 150,
                // height 50 gives max(1, 3) = 3, so a 150x50 crop becomes 450x150; one multiple is
                // used for both axes to keep the aspect ratio.
                int multiple = Math.max((width + 119) / width, (height + 119) / height);
                scale = multiple;
                bigCrop = Bitmap.createScaledBitmap(crop, width * multiple, height * multiple, true);
            }
            OCRRunResult result = PaddleOCRBridge.recognize(getOCR(), bigCrop);
            ArrayList<HashMap<String, Object>> items = new ArrayList<>();
            for (OCRResult item : result.getResults()) {
                if (item.getText() == null || item.getText().isEmpty()) continue;
                Rect box = boxToRectRaw(item, scale);
                // Maps a box edge back by dividing out the enlargement, adding the crop offset and
                // doubling, e.g. left=50, scale=3, box.left=30 gives (50 + 10) * 2 = 120.
                int mappedLeft = (int) Math.round((left + box.left / scale) * OCR_SCALE);
                int mappedTop = (int) Math.round((top + box.top / scale) * OCR_SCALE);
                int mappedRight = (int) Math.round((left + box.right / scale) * OCR_SCALE);
                int mappedBottom = (int) Math.round((top + box.bottom / scale) * OCR_SCALE);
                Rect rawCropRect = new Rect(mappedLeft, mappedTop, mappedRight, mappedBottom);
                items.add(textMap(item.getText(), rawCropRect, item.getConfidence()));
            }
            return items;
        } finally {
            // The enlarged copy is recycled only when it is a separate bitmap, so the crop is
            // never recycled twice.
            crop.recycle();
            if (bigCrop != crop) bigCrop.recycle();
        }
    }

    /**
     * Skips null or empty texts, converts each box with boxToRect, which already doubles it, then
     * applies the offset and scale only when they are not the identity.
     */
    private List<HashMap<String, Object>> toTextMaps(OCRRunResult result, int offsetX, int offsetY, double scale) {
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        for (OCRResult item : result.getResults()) {
            if (item.getText() == null || item.getText().isEmpty()) continue;
            Rect rect = boxToRect(item);
            if (offsetX != 0 || offsetY != 0 || scale != 1) {
                rect = new Rect((int) Math.round(offsetX + rect.left * scale), (int) Math.round(offsetY + rect.top * scale), (int) Math.round(offsetX + rect.right * scale), (int) Math.round(offsetY + rect.bottom * scale));
            }
            items.add(textMap(item.getText(), rect, item.getConfidence()));
        }
        return items;
    }

    /**
     * Map keys are "text", "rect" (an android.graphics.Rect) and "confidence" (a boxed Float);
     * callers read these exact keys.
     */
    private static HashMap<String, Object> textMap(String text, Rect rect, float confidence) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("text", text);
        map.put("rect", rect);
        map.put("confidence", confidence);
        return map;
    }

    /**
     * Bounding box of the OCR quad in half-size pixels, doubled to original pixels.
     */
    private static Rect boxToRect(OCRResult item) {
        Rect raw = boxToRectRaw(item, 1);
        return new Rect(raw.left * OCR_SCALE, raw.top * OCR_SCALE, raw.right * OCR_SCALE, raw.bottom * OCR_SCALE);
    }

    /**
     * Reads the first four box points and takes their axis-aligned bounding box; float coordinates
     * are truncated toward zero by the int casts.
     */
    private static Rect boxToRectRaw(OCRResult item, double scale) {
        PointF p0 = (PointF) item.getBox().getPoints().get(0);
        PointF p1 = (PointF) item.getBox().getPoints().get(1);
        PointF p2 = (PointF) item.getBox().getPoints().get(2);
        PointF p3 = (PointF) item.getBox().getPoints().get(3);
        float left = Math.min(Math.min(p0.x, p1.x), Math.min(p2.x, p3.x));
        float top = Math.min(Math.min(p0.y, p1.y), Math.min(p2.y, p3.y));
        float right = Math.max(Math.max(p0.x, p1.x), Math.max(p2.x, p3.x));
        float bottom = Math.max(Math.max(p0.y, p1.y), Math.max(p2.y, p3.y));
        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * Null text counts as "" and a null keyword never matches. Exact uses equals, regex uses find
     * so a partial match is enough, and every other mode uses contains.
     */
    private static boolean textMatches(String text, String keyword, String matchType) {
        if (text == null) text = "";
        if (keyword == null) return false;
        String mode = matchType == null ? MATCH_CONTAINS : matchType.toLowerCase(Locale.US);
        switch (mode) {
            case MATCH_EXACT:
                return text.equals(keyword);
            case MATCH_REGEX:
                try {
                    // The pattern is compiled on every call, and an invalid pattern counts as no
                    // match instead of throwing; e.g. keyword "\d+" matches "Level 12".
                    return Pattern.compile(keyword).matcher(text).find();
                } catch (Exception e) {
                    return false;
                }
            default:
                return text.contains(keyword);
        }
    }

    /**
     * Lazy creation: the first OCR call pays for PaddleOCRBridge.init, and later calls reuse the
     * stored engine.
     */
    private PaddleOCR getOCR() {
        if (ocr == null) ocr = PaddleOCRBridge.init(context);
        return ocr;
    }

    /**
     * Runs OCR on the whole image, then keeps matching items in OCR order.
     */
    public List<HashMap<String, Object>> findText(String path, String keyword, String matchType) {
        List<HashMap<String, Object>> textAndRegion = getTextAndRegion(path);
        ArrayList<HashMap<String, Object>> res = new ArrayList<>();
        for (HashMap<String, Object> item : textAndRegion) {
            if (textMatches(String.valueOf(item.get("text")), keyword, matchType))
                res.add(item);
        }
        return res;
    }

    /** Finds the text on a fresh screenshot, which is deleted afterwards. */
    private HashMap<String, Object> findTextOnScreen(String texts, String matches) {
        // matches is the mode name passed on to textMatches, so waitText and waitTextGone support
        // the same modes as findText.
        String shot = capture();
        try {
            return findTextFirst(shot, texts, matches);
        } finally {
            new File(shot).delete();
        }
    }

    public HashMap<String,Object> waitText(String texts, long timeout,long sleep,String matches){
        // The deadline is computed once; a negative timeout counts as 0, e.g. timeout 3000 and
        // sleep 500 poll about every half second plus the time one capture and OCR take.
        long end = java.lang.System.currentTimeMillis() + Math.max(0, timeout);
        // The 50 ms floor keeps a zero or negative sleep from spinning capture and OCR back to
        // back.
        if (sleep < 50) sleep = 50;
        // The loop stops when the deadline passes or the thread is interrupted; an interrupt
        // during sleep is restored by sleepMs, so the next check exits and null is returned.
        while (java.lang.System.currentTimeMillis() <= end && !Thread.currentThread().isInterrupted()) {
            HashMap<String, Object> it = findTextOnScreen(texts, matches);
            if (it != null) return it;
            sleepMs(sleep);
        }
        return null;
    }

    public boolean waitTextGone(String texts, long timeout, long sleep,String matches) {
        long end = java.lang.System.currentTimeMillis() + Math.max(0, timeout);
        if (sleep < 50) sleep = 50;
        while (java.lang.System.currentTimeMillis() <= end && !Thread.currentThread().isInterrupted()) {
            // Succeeds on the first screenshot that holds no match; it returns false if text stays
            // visible until the deadline or the thread is interrupted.
            if (findTextOnScreen(texts, matches) == null) return true;
            sleepMs(sleep);
        }
        return false;
    }

    /**
     * Restores the interrupt flag instead of throwing, so the callers' loop conditions see the
     * interrupt and end.
     */
    private static void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
    /**
     * The first match in OCR order; the whole image is still recognized and filtered.
     */
    public HashMap<String, Object> findTextFirst(String path, String keyword, String matchType) {
        List<HashMap<String, Object>> exact = findText(path, keyword, matchType);
        return exact.isEmpty() ? null : exact.get(0);
    }

    /**
     * Center of the first match's rect, e.g. Rect(100, 200, 301, 250) gives (200.5, 225.0); null
     * when nothing matches.
     */
    public Point findTextCenter(String path, String keyword, String matchType) {
        HashMap<String, Object> item = findTextFirst(path, keyword, matchType);
        if (item == null) return null;
        Object rectObject = item.get("rect");
        if (rectObject instanceof Rect) {
            Rect r = (Rect) rectObject;
            return new Point((r.left + r.right) / 2.0, (r.top + r.bottom) / 2.0);
        }
        return null;
    }

    /**
     * Returns the rects of all matches in OCR order.
     */
    public List<Rect> findTextPosition(String path, String keyword, String matchType) {
        List<HashMap<String, Object>> exact = findText(path, keyword, matchType);
        ArrayList<Rect> res = new ArrayList<>();
        for (HashMap<String, Object> item : exact) {
            Object rect = item.get("rect");
            if (rect instanceof Rect) res.add((Rect) rect);
        }
        return res;
    }

    /**
     * 查找指定图片
     * @param desk 需要查找的图片
     * @param match 匹配的图片
     * @param level 相似度 0-1
     */
    public List<Point> find(Mat desk, Mat match, double level) {
        // Uses an overlap limit of 0.5 for suppression; the points are template top-left corners,
        // ordered by descending score.
        List<Match> found = matchAll(desk, match, level, 0.5);
        ArrayList<Point> res = new ArrayList<>(found.size());
        for (Match m : found) {
            res.add(new Point(m.x, m.y));
        }
        return res;
    }

    /**
     * imread returns an empty Mat for an unreadable file, which gives an empty list here; both
     * Mats are released in finally.
     */
    public List<Point> find(String pic, String match, double level) {
        Mat desk = null;
        Mat tpl = null;
        try {
            desk = getMat(pic);
            tpl = getMat(match);
            if (desk.empty() || tpl.empty())
                return new ArrayList<>();
            return find(desk, tpl, level);
        } finally {
            releaseQuietly(desk);
            releaseQuietly(tpl);
        }
    }

    /**
     * Uses DEFAULT_THRESHOLD of 0.8.
     */
    public Match findOneMatch(String pic, String match) {
        return findOneMatch(pic, match, DEFAULT_THRESHOLD);
    }

    public Match findOneMatch(String pic, String match, double level) {
        Mat desk = null;
        Mat tpl = null;
        try {
            desk = getMat(pic);
            tpl = getMat(match);
            // Returns null when either image cannot be read, before any matching is done.
            if (desk == null || tpl == null || desk.empty() || tpl.empty()) return null;
            return matchOne(desk, tpl, level, null);
        } finally {
            releaseQuietly(desk);
            releaseQuietly(tpl);
        }
    }

    /**
     * The caller keeps ownership of both Mats; only the temporary Mats made in matchOne are
     * released.
     */
    public Match findOneMatch(Mat desk, Mat match, double level) {
        return matchOne(desk, match, level, null);
    }

    public Point findOne(String pic, String onePic) {
        return findOne(pic, onePic, DEFAULT_THRESHOLD);
    }

    public Point findOne(String pic, String onePic, double level) {
        Mat desk = null;
        Mat tpl = null;
        try {
            desk = getMat(pic);
            tpl = getMat(onePic);
            // An empty desk or template returns null, and both Mats are still released in finally.
            if (desk.empty() || tpl.empty()) return null;
            return findOne(desk, tpl, level);
        } finally {
            releaseQuietly(desk);
            releaseQuietly(tpl);
        }
    }

    public Point findOne(Mat desk, Mat match, double level) {
        Match m = matchOne(desk, match, level, null);
        // Returns the template's top-left corner, not its center.
        return m == null ? null : new Point(m.x, m.y);
    }

    public ArrayList<Point> findColor(String pic, String color) {
        // Tolerance 0 requires exact r, g and b, and also the parsed alpha, which is 255 for
        // #RRGGBB.
        return findColor(pic, color, 0);
    }

    public ArrayList<Point> findColor(String pic, String color, int tolerance) {
        Rgba target = parseColor(color);
        // Builds the range target - tolerance .. target + tolerance on r, g and b, e.g. #FF0000
        // with 10 gives r 245..255, g 0..10, b 0..10, alpha exactly 255.
        return findColorRange(pic, target.withTolerance(-tolerance), target.withTolerance(tolerance), null);
    }

    public ArrayList<Point> findColor(String pic, String startColor, String endColor) {
        // The two colors become per-channel bounds regardless of their order.
        return findColorRange(pic, parseColor(startColor), parseColor(endColor), null);
    }

    /**
     * 查找颜色，并返回第一个点坐标
     */
    public Point findColorFirst(String path, String color, int tolerance) {
        // Points come back in row-major order, so this is the topmost, then leftmost, matching
        // pixel.
        ArrayList<Point> all = findColor(path, color, tolerance);
        if (all.isEmpty()) return null;
        return all.get(0);
    }

    /**
     * 查找颜色，并返回所有匹配点的中心
     */
    public Point findColorCenter(String path, String color, int tolerance) {
        // Plain average of all matching pixels, e.g. (0, 0) and (2, 4) give (1.0, 2.0); it need
        // not be a matching pixel itself.
        ArrayList<Point> all = findColor(path, color, tolerance);
        if (all.isEmpty()) return null;
        double sx = 0, sy = 0;
        for (Point p : all) {
            sx += p.x;
            sy += p.y;
        }
        return new Point(sx / all.size(), sy / all.size());
    }

    public String getColor(String pic, int left, int top) throws IOException {
        // Decoded at full resolution, so coordinates are original image pixels.
        Bitmap bitmap = BitmapFactory.decodeFile(pic);
        if (bitmap == null)
            throw new IOException("图片无法读取");
        try {
            // Coordinates outside the bitmap throw instead of letting getPixel fail.
            if (left < 0 || left >= bitmap.getWidth() || top < 0 || top >= bitmap.getHeight())
                throw new IOException("无效的坐标");
            return formatRgba(bitmap.getPixel(left, top));
        } finally {
            bitmap.recycle();
        }
    }

    public String getColorHex(String pic, int left, int top) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(pic);
        if (bitmap == null)
            throw new IOException("图片无法读取");
        try {
            if (left < 0 || left >= bitmap.getWidth() || top < 0 || top >= bitmap.getHeight())
                throw new IOException("无效的坐标");
            int pixel = bitmap.getPixel(left, top);
            // Uppercase hex without alpha, e.g. (255, 128, 0) gives "#FF8000".
            return String.format(Locale.US, "#%02X%02X%02X", Color.red(pixel), Color.green(pixel), Color.blue(pixel));
        } finally {
            bitmap.recycle();
        }
    }

    public Point findMultiColors(String pic, String firstColor, Object points) throws Exception {
        // Tolerance 0: the first color and every offset color must match exactly.
        return findMultiColors(pic, firstColor, points, 0);
    }

    /**
     * 查找颜色点坐标，offsets 格式：[[dx, dy, "#FF0000"], ...]
     */
    public Point findMultiColors(String pic, String firstColor, Object points, int delay) throws Exception {
        // Candidate start points are all pixels near firstColor, in row-major order, with delay as
        // the tolerance.
        ArrayList<Point> starts = findColor(pic, firstColor, delay);
        if (starts.isEmpty())
            return null;
        // Offsets are parsed only when at least one candidate exists, so an absent first color
        // returns null before offsets are read.
        List<OffsetColor> offsets = parseOffsets(points);
        // A second full-resolution decode is needed because findColorRange recycles its own
        // bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(pic);
        if (bitmap == null)
            return null;
        try {
            for (Point start : starts) {
                boolean ok = true;
                for (OffsetColor offset : offsets) {
                    // Offsets are relative to the candidate, e.g. start (10, 20) with [5, 0,
                    // "#00FF00"] checks pixel (15, 20).
                    int x = (int) start.x + offset.dx;
                    int y = (int) start.y + offset.dy;
                    if (x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight() ||
                            !colorMatches(bitmap.getPixel(x, y), offset.color, delay)) {
                        ok = false;
                        break;
                    }
                }
                // The first candidate in row-major order whose every offset matches is returned;
                // an offset outside the image rejects that candidate.
                if (ok)
                    return start;
            }
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * 从区域查找图色，返回多个点
     */
    public ArrayList<Point> findColorInRegion(String pic, String color, int offset, int left, int top, int width, int height) {
        // Same range rule as findColor, but only pixels inside the region are scanned; offset is
        // the tolerance.
        Rgba target = parseColor(color);
        Rect region = new Rect(left, top, left + width, top + height);
        return findColorRange(pic, target.withTolerance(-offset), target.withTolerance(offset), region);
    }

    /**
     * 从区域查找图片
     */
    public Match findOneInRegion(String pic, String match, double sim, int left, int top, int width, int height) {
        Mat desk = null;
        Mat tpl = null;
        try {
            desk = getMat(pic);
            tpl = getMat(match);
            if (desk.empty() || tpl.empty())
                return null;
            // The region is clamped to the image before cropping, so a region partly off the image
            // is trimmed.
            Rect region = clampRegion(desk.cols(), desk.rows(), left, top, width, height);
            // Matching needs the template to fit inside the clamped region; a smaller region
            // returns null.
            if (region.width() < tpl.cols() || region.height() < tpl.rows())
                return null;
            // submat is a view over desk's data, not a copy, and is released in its own finally.
            Mat crop = desk.submat(region.top, region.bottom, region.left, region.right);
            try {
                Match found = matchOne(crop, tpl, sim, null);
                if (found == null)
                    return null;
                // Shifts the match from crop coordinates back to full-image coordinates, including
                // the precomputed center.
                found.x += region.left;
                found.y += region.top;
                found.centerX += region.left;
                found.centerY += region.top;
                return found;
            } finally {
                releaseQuietly(crop);
            }
        } finally {
            releaseQuietly(desk);
            releaseQuietly(tpl);
        }
    }

    /**
     * 查找图片，返回多个匹配结果
     */
    public List<Match> findMatches(String pic, String match, double sim) {
        Mat desk = null;
        Mat tpl = null;
        try {
            desk = getMat(pic);
            tpl = getMat(match);
            if (desk.empty() || tpl.empty())
                return new ArrayList<>();
            // Same matching as find(Mat, Mat, double), but it returns full Match objects with
            // size, score and center.
            return matchAll(desk, tpl, sim, 0.5);
        } finally {
            releaseQuietly(desk);
            releaseQuietly(tpl);
        }
    }

    /**
     * 获取 Mat 图片对象
     */
    public Mat getMat(String pic) {
        // Reads a three-channel BGR Mat by default; a missing or unreadable file gives an empty
        // Mat, which callers check with empty().
        return Imgcodecs.imread(pic);
    }

    /**
     * 等比缩放图片
     */
    public String scale(String pic, double scale) throws IOException {
        // The factor is checked first, so zero and negative values are rejected before any
        // decoding.
        if (scale <= 0)
            throw new IOException("缩放倍数必须大于 0");
        Bitmap bitmap = BitmapFactory.decodeFile(pic);
        if (bitmap == null)
            throw new IOException(ErrorFormatter.concat("无法加载图片文件: ", pic));
        try {
            // Each side is rounded and kept at least 1 px, e.g. 1080x1920 at 0.5 gives 540x960,
            // and 1x1 at 0.1 stays 1x1.
            int width = Math.max(1, (int) Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            try {
                return saveBitmapBeside(pic, "scaled_", scaled);
            } finally {
                // The identity check avoids recycling the source twice when the scaler hands back
                // the same bitmap.
                if (scaled != bitmap)
                    scaled.recycle();
            }
        } finally {
            bitmap.recycle();
        }
    }

    public String scale(String pic, int width) throws IOException {
        return scale(pic, (double) width);
    }
    /**
     * 裁剪图片
     */
    public String crop(String pic, int left, int top, int width, int height) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(pic);
        if (bitmap == null)
            throw new IOException(ErrorFormatter.concat("无法加载图片文件: ", pic));
        try {
            // The crop must lie fully inside the image; partial crops are rejected instead of
            // trimmed.
            if (left < 0 || top < 0 || left + width > bitmap.getWidth() || top + height > bitmap.getHeight()) {
                throw new IOException("裁剪区域超出图片范围！");
            }
            // The cropped bitmap is saved and then recycled; only the output file path is
            // returned.
            Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
            try {
                return saveBitmapBeside(pic, "cropped_", cropped);
            } finally {
                cropped.recycle();
            }
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * 从图片文件中逐像素查找颜色范围内的点
     */
    private ArrayList<Point> findColorRange(String pic, Rgba start, Rgba end, Rect region) {
        // Pixel range search. start and end are normalized to per-channel bounds, the
        // full-resolution bitmap is scanned pixel by pixel, and every pixel whose four channels
        // fall in the inclusive bounds is returned; an unreadable file gives an empty list.
        ArrayList<Point> res = new ArrayList<>();
        Rgba min = Rgba.min(start, end);
        Rgba max = Rgba.max(start, end);
        Bitmap bitmap = BitmapFactory.decodeFile(pic);
        if (bitmap == null)
            return res;
        try {
            int left = 0;
            int top = 0;
            int right = bitmap.getWidth();
            int bottom = bitmap.getHeight();
            // A region is intersected with the image, so out-of-range parts are skipped without
            // errors.
            if (region != null) {
                left = Math.max(0, region.left);
                top = Math.max(0, region.top);
                right = Math.min(bitmap.getWidth(), region.right);
                bottom = Math.min(bitmap.getHeight(), region.bottom);
            }
            // Rows outer and columns inner give results sorted top to bottom, then left to right,
            // which findColorFirst and findMultiColors rely on.
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    int pixel = bitmap.getPixel(x, y);
                    int r = Color.red(pixel);
                    int g = Color.green(pixel);
                    int b = Color.blue(pixel);
                    int a = Color.alpha(pixel);
                    // Bounds are inclusive on every channel, alpha included.
                    if (r >= min.r && r <= max.r && g >= min.g && g <= max.g && b >= min.b && b <= max.b && a >= min.a && a <= max.a) {
                        res.add(new Point(x, y));
                    }
                }
            }
            return res;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Accepts rgba(r, g, b, a) with a as a 0..1 fraction, rgb(r, g, b), #RRGGBB, and an
     * eight-digit hex form; the prefix test ignores case. Any failure, including null or a bad
     * number, is rethrown unchecked.
     */
    public static Rgba parseColor(String color) {
        try {
            if (color == null)
                throw new Exception("color为空");
            String value = color.trim();
            // rgba is tested before rgb because "rgba(" also starts with "rgb".
            if (value.regionMatches(true, 0, "rgba", 0, 4)) {
                // The body is the text between the first '(' and the last ')', split on commas,
                // and each part is trimmed before parsing.
                String body = value.substring(value.indexOf('(') + 1, value.lastIndexOf(')'));
                String[] parts = body.split(",");
                if (parts.length != 4)
                    throw new Exception("color格式不正确");
                int r = clampByte(Integer.parseInt(parts[0].trim()));
                int g = clampByte(Integer.parseInt(parts[1].trim()));
                int b = clampByte(Integer.parseInt(parts[2].trim()));
                // Alpha is a fraction scaled to a byte, e.g. 0.5 gives round(127.5) = 128; values
                // outside 0..1 are clamped.
                int a = clampByte((int) Math.round(Double.parseDouble(parts[3].trim()) * 255));
                return new Rgba(r, g, b, a);
            }
            if (value.regionMatches(true, 0, "rgb", 0, 3)) {
                String body = value.substring(value.indexOf('(') + 1, value.lastIndexOf(')'));
                String[] parts = body.split(",");
                if (parts.length != 3)
                    throw new Exception("color格式不正确");
                int r = clampByte(Integer.parseInt(parts[0].trim()));
                int g = clampByte(Integer.parseInt(parts[1].trim()));
                int b = clampByte(Integer.parseInt(parts[2].trim()));
                return new Rgba(r, g, b, 255);
            }

            // A leading '#' is optional, so "FF0000" and "#FF0000" parse the same.
            String hex = value.startsWith("#") ? value.substring(1) : value;
            if (hex.length() == 6) {
                int r = Integer.parseInt(hex.substring(0, 2), 16);
                int g = Integer.parseInt(hex.substring(2, 4), 16);
                int b = Integer.parseInt(hex.substring(4, 6), 16);
                return new Rgba(r, g, b, 255);
            }
            if (hex.length() != 8)
                throw new Exception("color格式不正确，支持 rgba/rgb/#RRGGBB");
            // In the eight-digit form the first two digits are alpha, then red, green and blue,
            // e.g. "#80FF0000" gives a=128, r=255, g=0, b=0.
            int r = Integer.parseInt(hex.substring(2, 4), 16);
            int g = Integer.parseInt(hex.substring(4, 6), 16);
            int b = Integer.parseInt(hex.substring(6, 8), 16);
            int a = Integer.parseInt(hex.substring(0, 2), 16);
            return new Rgba(r, g, b, a);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Accepts a Java array, a java.util.List, a Rhino NativeArray or any Scriptable with a numeric
     * length, in that order of checks, and parses each element as one offset; anything else
     * throws.
     */
    private static List<OffsetColor> parseOffsets(Object points) throws Exception {
        ArrayList<OffsetColor> res = new ArrayList<>();
        // Null means no extra conditions, so findMultiColors returns the first candidate of the
        // first color.
        if (points == null)
            return res;
        if (points instanceof Object[]) {
            Object[] value = (Object[]) points;
            for (Object item : value)
                res.add(parseOffsetItem(item));
            return res;
        }
        if (points instanceof List) {
            for (Object item : (List<?>) points)
                res.add(parseOffsetItem(item));
            return res;
        }
        if (points instanceof NativeArray) {
            NativeArray value = (NativeArray) points;
            int len = (int) value.getLength();
            for (int i = 0; i < len; i++)
                res.add(parseOffsetItem(value.get(i, value)));
            return res;
        }
        // Array-like script objects are read by index from 0 to length - 1.
        if (points instanceof Scriptable) {
            Scriptable value = (Scriptable) points;
            Object length = value.get("length", value);
            if (length instanceof Number) {
                int len = ((Number) length).intValue();
                for (int i = 0; i < len; i++)
                    res.add(parseOffsetItem(value.get(i, value)));
                return res;
            }
        }
        throw new Exception("offsets 格式不正确，应为 [[dx,dy,color], ...]");
    }

    /**
     * An item can be a sequence [dx, dy, color] with at least three elements, a Map, or a
     * Scriptable; sequences with fewer than three elements fall through to the later checks and
     * end in the exception.
     */
    private static OffsetColor parseOffsetItem(Object item) throws Exception {
        if (item instanceof Object[]) {
            Object[] arr = (Object[]) item;
            if (arr.length >= 3)
                return new OffsetColor(toInt(arr[0]), toInt(arr[1]), parseColor(String.valueOf(arr[2])));
        }
        if (item instanceof List) {
            List<?> arr = (List<?>) item;
            if (arr.size() >= 3)
                return new OffsetColor(toInt(arr.get(0)), toInt(arr.get(1)), parseColor(String.valueOf(arr.get(2))));
        }
        if (item instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) item;
            // "x" takes priority over "dx" when both keys exist, and the same holds for "y" over
            // "dy".
            Object dx = map.containsKey("x") ? map.get("x") : map.get("dx");
            Object dy = map.containsKey("y") ? map.get("y") : map.get("dy");
            Object color = map.get("color");
            return new OffsetColor(toInt(dx), toInt(dy), parseColor(String.valueOf(color)));
        }
        if (item instanceof Scriptable) {
            Scriptable value = (Scriptable) item;
            // Index access wins, so a script array [dx, dy, color] and an object {x, y, color} are
            // both accepted.
            Object dx = scriptableGet(value, 0, "x", "dx");
            Object dy = scriptableGet(value, 1, "y", "dy");
            Object color = scriptableGet(value, 2, "color");
            return new OffsetColor(toInt(dx), toInt(dy), parseColor(String.valueOf(color)));
        }
        throw new Exception("offset 项格式不正确");
    }

    /**
     * Numbers are truncated, e.g. 2.9 becomes 2; other values are parsed from their string form,
     * so null becomes "null" and Integer.parseInt throws.
     */
    private static int toInt(Object value) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        return Integer.parseInt(String.valueOf(value));
    }

    /**
     * Tries the index first and then each name in order; it returns null when none is present, and
     * a null color then fails in parseColor.
     */
    private static Object scriptableGet(Scriptable value, int index, String... names) {
        Object res = value.get(index, value);
        if (res != Scriptable.NOT_FOUND)
            return res;
        for (String name : names) {
            res = value.get(name, value);
            if (res != Scriptable.NOT_FOUND)
                return res;
        }
        return null;
    }

    /**
     * Each channel, alpha included, may differ by at most the tolerance, e.g. tolerance 10 accepts
     * red 250 against target 255 and rejects 240; a negative value acts as 0.
     */
    private static boolean colorMatches(int pixel, Rgba color, int delay) {
        int tolerance = Math.max(0, delay);
        return Math.abs(Color.red(pixel) - color.r) <= tolerance &&
                Math.abs(Color.green(pixel) - color.g) <= tolerance &&
                Math.abs(Color.blue(pixel) - color.b) <= tolerance &&
                Math.abs(Color.alpha(pixel) - color.a) <= tolerance;
    }

    /**
     * The start is clamped to 0 and the far edge to the image, with the width measured from the
     * clamped start, e.g. left -10, width 50 in a 100 px image gives 0..50; a negative width gives
     * an empty span.
     */
    private static Rect clampRegion(int imageWidth, int imageHeight, int left, int top, int width, int height) {
        int safeLeft = Math.max(0, left);
        int safeTop = Math.max(0, top);
        int safeRight = Math.min(imageWidth, safeLeft + Math.max(0, width));
        int safeBottom = Math.min(imageHeight, safeTop + Math.max(0, height));
        return new Rect(safeLeft, safeTop, safeRight, safeBottom);
    }

    /**
     * Finds all template hits. Both images go to grayscale and every position is scored with
     * TM_CCOEFF_NORMED. Positions at or above the threshold that are local maxima are collected,
     * sorted by score and thinned by nms. Temporary Mats are released in finally.
     */
    private List<Match> matchAll(Mat desk, Mat tpl, double threshold, double nmsOverlap) {
        Mat deskGray = new Mat();
        Mat tplGray = new Mat();
        Mat result = new Mat();
        ArrayList<Match> matches = new ArrayList<>();
        try {
            toGray(desk, deskGray);
            toGray(tpl, tplGray);
            // A template larger than the image in either dimension gives no matches instead of an
            // OpenCV error.
            if (deskGray.cols() < tplGray.cols() || deskGray.rows() < tplGray.rows())
                return matches;

            // The score map is (W - w + 1) by (H - h + 1), and each cell is the score of the
            // template with its top-left corner at that cell.
            Imgproc.matchTemplate(deskGray, tplGray, result, Imgproc.TM_CCOEFF_NORMED);

            Core.MinMaxLocResult mm = Core.minMaxLoc(result);
            // When even the best score is below threshold, the per-pixel scan is skipped.
            if (mm.maxVal < threshold)
                return matches;

            int w = tplGray.cols();
            int h = tplGray.rows();
            for (int y = 0; y < result.rows(); y++) {
                for (int x = 0; x < result.cols(); x++) {
                    double[] p = result.get(y, x);
                    if (p == null || p.length == 0)
                        continue;
                    double score = p[0];
                    if (score < threshold)
                        continue;

                    // 只保留局部极大值
                    boolean leftBiggerThanThis = x != 0 && result.get(y, x - 1)[0] > score;
                    // Left and top neighbours must be strictly greater to reject a cell, but right
                    // and bottom neighbours reject on equal scores, so in a run of equal scores
                    // such as 0.9, 0.9 only the last cell of the run is kept.
                    boolean rightBiggerThanThis = x != result.cols() - 1 && result.get(y, x + 1)[0] >= score;
                    boolean topBiggerThanThis = y != 0 && result.get(y - 1, x)[0] > score;
                    boolean bottomBiggerThanThis = y != result.rows() - 1 && result.get(y + 1, x)[0] >= score;
                    if (!leftBiggerThanThis && !rightBiggerThanThis && !topBiggerThanThis && !bottomBiggerThanThis)
                        matches.add(Match.of(x, y, w, h, score));
                }
            }

            // Sorting by descending score makes nms keep the strongest of each overlapping group.
            matches.sort((a, b) -> Double.compare(b.score, a.score));

            // Overlap is measured as intersection over union of the template-sized boxes.
            return nms(matches, nmsOverlap);
        } finally {
            releaseQuietly(deskGray);
            releaseQuietly(tplGray);
            releaseQuietly(result);
        }
    }

    /**
     * Single best hit: the global maximum of the score map, if it reaches threshold. When a region
     * is given, matching runs on that submat and the location is shifted back to desk coordinates.
     */
    private Match matchOne(Mat desk, Mat tpl, double threshold, Rect region) {
        Mat target = desk;
        Mat deskGray = new Mat();
        Mat tplGray = new Mat();
        Mat result = new Mat();
        Mat regionMat = null;
        try {
            if (region != null) {
                // The region's edges must lie inside desk, because submat does not clamp.
                regionMat = desk.submat(region.top, region.bottom, region.left, region.right);
                target = regionMat;
            }
            toGray(target, deskGray);
            toGray(tpl, tplGray);
            if (deskGray.cols() < tplGray.cols() || deskGray.rows() < tplGray.rows())
                return null;

            Imgproc.matchTemplate(deskGray, tplGray, result, Imgproc.TM_CCOEFF_NORMED);
            Core.MinMaxLocResult mm = Core.minMaxLoc(result);
            if (mm.maxVal < threshold)
                return null;

            Point loc = mm.maxLoc;
            // maxLoc is the top-left corner of the best match in the searched Mat, so the region
            // origin is added back.
            return Match.of(loc.x + (region == null ? 0 : region.left),
                    loc.y + (region == null ? 0 : region.top),
                    tplGray.cols(), tplGray.rows(), mm.maxVal);
        } finally {
            releaseQuietly(regionMat);
            releaseQuietly(deskGray);
            releaseQuietly(tplGray);
            releaseQuietly(result);
        }
    }

    /**
     * Greedy suppression over a list already sorted by score: each kept match removes every later
     * one whose IoU with it is above overlap, e.g. with 0.5 a 100x100 box shifted 20 px is removed
     * and one shifted 40 px is kept.
     */
    private static List<Match> nms(List<Match> matches, double overlap) {
        ArrayList<Match> res = new ArrayList<>();
        boolean[] removed = new boolean[matches.size()];
        for (int i = 0; i < matches.size(); i++) {
            if (removed[i])
                continue;
            Match keep = matches.get(i);
            res.add(keep);
            for (int j = i + 1; j < matches.size(); j++) {
                if (!removed[j] && iou(keep, matches.get(j)) > overlap)
                    removed[j] = true;
            }
        }
        return res;
    }

    /**
     * Intersection over union of two axis-aligned boxes, e.g. 100x100 boxes 20 px apart
     * horizontally give 8000 / 12000 ≈ 0.67; zero union returns 0.
     */
    private static double iou(Match a, Match b) {
        double ax2 = a.x + a.width;
        double ay2 = a.y + a.height;
        double bx2 = b.x + b.width;
        double by2 = b.y + b.height;
        double inter = Math.max(0, Math.min(ax2, bx2) - Math.max(a.x, b.x)) *
                Math.max(0, Math.min(ay2, by2) - Math.max(a.y, b.y));
        double areaA = (double) a.width * (double) a.height;
        double areaB = (double) b.width * (double) b.height;
        double union = areaA + areaB - inter;
        return union <= 0 ? 0 : inter / union;
    }

    /**
     * Writes into the script cache directory as prefix plus the source file name, so repeated
     * calls for the same source overwrite the same output. Quality is 100, and the returned path
     * is absolute.
     */
    private String saveBitmapBeside(String pic, String prefix, Bitmap bitmap) throws IOException {
        File source = new File(pic);
        File output = new File(ScriptUtils.getCacheDir(), ErrorFormatter.concat(prefix, source.getName()));
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        // PNG is chosen only for a ".png" extension in any case; every other name, including one
        // with no extension, is saved as JPEG.
        int dot = source.getName().lastIndexOf('.');
        if (dot != -1 && dot < source.getName().length() - 1 &&
                "png".equals(source.getName().substring(dot + 1).toLowerCase(Locale.US)))
            format = Bitmap.CompressFormat.PNG;
        try (FileOutputStream fos = new FileOutputStream(output)) {
            bitmap.compress(format, 100, fos);
            fos.flush();
        }
        return output.getAbsolutePath();
    }

    /**
     * Accepts null and ignores release errors, so the cleanup code in the finally blocks cannot
     * replace an exception already being thrown.
     */
    private static void releaseQuietly(Mat mat) {
        try {
            if (mat != null)
                mat.release();
        }catch (Exception e){}
    }

    // 不声明受检异常地抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave through a method without a throws
        // clause; declaring RuntimeException as the return type lets callers write "throw
        // sneakyThrow(e)" as a statement the compiler sees as ending the path.
        throw (T) thrown;
    }

}
