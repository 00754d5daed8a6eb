package top.ralravex.script.service;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import androidx.annotation.RequiresApi;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A screenshot through the accessibility service (Android 11+), which works while the projection
 * surface feeds the screen recorder. The result is a JPEG, like MediaProjectionService's frames.
 */
public final class AccessibilityScreenshot {

    private static final Executor CALLBACKS = Executors.newSingleThreadExecutor();

    private AccessibilityScreenshot() {
    }

    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SelectToSpeakService.c();
    }

    /**
     * Waits at most timeoutMs; null when the service is gone, the system refuses (it allows about
     * one screenshot a second) or the time runs out.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    public static byte[] captureJpeg(long timeoutMs) {
        SelectToSpeakService service = SelectToSpeakService.b;
        if (service == null) {
            return null;
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<byte[]> result = new AtomicReference<>();
        service.takeScreenshot(Display.DEFAULT_DISPLAY, CALLBACKS,
                new AccessibilityService.TakeScreenshotCallback() {
                    @Override
                    public void onSuccess(AccessibilityService.ScreenshotResult screenshot) {
                        try (HardwareBuffer buffer = screenshot.getHardwareBuffer()) {
                            Bitmap hardware = Bitmap.wrapHardwareBuffer(buffer, screenshot.getColorSpace());
                            if (hardware != null) {
                                Bitmap bitmap = hardware.copy(Bitmap.Config.ARGB_8888, false);
                                hardware.recycle();
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                bitmap.recycle();
                                result.set(out.toByteArray());
                            }
                        } finally {
                            latch.countDown();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        Log.w("AccessibilityScreenshot", "无障碍截图失败：" + errorCode);
                        latch.countDown();
                    }
                });
        try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result.get();
    }
}
