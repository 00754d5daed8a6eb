/*
 * Takes one still JPEG photo and writes it to a file, blocking the calling thread until the photo
 * is saved or a step fails. takePhoto checks the camera permission, resolves the output path with
 * resolvePath, and picks a camera and a JPEG size. It then runs three stages in order: open the
 * device, configure a session whose only output is an ImageReader surface, and issue a single
 * still capture. Every camera callback and the image listener run on one private HandlerThread and
 * report back through latches and a shared error reference, which the caller checks after each
 * wait. The finally block releases the session, device, reader and thread whatever the outcome.
 */
package top.ralravex.script.js;

import Messages.ErrorFormatter;
import androidx.core.content.PermissionChecker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import android.hardware.camera2.params.SessionConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 使用 Camera2 拍照
 */
final class CameraCapture {

    /**
     * Limit for each of the three waits (open, session, capture), so one call can block for up to
     * about 45 seconds in total before it times out.
     */
    private static final long TIMEOUT_MS = 15000L;

    private CameraCapture() {
    }

    /**
     * Callbacks store a Throwable, but takePhoto declares Exception, so an Error or other
     * non-Exception throwable is wrapped as the cause of a new Exception before it is thrown.
     */
    private static Exception asException(Throwable throwable) {
        if (throwable instanceof Exception) {
            return (Exception) throwable;
        }
        return new Exception(throwable);
    }

