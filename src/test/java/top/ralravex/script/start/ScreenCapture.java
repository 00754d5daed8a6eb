package top.ralravex.script.start;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.shape.MaterialShapeDrawable;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the device's screen capture for the start command (StartApp registers these shadows in its
 * own sandbox only): the compositor, the capture buffers and the video encoder.
 * While a virtual display exists, {@link #mirror} draws the shown windows into its surface every
 * {@link #FRAME_MS} ms (Robolectric's legacy graphics give Canvas no pixels, so this is a plain
 * stand-in renderer: view backgrounds of ColorDrawable, GradientDrawable and MaterialShapeDrawable
 * colours in their on-screen bounds, a dialog's dim, and text in the text colour through java.awt,
 * window by window, topmost last, at one screen pixel per pixel from the top left).
 * An ImageReader's surface keeps the newest frame, which acquireLatestImage hands out as an image
 * with one plane; its bytes are laid out as Robolectric's legacy Bitmap.copyPixelsFromBuffer reads
 * them (one ARGB int per pixel, big-endian), not as a device's R,G,B,A bytes.
 * A MediaRecorder recording from its surface writes the frames it is given to its output file as
 * JPEG images one after another (not an MP4).
 */
public final class ScreenCapture {
    private static final long FRAME_MS = 200;
    /** The virtual displays created and not yet released; each mirrors the screen. */
    private static final Set<VirtualDisplay> DISPLAYS = ConcurrentHashMap.newKeySet();
    /** What takes the frames drawn into a surface: an ImageReader's or a recording MediaRecorder's. */
    private static final Map<Surface, Consumer<BufferedImage>> SINKS = new ConcurrentHashMap<>();
    private static long drawn;
    private static boolean noText;

    private ScreenCapture() {
    }

    /** On the main thread: draws the windows (bottom first) into each virtual display's surface, FRAME_MS apart. */
    static void mirror(List<View> windows) {
        long now = System.currentTimeMillis();
        if (now - drawn < FRAME_MS) return;
        BufferedImage frame = null;
        for (VirtualDisplay d : DISPLAYS) {
            if (d.getToken() == null) {
                DISPLAYS.remove(d);
                continue;
            }
            Consumer<BufferedImage> sink = d.getSurface() == null ? null : SINKS.get(d.getSurface());
            if (sink == null) continue;
            if (frame == null) frame = draw(windows);
            sink.accept(frame);
        }
        if (frame != null) drawn = now;
    }

    private static BufferedImage draw(List<View> windows) {
        DisplayMetrics m = new DisplayMetrics();
        RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(m);
        BufferedImage frame = new BufferedImage(m.widthPixels, m.heightPixels, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        for (View w : windows) {
            WindowManager.LayoutParams lp = w.getLayoutParams() instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) w.getLayoutParams() : null;
            if (lp != null && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                g.setClip(null);
                g.setColor(new Color(0, 0, 0, Math.round(255 * lp.dimAmount)));
                g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
            }
            draw(g, w, 1f);
        }
        g.dispose();
        return frame;
    }

    /** A shown view: its background in its bounds, its text, then its children, clipped to what its parents show. */
    private static void draw(Graphics2D g, View v, float alpha) {
        if (v.getVisibility() != View.VISIBLE) return;
        alpha *= v.getAlpha();
        Rect clip = new Rect();
        if (alpha <= 0 || !v.getGlobalVisibleRect(clip)) return;
        int[] at = new int[2];
        int[] inWindow = new int[2];
        v.getLocationOnScreen(at);
        v.getLocationInWindow(inWindow);
        clip.offset(at[0] - inWindow[0], at[1] - inWindow[1]);
        g.setClip(clip.left, clip.top, clip.width(), clip.height());
        fill(g, v.getBackground(), v.getDrawableState(), new Rect(0, 0, v.getWidth(), v.getHeight()), at, alpha);
        if (v instanceof TextView) text(g, (TextView) v, at, alpha);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) draw(g, ((ViewGroup) v).getChildAt(i), alpha);
        }
    }

    /** A drawable in its bounds (the view's, until it has been given its own), relative to the view at `at` on screen. */
    private static void fill(Graphics2D g, Drawable d, int[] state, Rect r, int[] at, float alpha) {
        if (d == null || !d.isVisible()) return;
        if (!d.getBounds().isEmpty()) r = d.getBounds();
        int color;
        if (d instanceof ColorDrawable) {
            color = ((ColorDrawable) d).getColor();
        } else if (d instanceof GradientDrawable || d instanceof MaterialShapeDrawable) {
            ColorStateList colors = d instanceof GradientDrawable ? ((GradientDrawable) d).getColor() : ((MaterialShapeDrawable) d).getFillColor();
            if (colors == null) return;
            color = colors.getColorForState(state, colors.getDefaultColor());
            alpha *= d.getAlpha() / 255f;
        } else if (d instanceof LayerDrawable) {
            LayerDrawable l = (LayerDrawable) d;
            for (int i = 0; i < l.getNumberOfLayers(); i++) {
                if (l.getId(i) != android.R.id.mask) fill(g, l.getDrawable(i), state, r, at, alpha);
            }
            return;
        } else if (d instanceof DrawableContainer || d instanceof DrawableWrapper) {
            Drawable inner = d instanceof DrawableWrapper ? ((DrawableWrapper) d).getDrawable() : d.getCurrent();
            if (inner != d) fill(g, inner, state, r, at, alpha);
            return;
        } else {
            return;
        }
        g.setColor(color(color, alpha));
        g.fillRect(at[0] + r.left, at[1] + r.top, r.width(), r.height());
    }

    /** The text (or a field's hint) in its colour and size, line by line as laid out; without usable fonts, no text. */
    private static void text(Graphics2D g, TextView t, int[] at, float alpha) {
        CharSequence s = t.getText();
        int color = t.getCurrentTextColor();
        Layout layout = t.getLayout();
        if (s.length() == 0 && t.getHint() != null) {
            s = t.getHint();
            color = t.getCurrentHintTextColor();
            layout = null;
        }
        if (noText || s.length() == 0) return;
        try {
            g.setColor(color(color, alpha));
            g.setFont(new Font(Font.SANS_SERIF, t.getTypeface() != null && t.getTypeface().isBold() ? Font.BOLD : Font.PLAIN, Math.round(t.getTextSize())));
            int lines = layout == null ? 1 : layout.getLineCount();
            int baseline = at[1] + (t.getBaseline() > 0 ? t.getBaseline() : t.getExtendedPaddingTop() + Math.round(t.getTextSize()));
            int width = t.getWidth() - t.getCompoundPaddingLeft() - t.getCompoundPaddingRight();
            int gravity = Gravity.getAbsoluteGravity(t.getGravity(), t.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            for (int i = 0; i < lines; i++) {
                String line = (layout == null ? s : s.subSequence(layout.getLineStart(i), layout.getLineEnd(i))).toString().replace("\n", "");
                int x = at[0] + t.getCompoundPaddingLeft();
                if (gravity == Gravity.CENTER_HORIZONTAL) x += (width - g.getFontMetrics().stringWidth(line)) / 2;
                else if (gravity == Gravity.RIGHT) x += width - g.getFontMetrics().stringWidth(line);
                g.drawString(line, x, baseline + (layout == null ? 0 : layout.getLineBaseline(i) - layout.getLineBaseline(0)));
            }
        } catch (RuntimeException | Error e) {
            noText = true;
        }
    }

    private static Color color(int argb, float alpha) {
        return new Color((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff, Math.round((argb >>> 24) * Math.min(1f, alpha)));
    }

    /** Keeps each virtual display that the app creates, so the screen is drawn into its surface. */
    @Implements(VirtualDisplay.class)
    public static class ShadowMirrorDisplay {
        @RealObject private VirtualDisplay real;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) {
            Shadow.invokeConstructor(VirtualDisplay.class, real, ClassParameter.from(DisplayManagerGlobal.class, global),
                    ClassParameter.from(Display.class, display), ClassParameter.from(IVirtualDisplayCallback.class, token),
                    ClassParameter.from(Surface.class, surface));
            DISPLAYS.add(real);
        }
    }

    /** An ImageReader whose surface keeps the newest frame drawn into it until it is acquired. */
    @Implements(ImageReader.class)
    public static class ShadowCaptureReader extends ShadowImageReader {
        private volatile BufferedImage pending;
        private Surface surface;

        @Override
        @Implementation
        protected Surface nativeGetSurface() {
            if (surface == null) {
                surface = super.nativeGetSurface();
                SINKS.put(surface, frame -> pending = frame);
            }
            return surface;
        }

        /** A new frame is acquired (ACQUIRE_SUCCESS); without one there is no buffer (ACQUIRE_NO_BUFS). */
        @Override
        @Implementation(methodName = "nativeImageSetup")
        protected int nativeImageSetupFromU(Image image) {
            BufferedImage frame = pending;
            pending = null;
            if (frame == null) return 1;
            ((ShadowCaptureImage) Shadow.extract(image)).frame = frame;
            return 0;
        }

        @Override
        @Implementation
        protected void close() {
            if (surface != null) SINKS.remove(surface);
            super.close();
        }
    }

    /** The acquired image: one plane of the reader's size holding the frame. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowCaptureImage extends ShadowImageReader.ShadowSurfaceImage {
        private BufferedImage frame;

        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = getWidth();
            BufferedImage pixels = new BufferedImage(width, getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = pixels.createGraphics();
            if (frame != null) g.drawImage(frame, 0, 0, null);
            g.dispose();
            ByteBuffer buffer = ByteBuffer.allocate(width * getHeight() * 4);
            buffer.asIntBuffer().put(((DataBufferInt) pixels.getRaster().getDataBuffer()).getData());
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }

    /** A MediaRecorder that, while recording from its surface, writes each frame drawn into it to its output file as a JPEG. */
    @Implements(MediaRecorder.class)
    public static class ShadowFrameRecorder extends ShadowMediaRecorder {
        private OutputStream out;
        private Surface surface;

        @Override
        @Implementation
        protected void start() {
            super.start();
            if (getVideoSource() != MediaRecorder.VideoSource.SURFACE) return;
            try {
                out = new BufferedOutputStream(getOutputPath() != null ? new FileOutputStream(getOutputPath()) : new FileOutputStream(getOutputFileDescriptor()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            surface = getSurface();
            SINKS.put(surface, this::write);
        }

        private synchronized void write(BufferedImage frame) {
            if (out == null) return;
            try {
                ImageIO.write(frame.getSubimage(0, 0, Math.min(frame.getWidth(), getVideoWidth()), Math.min(frame.getHeight(), getVideoHeight())), "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private synchronized void finish() {
            if (out == null) return;
            SINKS.remove(surface);
            try {
                out.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out = null;
        }

        @Override
        @Implementation
        protected void stop() {
            finish();
            super.stop();
        }

        @Override
        @Implementation
        protected void reset() {
            finish();
            super.reset();
        }

        @Override
        @Implementation
        protected void release() {
            finish();
            super.release();
        }
    }
}
