/*
 * Loads images into OpenCV Mats and searches them for pixels of a given color. Images come either
 * from the script storage dir via imread, or from app assets decoded into an ARGB_8888 Bitmap and
 * converted to a Mat. The find overloads all end in one Scalar-based search with a per-channel
 * tolerance. The hex-string forms put the color into the channel order each kind of Mat uses
 * before delegating.
 */
package top.ralravex.script.js;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

import top.ralravex.script.func.ScriptFiles;
import top.ralravex.script.func.ScriptUtils;

public class Colors {
    private final Context context;

    public Colors(Context context) {
        this.context = context;
    }

    /**
     * 1. 从存储目录加载图片
     */
    public Mat getMat(String fileName) {
        // The storage dir and file name are joined with the platform separator. imread returns an
        // empty Mat, not null, when the file cannot be read.
        String path = ScriptUtils.getStorageDir() + File.separator + fileName;
        Log.d("", "文件地址：" + path);
        return Imgcodecs.imread(ScriptUtils.getStorageDir() + File.separator + fileName);
    }

    /**
     * 2. 从 assets 加载图片
     */
    public Mat getMatByAssetFile(String fileName) {
        Bitmap bitmap = null;
        // 使用 try-with-resources 自动关闭资源
        try (InputStream is = context.getAssets().open(fileName)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Requesting ARGB_8888 makes the Mat built below four-channel.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // 必须要加 null 占位
            bitmap = BitmapFactory.decodeStream(is, null, opts);
        } catch (IOException e) {
            // A missing or unreadable asset is treated like an undecodable one: the method returns
            // null instead of throwing.
            bitmap = null;
        }

        if (bitmap == null) {
            Log.d("RalravexScriptConsole", "bitmap为null");
            return null;
        }
        Log.d("RalravexScriptConsole", fileName + ":" + bitmap);
        Mat mat = new Mat();
        // bitmapToMat yields an 8-bit RGBA Mat, and the true flag unpremultiplies alpha, so color
        // values are not scaled down by transparency.
        Utils.bitmapToMat(bitmap, mat, true);
        return mat;
    }

    /**
     * 3. 以 JS 基础目录为前缀从 assets 加载图片
     */
    public Mat getMatByAssetsFile(String fileName) {
        Log.d("debug", "文件地址：" + ScriptFiles.getJsBaseDir() + fileName);
        // The base dir is prepended by plain concatenation, so it must already end with a
        // separator for the asset path to resolve.
        return getMatByAssetFile(ScriptFiles.getJsBaseDir() + fileName);
    }

    /**
     * 4. 将 Mat 内容输出到日志
     */
    public void show(Mat mat) {
        // Writes one log line per pixel, so a 1920x1080 image produces about two million lines.
        if (mat == null || mat.empty()) {
            Log.d("RalravexScriptConsole", "无法加载图像");
            return;
        }

        // 遍历每个像素并输出
        for (int y = 0; y < mat.rows(); y++) {
            for (int x = 0; x < mat.cols(); x++) {
                double[] pixel = mat.get(y, x);
                // OpenCV 默认读取顺序为 BGR
                Log.d("RalravexScriptConsole", Arrays.toString(pixel));
            }
        }
    }

    /**
     * The check is inclusive: with tolerance 5, a channel value of 100 matches targets from 95
     * through 105.
     */
    private static boolean channelClose(double value, double target, int tolerance) {
        return Math.abs(value - target) <= tolerance;
    }

    /**
     * 在 Mat 中查找与目标颜色完全一致的所有坐标（使用多次 get()）
     *
     * @param mat    图片
     * @param color  目标颜色（按 Mat 的通道顺序）
     * @param region 查找区域，null 表示全图
     * @return 匹配颜色的坐标列表
     */
    public List<Point> find(Mat mat, Scalar color, Rect region) {
        return find(mat, color, region, 0);
    }

    /**
     * tolerance 为每个通道允许的偏差，小于 0 时按 0 处理
     */
    public List<Point> find(Mat mat, Scalar color, Rect region, int tolerance) {
        // Null or empty input yields an empty mutable list, not null.
        if (mat == null || mat.empty()) {
            return new ArrayList<>();
        }

        Mat rgbImage = new Mat();
        try {
            // Works on a copy so the caller's Mat is not changed. Other depths are converted to
            // 8-bit, which saturates values outside 0 to 255.
            if (mat.depth() == CvType.CV_8U) {
                mat.copyTo(rgbImage);
            } else {
                mat.convertTo(rgbImage, CvType.CV_8U);
            }

            // region is an android Rect, so width() and height() are right minus left and bottom
            // minus top. A null region covers the whole image.
            Rect searchRegion = region == null ? new Rect(0, 0, rgbImage.cols(), rgbImage.rows()) : region;
            int effectiveTolerance = Math.max(0, tolerance);

            List<Point> matches = new ArrayList<>();
            int channels = rgbImage.channels();

            for (int y = searchRegion.top; y < searchRegion.top + searchRegion.height(); y++) {
                for (int x = searchRegion.left; x < searchRegion.left + searchRegion.width(); x++) {
                    // Cells outside the image are skipped, so an oversized or partly negative
                    // region is clipped instead of failing.
                    if (y < 0 || x < 0 || y >= rgbImage.rows() || x >= rgbImage.cols()) {
                        continue;
                    }

                    double[] pixel = rgbImage.get(y, x);
                    // Pixels with fewer than three channels, such as grayscale, never match.
                    if (pixel == null || pixel.length < 3) {
                        continue;
                    }

                    if (!channelClose(pixel[0], color.val[0], effectiveTolerance)
                            || !channelClose(pixel[1], color.val[1], effectiveTolerance)
                            || !channelClose(pixel[2], color.val[2], effectiveTolerance)) {
                        continue;
                    }

                    // Alpha is compared only for images with at least four channels and a color
                    // that has a fourth value.
                    if (channels >= 4 && color.val.length >= 4) {
                        if (!channelClose(pixel[3], color.val[3], effectiveTolerance)) {
                            continue;
                        }
                    }

                    // x is the column and y the row, both in full-image coordinates rather than
                    // relative to the region.
                    matches.add(new Point(x, y));
                }
            }

            return matches;
        } finally {
            rgbImage.release();
        }
    }

    public List<Point> find(Mat mat, String color, Rect region) {
        return find(mat, color, region, 0);
    }

    /**
     * Removes every '#' and parses the first six hex digits. A shorter string throws, and non-hex
     * digits throw NumberFormatException. Four-channel Mats, such as those loaded from assets, get
     * an RGBA scalar with alpha 255; other Mats get BGR to match imread. So "#FF8000" becomes
     * (255,128,0,255) or (0,128,255).
     */
    public List<Point> find(Mat mat, String color, Rect region, int tolerance) {
        color = color.replace("#", "");
        int r = Integer.parseInt(color.substring(0, 2), 16);
        int g = Integer.parseInt(color.substring(2, 4), 16);
        int b = Integer.parseInt(color.substring(4, 6), 16);
        Scalar scalar;
        if (mat != null && mat.channels() >= 4) {
            scalar = new Scalar(r, g, b, 255);
        } else {
            scalar = new Scalar(b, g, r);
        }
        return find(mat, scalar, region, tolerance);
    }
}