    /**
     * From API 28 the session is built from a SessionConfiguration whose callbacks go through the
     * given executor; older versions use the list-of-surfaces overload with the handler. Both
     * paths have one output surface and deliver callbacks on the same thread.
     */
    private static void createCaptureSessionCompat(CameraDevice device, Surface surface, CameraCaptureSession.StateCallback callback,
                                                   Handler handler, Executor executor) throws CameraAccessException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            OutputConfiguration configuration = new OutputConfiguration(surface);
            device.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                    Collections.singletonList(configuration), executor, callback));
        } else {
            device.createCaptureSession(Collections.singletonList(surface), callback, handler);
        }
    }

    /**
     * Returns the first back-facing camera. If no camera is back-facing, the last id in the list
     * is used, and null comes back only when the device lists no cameras.
     */
    private static String pickCameraId(CameraManager manager) throws CameraAccessException {
        String backCameraId = null;
        String anyCameraId = null;
        for (String cameraId : manager.getCameraIdList()) {
            anyCameraId = cameraId;
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // LENS_FACING can be absent, so the null check protects the unboxing comparison.
            if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                backCameraId = cameraId;
                break;
            }
        }
        return backCameraId != null ? backCameraId : anyCameraId;
    }

    /**
     * Chooses the JPEG output size whose pixel area is closest to 1920x1080 (2,073,600). For
     * example, among 4000x3000 (diff 9,926,400), 1280x720 (diff 1,152,000) and 1920x1080 (diff 0),
     * 1920x1080 wins. On equal difference the earlier size is kept, because only a strictly
     * smaller diff replaces it.
     */
    private static Size pickJpegSize(CameraManager manager, String cameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Falls back to 1280x720 when the camera reports no stream configuration map or no JPEG
        // sizes.
        if (map == null) {
            return new Size(1280, 720);
        }
        Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
        if (sizes == null || sizes.length == 0) {
            return new Size(1280, 720);
        }
        int targetArea = 1920 * 1080;
        Size best = sizes[0];
        // Areas are computed as long so that the multiplication cannot overflow int.
        long bestDiff = Math.abs((long) best.getWidth() * best.getHeight() - targetArea);
        for (Size size : sizes) {
            long area = (long) size.getWidth() * size.getHeight();
            long diff = Math.abs(area - targetArea);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Maps the caller's path to an absolute file path. Null or blank gives a timestamped
     * photo_<millis>.jpg in the cache dir. An absolute path is kept as it is. Anything else is
     * resolved against the script storage dir, or against the cache dir when that is null or
     * empty.
     */
    private static String resolvePath(Context context, String path) {
        if (path == null || path.trim().isEmpty()) {
            File dir = context.getCacheDir();
            return new File(dir, "photo_" + java.lang.System.currentTimeMillis() + ".jpg").getAbsolutePath();
        }
        String trimmed = path.trim();

        if (trimmed.startsWith("project://")) {
            trimmed = trimmed.substring("project://".length());
        }
        File file = new File(trimmed);
        if (file.isAbsolute()) {
            return file.getAbsolutePath();
        }
        String base = top.ralravex.script.func.ScriptUtils.getStorageDir();
        if (base == null || base.isEmpty()) {
            File cache = context.getCacheDir();
            return new File(cache, trimmed).getAbsolutePath();
        }
        return new File(base, trimmed).getAbsolutePath();
    }

    /**
     * 拍照并保存为 JPEG；阻塞调用，不可在主线程调用
     *
     * @param context Android Context
     * @param path    输出路径：绝对路径；project:// 或相对路径相对于存储目录（不可用时为缓存目录）；null/空则保存到缓存目录
     * @return 保存后的绝对路径
     */
    public static String takePhoto(Context context, String path) throws Exception {
        // Compares against 0, the value of PERMISSION_GRANTED. A denial is reported before any
        // file or camera work starts.
        if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.CAMERA) != 0) {
            throw new SecurityException("缺少 CAMERA 权限，请先授权");
        }

        String absolutePath = resolvePath(context, path);
        File outFile = new File(absolutePath);
        File parent = outFile.getParentFile();
        // mkdirs is attempted only when the parent is missing. A failure raises the checked
        // IOExceptionEx rather than an IOException.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOExceptionEx("无法创建目录: " + parent);
        }

        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            throw new IllegalStateException("CameraManager 不可用");
        }

        String cameraId = pickCameraId(cameraManager);
        if (cameraId == null) {
            throw new IllegalStateException("未找到可用摄像头");
        }

        Size jpegSize = pickJpegSize(cameraManager, cameraId);

        // All camera and image callbacks run on this dedicated thread, so the blocking awaits
        // below on the caller's thread cannot starve them. The thread is stopped in the finally
        // block.
        HandlerThread thread = new HandlerThread("RalravexCameraCapture");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // Posting to the handler lets the API 28+ session path deliver its callbacks on the same
        // thread as the handler-based ones.
        Executor executor = handler::post;

        // done is released by whichever terminal event comes first: the image being written, an
        // image failure, a disconnect or device error, a failed session configuration, or a failed
        // capture.
        CountDownLatch done = new CountDownLatch(1);
        // Device and session callbacks use compareAndSet, so the first error they record is kept.
        // The image listener uses set and can overwrite it.
        AtomicReference<Throwable> error = new AtomicReference<>();
        AtomicReference<CameraDevice> openedDevice = new AtomicReference<>();
        AtomicReference<CameraCaptureSession> openedSession = new AtomicReference<>();
        // Matches the chosen JPEG size. A queue depth of 2 leaves room to spare, since only one
        // capture is ever requested.
        ImageReader imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(),
                ImageFormat.JPEG, 2);

        imageReader.setOnImageAvailableListener(reader -> {
            // try-with-resources closes the Image and returns its buffer to the reader, even when
            // writing the file fails.
            try (Image image = reader.acquireNextImage()) {
                if (image == null) {
                    error.set(new IllegalStateException("未拿到图像"));
                    done.countDown();
                    return;
                }
                // A JPEG image carries its whole compressed stream in the first plane, so those
                // bytes are written to the file unchanged.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(bytes);
                }
                done.countDown();
            } catch (Exception e) {
                error.set(e);
                done.countDown();
            }
        }, handler);

        try {
            CountDownLatch openLatch = new CountDownLatch(1);
            // Only the open outcome is awaited here. Both failure callbacks also release done, so
            // the later capture wait cannot hang on a dead device.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    openedDevice.set(camera);
                    openLatch.countDown();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // The device is closed here as well as in finally; exceptions from the second
                    // close are swallowed there.
                    camera.close();
                    error.compareAndSet(null, new IllegalStateException("摄像头断开"));
                    openLatch.countDown();
                    done.countDown();
                }

                @Override
                public void onError(CameraDevice camera, int err) {
                    camera.close();
                    error.compareAndSet(null, new IllegalStateException(ErrorFormatter.concat(err, "摄像头错误: ")));
                    openLatch.countDown();
                    done.countDown();
                }
            }, handler);

            // The checks run in order: timeout first, then a recorded error, then a missing
            // device, so the most specific reason is the one thrown.
            if (!openLatch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("打开摄像头超时");
            }
            if (error.get() != null) {
                throw asException(error.get());
            }
            CameraDevice device = openedDevice.get();
            if (device == null) {
                throw new IllegalStateException("摄像头未打开");
            }

            CountDownLatch sessionLatch = new CountDownLatch(1);
            Surface surface = imageReader.getSurface();
            // The ImageReader surface is the only output, and the capture request below must
            // target this same surface.
            createCaptureSessionCompat(device, surface, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    openedSession.set(session);
                    sessionLatch.countDown();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    error.compareAndSet(null, new IllegalStateException("相机会话配置失败"));
                    sessionLatch.countDown();
                    done.countDown();
                }
            }, handler, executor);

            if (!sessionLatch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("配置相机会话超时");
            }
            if (error.get() != null) {
                throw asException(error.get());
            }

            CameraCaptureSession session = openedSession.get();
            if (session == null) {
                throw new IllegalStateException("相机会话为空");
            }

            // Uses the still-capture template with auto control mode and JPEG quality 90 on a 0 to
            // 100 scale.
            CaptureRequest.Builder requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            requestBuilder.addTarget(surface);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 90);

            session.capture(requestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                    // 等待 ImageReader 回调写文件
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                            CaptureFailure failure) {
                    // No image will arrive after a capture failure, so the failure reason code is
                    // recorded and done is released here.
                    error.compareAndSet(null, new IllegalStateException("拍照失败: " + failure.getReason()));
                    done.countDown();
                }
            }, handler);

            // Waits for the image listener to write the file, or for any failure that released
            // done.
            if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("拍照超时");
            }
            if (error.get() != null) {
                throw asException(error.get());
            }
            // Final check that a non-empty file exists before its absolute path is returned.
            if (!outFile.exists() || outFile.length() == 0) {
                throw new IllegalStateException("照片文件未生成");
            }
            return outFile.getAbsolutePath();
        } finally {
            // Cleanup runs session, then device, then reader, and each step ignores its own
            // exceptions so the later steps still run. quitSafely lets callbacks already queued on
            // the thread finish before its looper stops.
            try {
                CameraCaptureSession session = openedSession.get();
                if (session != null) {
                    session.close();
                }
            } catch (Exception ignored) {
            }
            try {
                CameraDevice device = openedDevice.get();
                if (device != null) {
                    device.close();
                }
            } catch (Exception ignored) {
            }
            try {
                imageReader.close();
            } catch (Exception ignored) {
            }
            thread.quitSafely();
        }
    }

    /**
     * 无法创建输出目录时抛出
     */
    public static class IOExceptionEx extends Exception {
        /**
         * Carries only a message naming the directory that could not be created.
         */
        public IOExceptionEx(String message) {
            super(message);
        }
    }
}
