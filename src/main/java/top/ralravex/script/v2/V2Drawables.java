/*
 * Turns image files from script storage, or raw bytes, into Drawables. load opens the storage
 * stream and reads it fully into memory. fromBytes then picks SVG or bitmap decoding, first by
 * file extension and then by sniffing the leading bytes. An SVG is either rasterised into a square
 * bitmap of a given dp size, or kept as a vector PictureDrawable at its own size when the target
 * is zero or less. load and the SVG branch of fromBytes catch every exception and return null.
 * svgRasterSize and svgAspect are standalone size calculations that the loading path here does not
 * call.
 */
package top.ralravex.script.v2;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import top.ralravex.script.func.ScriptFiles;
import top.ralravex.script.func.ScriptUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * v2 图片资源加载：按存储内文件路径加载为 {@link Drawable}。
 *
 * <p>SVG 单独解析渲染；其余格式走 {@link Drawable#createFromStream(InputStream, String)}。
 */
public final class V2Drawables
{
    /**
     * Private constructor: the class is only a holder for static helpers.
     */
    private V2Drawables()
    {
    }

    /**
     * 从存储内相对路径加载 Drawable。任意失败返回 null。
     * SVG 按 48dp 栅格化；需要原生尺寸时用 {@link #loadNatural}。
     */
    public static Drawable load(Context context, String path)
    {
        return load(context, path, 48);
    }

    /**
     * {@link #load} 的变体：SVG 按文档自身尺寸（width/height，或 viewBox 等比）绘制为矢量，不栅格化。
     */
    public static Drawable loadNatural(Context context, String path)
    {
        return load(context, path, 0);
    }

    /**
     * svgTargetDp affects SVG files only. Other formats decode at their own size.
     */
    public static Drawable load(Context context, String path, int svgTargetDp)
    {
        if (context == null || path == null || path.isEmpty())
        {
            return null;
        }
        // try-with-resources closes the stream even when reading or decoding throws.
        try (InputStream in = ScriptFiles.openStorageStream(context, path))
        {
            return fromBytes(context, path, readAll(in), svgTargetDp);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // The loop ends only when read returns -1. A read that returns 0 bytes simply goes round
        // again.
        while ((n = in.read(buf)) >= 0)
        {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    public static Drawable fromBytes(Context context, String hint, byte[] data, int svgTargetDp)
    {
        // Empty input returns null before any format check is made.
        if (context == null || data == null || data.length == 0)
        {
            return null;
        }
        if (isSvg(hint, data))
        {
            try
            {
                return svgDrawable(context, data, svgTargetDp);
            }
            catch (Exception e)
            {
                return null;
            }
        }
        // The hint is passed as the source name. mutate gives the caller its own state, so later
        // bounds or tint changes don't touch other drawables that share the decoded state.
        Drawable d = Drawable.createFromStream(new ByteArrayInputStream(data), hint != null ? hint : "src");
        return d != null ? d.mutate() : null;
    }

    public static boolean isSvg(String path, byte[] data)
    {
        if (path != null)
        {
            // The extension check ignores case, surrounding spaces and any query string, so
            // "Icon.SVG?v=2" counts as SVG.
            String lower = path.toLowerCase().trim();
            int q = lower.indexOf('?');
            if (q >= 0)
            {
                lower = lower.substring(0, q);
            }
            if (lower.endsWith(".svg"))
            {
                return true;
            }
        }
        if (data == null || data.length == 0)
        {
            return false;
        }
        // Only the first 80 bytes are sniffed, decoded as UTF-8, trimmed and lowercased. An XML
        // prolog counts only if "<svg" also appears within those 80 bytes, so a long prolog or
        // leading comment sends the file to the bitmap decoder.
        String head = new String(data, 0, Math.min(data.length, 80), StandardCharsets.UTF_8)
                .trim()
                .toLowerCase();
        return head.startsWith("<svg") || (head.startsWith("<?xml") && head.contains("<svg"));
    }

    private static Drawable svgDrawable(Context context, byte[] data, int svgTargetDp)
            throws SVGParseException
    {
        SVG doc = SVG.getFromInputStream(new ByteArrayInputStream(data));

        // svgTargetDp <= 0：按 SVG 自身尺寸绘制为矢量 Picture，不栅格化
        if (svgTargetDp <= 0)
        {
            PictureDrawable pd = new PictureDrawable(doc.renderToPicture());
            // Bounds are the picture's intrinsic size, raised to at least 1x1 if it reports zero.
            pd.setBounds(0, 0, Math.max(1, pd.getIntrinsicWidth()), Math.max(1, pd.getIntrinsicHeight()));
            return pd;
        }

        // Target edge in pixels, at least 1. Setting both document width and height to it and
        // covering the whole canvas with the viewport renders into a square bitmap.
        int px = Math.max(1, ScriptUtils.dpToPx(context, svgTargetDp));
        doc.setDocumentWidth((float) px);
        doc.setDocumentHeight((float) px);
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        RenderOptions opts = new RenderOptions();
        opts.viewPort(0, 0, canvas.getWidth(), canvas.getHeight());
        doc.renderToCanvas(canvas, opts);
        BitmapDrawable bd = new BitmapDrawable(context.getResources(), bmp);
        // Bounds match the bitmap, so the drawable draws at px by px without further sizing.
        bd.setBounds(0, 0, px, px);
        return bd.mutate();
    }

    /**
     * 计算 SVG 栅格目标像素：按 aspect 补齐宽高，并等比缩放到不超过 maxDim。
     */
    public static int[] svgRasterSize(int nativeW, int nativeH, float aspect, int maxDim)
    {
        // aspect ratio 非合理时退回 1:1
        if (!(aspect > 0.0F) || !Float.isFinite(aspect))
        {
            // NaN also lands here, because NaN > 0 is false.
            aspect = 1.0F;
        }
        int w, h;
        // A maxDim of 0 or less becomes 1, which scales any result down to 1x1.
        int cap = Math.max(1, maxDim);
        if (nativeW > 0 && nativeH > 0)
        {
            // 宽高都已给出：保留一边，按 aspect 重算另一边
            float native_ = (float) nativeW / (float) nativeH;
            // The side that is long relative to aspect is kept and the other side grows, so the
            // box never shrinks below native size. Example: 200x100 with aspect 1 gives 2 >= 1, so
            // w=200 and h=round(200/1)=200. For 100x200 the ratio is 0.5 < 1, so h=200 and w=200.
            if (native_ >= aspect)
            {
                w = nativeW;
                h = Math.max(1, Math.round(nativeW / aspect));
            }
            else
            {
                h = nativeH;
                w = Math.max(1, Math.round(nativeH * aspect));
            }
        }
        else if (nativeW > 0)
        {
            w = nativeW;
            h = Math.max(1, Math.round(w / aspect));
        }
        else if (nativeH > 0)
        {
            h = nativeH;
            w = Math.max(1, Math.round(h * aspect));
        }
        else
        {
            // 无固有尺寸：默认宽 1080（不超过上限）
            w = Math.min(cap, 1080);
            h = Math.max(1, Math.round(w / aspect));
        }
        // 超出上限时等比缩放
        if (w > cap || h > cap)
        {
            // Example: w=2000, h=1000, cap=1000 gives k=0.5, so the result is 1000x500.
            float k = (float) cap / (float) Math.max(w, h);
            w = Math.max(1, Math.round(w * k));
            h = Math.max(1, Math.round(h * k));
        }
        return new int[]{w, h};
    }

    /** SVG 文档的宽高比：优先文档声明的比例，其次 viewBox，最后文档宽高；无效时为 1。 */
    public static float svgAspect(SVG doc)
    {
        if (doc == null)
        {
            return 1.0F;
        }
        float ar = doc.getDocumentAspectRatio();
        // A non-positive or non-finite ratio falls through to the viewBox check.
        if (ar > 0.0F && Float.isFinite(ar))
        {
            return ar;
        }
        RectF vb = doc.getDocumentViewBox();
        if (vb != null && vb.width() > 0.0F && vb.height() > 0.0F)
        {
            return svgAspect(vb.width(), vb.height());
        }
        // Last fallback. Missing or invalid document sizes yield 1 through the two-argument
        // overload.
        return svgAspect(doc.getDocumentWidth(), doc.getDocumentHeight());
    }

    /** 返回 w/h；任一值非正或非有限时为 1。 */
    public static float svgAspect(float w, float h)
    {
        if (w <= 0.0F || h <= 0.0F || !Float.isFinite(w) || !Float.isFinite(h))
        {
            return 1.0F;
        }
        // Example: 300 by 150 gives 2.0.
        return w / h;
    }
}
