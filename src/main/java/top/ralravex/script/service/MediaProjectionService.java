/*
 * Keeps a screen capture running as a foreground service. It mirrors the default display into a
 * VirtualDisplay drawn onto an ImageReader and turns the newest frame into JPEG bytes on request;
 * it can also point that display at a MediaRecorder surface to record H.264 MP4. The
 * MediaProjection token is stored in MyApplication. onStartCommand obtains the token from the
 * permission result, hands a MediaProjectionRunnable to BackgroundExecutor and starts
 * HttpServerService. virtualDisplay, imageReader and mediaRecorder are swapped, created and
 * released while holding virtualDisplayLock. The last good JPEG is cached in imageStr, and
 * onDestroy tears all of this down and stops the token.
 */
package top.ralravex.script.service;

import androidx.core.app.NotificationCompat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import Messages.ErrorFormatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import executor.BackgroundExecutor;
import foreground.ForegroundCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import top.ralravex.script.MyApplication;
import top.ralravex.script.R;

public class MediaProjectionService extends Service {
    /**
     * Appended to the package name, this forms the single broadcast action that both the
     * notification's stop button sends and the dynamic receiver filters on.
     */
    private static final String ACTION_SUFFIX = ".service.STOP_MEDIA_PROJECTION_SERVICE";
    private static final String CHANNEL_ID = "MediaProjectionService";
    /**
     * In bits per second; used only when startScreenRecord receives a bitRate of zero or less.
     */
    private static final int DEFAULT_BIT_RATE = 6_000_000;
    private static final int DEFAULT_FRAME_RATE = 30;
    /**
     * Passed to startForeground only below Android Q.
     */
    private static final int NOTIFICATION_ID = 3;

    /**
     * Built on handlerThread's looper in onCreate and nulled in onDestroy. VirtualDisplay
     * callbacks and the rotation runnables from onConfigurationChanged are delivered on it.
     */
    private Handler backgroundHandler;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive; other
     * code reaches the running service through it.
     */
    public static MediaProjectionService mediaProjectionService;
    private ImageReader imageReader;
    private MediaRecorder mediaRecorder;

    private String recordOutputPath;
    /**
     * Volatile because getScreenImage, isScreenRecording and the early check in stopScreenRecord
     * read it without taking virtualDisplayLock.
     */
    private volatile boolean recording;
    private int orientation = -1; // -1 表示未初始化
    /**
     * Holds the last JPEG that was produced successfully, so a poll that finds no new frame can
     * still answer. onDestroy swaps in a fresh reference to drop it.
     */
    private AtomicReference<byte[]> imageStr = new AtomicReference<>(null);
    /**
     * Started once in onCreate; a HandlerThread cannot be restarted, and onDestroy quits it and
     * nulls the field.
     */
    private HandlerThread handlerThread = new HandlerThread("ImageReaderThread");
    private BroadcastReceiver stopServiceReceiver;
    private VirtualDisplay virtualDisplay;
    /**
     * Reentrant, so a method that already holds it can call another method that locks it again.
     */
    private final ReentrantLock virtualDisplayLock = new ReentrantLock();

    /**
     * 主动刷新 Virtual Display
     */
    public void getScreenImage(boolean isRotation) {
        // With true, an existing display is resized to the current real metrics; with false, it is
        // only built if it is missing.
        _getScreenImage(isRotation);
    }

    /**
     * Ensures the display exists first. While recording it captures through captureDuringRecording
     * and caches the result. Otherwise it polls the reader up to 20 times, 50 ms apart, and
     * returns the cached JPEG when no fresh frame arrives; that cache may be stale or null.
     */
    public byte[] getScreenImage() {
        _getScreenImage(false);
        // A reader that is still null here means no token is held or display creation failed.
        if (imageReader == null && !recording) return null;

        // Recording is checked before polling the reader, because during recording the display
        // draws into the recorder's surface and the reader receives no frames.
        if (recording) {
            byte[] img = captureDuringRecording();
            if (img != null) {
                imageStr.set(img);
            }
            return img;
        }
        if (imageReader == null) {
            return null;
        }
        byte[] newImg = acquireScreenBytes(20, 50);
        if (newImg != null) {
            return newImg;
        }
        return imageStr.get();
    }

    /**
     * Same work as getScreenImage(true), done synchronously on the calling thread while holding
     * the lock.
     */
    public static void refreshScreenImage(MediaProjectionService MediaProjectionService) {
        MediaProjectionService.requestScreenImageRefresh();
    }

    public static String stopServiceAction(MediaProjectionService service) {
        return service.getStopServiceAction();
    }

    /**
     * Takes the lock for one attempt at a time and releases it before sleeping, so with 20
     * attempts and 50 ms the worst case is 19 sleeps. A successful result also replaces the cache.
     * If the thread is interrupted, it returns null with the interrupt flag restored.
     */
    private byte[] acquireScreenBytes(int attempts, long sleepMs) {
        if (imageReader == null) return null;
        for (int i = 0; i < attempts; i++) {
            virtualDisplayLock.lock();
            try {
            // Checked again inside the lock, because release or a rotation may have closed the
            // reader between attempts.
            if (imageReader == null) return null;
            // Drops older queued frames and returns null when no new frame has arrived since the
            // last acquire, which is common on a screen that is not changing.
            Image image = imageReader.acquireLatestImage();
            if (image != null) {
                Bitmap bitmap = null;
                Bitmap croppedBitmap = null;
                byte[] result = null;
                try {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer imageBuffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be wider than the image. For example, width 1080, pixelStride 4 and
                    // rowStride 4352 give 4352 − 4320 = 32 bytes of padding, so the bitmap is 1080
                    // + 8 = 1088 pixels wide. The copy below then crops it back to 1080.
                    int rowPadding = rowStride - pixelStride * image.getWidth();
                    bitmap = Bitmap.createBitmap(
                            image.getWidth() + rowPadding / pixelStride,
                            image.getHeight(),
                            Bitmap.Config.ARGB_8888);

                    // Rewound so copyPixelsFromBuffer starts at the first byte of the plane.
                    imageBuffer.rewind();
                    bitmap.copyPixelsFromBuffer(imageBuffer);
                    croppedBitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            image.getWidth(),
                            image.getHeight());

                    // Closed as soon as the pixels are copied, which returns one of the reader's
                    // four buffers before the slower JPEG encode.
                    image.close();
                    image = null;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    result = baos.toByteArray();
                } catch (Exception e) {
                    Log.d("debug", "图片转换失败：" + e.getMessage());
                } finally {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (croppedBitmap != null) {
                        croppedBitmap.recycle();
                    }
                }
                // A conversion failure leaves result null, so the loop moves on to the next
                // attempt.
                if (result != null) {
                    imageStr.set(result);
                    return result;
                }
            }
            } finally {
                virtualDisplayLock.unlock();
            }
            // No sleep follows the final attempt.
            if (i < attempts - 1) {
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Rounds a positive value down to a multiple of 16 by clearing the low four bits, for example
     * 1080 → 1072 and 2400 → 2400. Zero and negative values pass through unchanged.
     */
    private static int align16(int value) {
        return value > 0 ? (value & ~0x0F) : value;
    }

    private byte[] captureByTemporarilySwitchingSurface() {
        // 录屏时 VirtualDisplay 被 MediaRecorder 占用时，只能短暂切回 ImageReader。
        virtualDisplayLock.lock();
        try {
            if (virtualDisplay == null || imageReader == null || mediaRecorder == null) {
                return null;
            }
            // Drains frames the reader queued before the recorder took the display, so that the
            // poll below gets a frame drawn after the switch.
            Image stale;
            while ((stale = imageReader.acquireLatestImage()) != null) {
                stale.close();
            }
            virtualDisplay.setSurface(imageReader.getSurface());
        } finally {
            virtualDisplayLock.unlock();
        }

        // The lock is taken only per attempt while polling, so other calls can run during the up to
        // 950 ms wait.
        byte[] bytes = acquireScreenBytes(20, 50);

        virtualDisplayLock.lock();
        try {
            // Switches back only if recording is still active, because a stopScreenRecord during
            // the poll has already rebound the reader through releaseRecordResources.
            if (virtualDisplay != null && mediaRecorder != null && recording) {
                try {
                    virtualDisplay.setSurface(mediaRecorder.getSurface());
                } catch (Exception e) {
                    Log.e("MediaProjectionService", "切回 MediaRecorder Surface 失败：" + e.getMessage(), e);
                }
            }
        } finally {
            virtualDisplayLock.unlock();
        }
        return bytes;
    }

    /**
     * Returns JPEG bytes or null, and does not touch the cache itself; getScreenImage does that.
     */
    private byte[] captureDuringRecording() {
        // Android 11+ 录屏时用无障碍截图；不可用或失败时再回退到切换。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && AccessibilityScreenshot.isAvailable()) {
            byte[] bytes = AccessibilityScreenshot.captureJpeg(3000);
            if (bytes != null) {
                return bytes;
            }
            Log.w("MediaProjectionService", "无障碍截图失败，回退到短暂切换 ImageReader");
        }
        return captureByTemporarilySwitchingSurface();
    }

    /**
     * The Context constructor exists from Android 12 (S); older releases only have the no-argument
     * one.
     */
    private MediaRecorder createMediaRecorder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new MediaRecorder(getApplicationContext());
        }
        return new MediaRecorder();
    }

    /**
     * Must run before the first startForeground, because the notification refers to this channel
     * id. Creating a channel that already exists does not duplicate it.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "图色服务", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }


    /**
     * setPackage keeps the stop broadcast inside this app. From Android 12 a PendingIntent has to
     * declare its mutability, so FLAG_IMMUTABLE is added there.
     */
    private Notification getNotification() {
        Intent stopIntent = new Intent(getStopServiceAction());
        stopIntent.setPackage(getPackageName());
        PendingIntent stopService = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getBroadcast(this, 1002, stopIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getBroadcast(this, 1002, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, // 图标资源ID
                "停止服务", stopService).build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle("图色服务");
        builder.setContentText("正在监控界面中");
        // 通知小图标
        builder.setSmallIcon(R.drawable.ic_notification_capture);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory("service");
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(true);
        builder.addAction(action);
        return builder.build();
    }

    private String getStopServiceAction() {
        return getPackageName() + ACTION_SUFFIX;
    }

    /**
     * Entry point for the static refreshScreenImage.
     */
    private void requestScreenImageRefresh() {
        getScreenImage(true);
    }

    /**
     * Compares against the stored Configuration.orientation. While orientation is −1 (no display
     * built yet), any configuration change counts as new. The work is posted to the capture thread
     * instead of running here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("debug", "屏幕相关变化" + newConfig.orientation + ":" + orientation);
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != this.orientation) {
            this.orientation = newConfig.orientation;
            if (backgroundHandler != null) {
                backgroundHandler.post(new MediaProjectionRunnable(this, 1));
            }
        }
    }

    /**
     * Used only as a started service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The order matters: the receiver and channel are set up before the service enters the
     * foreground with the notification. The handler thread starts last, and backgroundHandler
     * stays null until then.
     */
    @Override
    public void onCreate() {
        Log.d("debug", "启动mediaProjection服务");
        mediaProjectionService = this;
        super.onCreate();
        registerStopServiceReceiver();
        createNotificationChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundCompat.startForeground(this, getNotification());
        } else {
            startForeground(NOTIFICATION_ID, getNotification());
        }
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * The whole teardown runs inside one try, so super.onDestroy is still called when a step
     * throws. The receiver is removed first so that no stop broadcast arrives midway. Capture
     * resources are released before the projection token is stopped.
     */
    @Override
    public void onDestroy() {
        try {
            Log.d("debug", "截图关闭");
            mediaProjectionService = null;

            if (stopServiceReceiver != null) {
                try {
                    unregisterReceiver(stopServiceReceiver);
                } catch (Exception e) {
                    Log.e("MediaProjectionService", "取消注册BroadcastReceiver失败：" + e.getMessage());
                }
                stopServiceReceiver = null;
            }
            release();
            stopProjectionToken();
            stopService(new Intent(this, HttpServerService.class));

            if (handlerThread != null) {
                handlerThread.quitSafely();
                handlerThread = null;
            }
            backgroundHandler = null;
            // Drops the cached JPEG so a later getScreenImage cannot return a frame from this
            // session.
            imageStr = new AtomicReference<>(null);
        } catch (Exception e) {
            ErrorFormatter.logError(e, new StringBuilder("错误："), "error");
        }
        super.onDestroy();
    }

    /**
     * Expects the "resultCode" and "dataIntent" extras from the screen-capture permission result.
     * Every branch returns START_NOT_STICKY. A null intent or bad data stops the service only when
     * no earlier token is still held.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log.d("debug", "mediaProjection服务出现Intent为null");
            stopIfProjectionMissing();
            return START_NOT_STICKY;
        }

        int resultCode = intent.getIntExtra("resultCode", 0);
        Intent dataIntent = intent.getParcelableExtra("dataIntent");

        if (resultCode == Activity.RESULT_OK && dataIntent != null) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE);
            MyApplication myApplication = (MyApplication) getApplication();
            try {
                // Any failure here, including a null projection, leaves the previously stored
                // token and resources untouched.
                MediaProjection projection = projectionManager.getMediaProjection(resultCode, dataIntent);
                if (projection == null) {
                    Log.d("debug", "getMediaProjection 返回空");
                    stopIfProjectionMissing();
                    return START_NOT_STICKY;
                }
                // 重新获取时先清掉旧资源。
                release();
                // The new token replaces the old one only after the old display and recorder have
                // been released.
                myApplication.setMediaProjection(projection);
            } catch (Exception e) {
                Log.e("debug", "图色授权失败：" + e.getMessage(), e);
                stopIfProjectionMissing();
                return START_NOT_STICKY;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundCompat.startForeground(this, getNotification());
            } else {
                startForeground(NOTIFICATION_ID, getNotification());
            }
            // The argument 0 here differs from the 1 posted on orientation change; the runnable
            // runs on the executor, not on the handler thread.
            BackgroundExecutor.execute(new MediaProjectionRunnable(this, 0));
            // The node viewer serves this capture; both stop together when the last screen closes
            // (MyApplication.taskRunnable) or when this service is stopped (onDestroy).
            androidx.core.content.ContextCompat.startForegroundService(this, new Intent(this, HttpServerService.class));
        } else {
            Log.d("debug", "图色授权数据无效：" + resultCode);
            stopIfProjectionMissing();
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * The receiver checks the action again even though the filter already limits it to this one
     * action.
     */
    private void registerStopServiceReceiver() {
        stopServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String expectedAction = getStopServiceAction();
                String receivedAction = intent.getAction();
                Log.d("MediaProjectionService",
                        "收到广播，期望Action: " + expectedAction + ", 实际Action: " + receivedAction);
                if (expectedAction.equals(receivedAction)) {
                    Log.d("MediaProjectionService", "收到停止服务的广播，准备停止服务");
                    stopSelf();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(getStopServiceAction());
        // RECEIVER_NOT_EXPORTED is only available from Android 13 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below Android 13 only senders that hold the app's signature permission get through.
            registerReceiver(stopServiceReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        Log.d("MediaProjectionService", "BroadcastReceiver已注册，Action: " + getStopServiceAction());
    }

    /**
     * Tears down the recorder first and then the display and reader, all under one lock hold, so
     * no capture call can run in between. The projection token is left alone.
     */
    private void release() {
        Log.d("debug", "release MediaProjectionService");
        virtualDisplayLock.lock();
        try {
            // Also covers a recorder that exists while the flag is already false.
            if (recording || mediaRecorder != null) {
                try {
                    releaseRecordResources();
                } catch (Exception e) {
                    Log.e("MediaProjectionService", "服务销毁时停止录屏失败：" + e.getMessage());
                }
            }
            releaseCaptureDisplay();
        } finally {
            virtualDisplayLock.unlock();
        }
    }

    /**
     * Callers hold virtualDisplayLock. Resetting orientation makes the next display creation read
     * it again.
     */
    private void releaseCaptureDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            // The listener is cleared before close so no callback reaches a closed reader.
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
        orientation = -1;
    }

    /**
     * Callers hold the lock. Failures in reset, release and rebinding are caught so the later
     * steps still run, and it always ends with recording false and no output path.
     */
    private void releaseRecordResources() {
        // 录屏结束后把 VirtualDisplay 绑回 ImageReader，避免停止录屏后截图链失效。
        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();
            } catch (Exception ignored) {
            }
            try {
                mediaRecorder.release();
            } catch (Exception e) {
                ErrorFormatter.logError(e, new StringBuilder("释放 MediaRecorder 失败："), "MediaProjectionService");
            }
            mediaRecorder = null;
        }
        if (virtualDisplay != null && imageReader != null) {
            try {
                virtualDisplay.setSurface(imageReader.getSurface());
            } catch (Exception e) {
                ErrorFormatter.logError(e, new StringBuilder("恢复 ImageReader Surface 失败："), "MediaProjectionService");
            }
        }
        recordOutputPath = null;
        recording = false;
    }

    /**
     * Stops the service only when no token is held, so a failed re-grant leaves a capture that is
     * already working running.
     */
    private void stopIfProjectionMissing() {
        MediaProjection mediaProjection = ((MyApplication) getApplication()).getMediaProjection();
        if (mediaProjection == null) {
            stopSelf();
        }
    }

    /**
     * Errors are only logged, so onDestroy goes on to stop HttpServerService and the thread.
     */
    private void stopProjectionToken() {
        try {
            MediaProjection mediaProjection = ((MyApplication) getApplication()).getMediaProjection();
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
        } catch (RuntimeException e) {
            Log.e("MediaProjectionService", "停止图色授权失败：" + e.getMessage());
        }
    }

    private void resetImageReader() {

    }

    /**
     * Builds the display and reader once and reuses them afterwards. Once they exist, the only
     * change made on rotation is a resize of the display with a new reader of the new size.
     * Returns quietly if no projection is held.
     */
    public void _getScreenImage(boolean isRotation) {
        Log.d("debug", "updateVirtualDisplaySize:" + isRotation);
        // 每次尝试创建虚拟现实屏幕、ImageReader
        MediaProjection mediaProjection = ((MyApplication) getApplication()).getMediaProjection();
        // Checked before locking, so callers without a token return at once.
        if (mediaProjection == null) {
            Log.w("MediaProjectionService", "MediaProjection 已失效，无法创建 VirtualDisplay");
            return;
        }
        virtualDisplayLock.lock();
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getRealMetrics(displayMetrics);
            // The reader and display use the aligned size, so on a 1080-pixel-wide screen they are
            // 1072 wide.
            int width = align16(displayMetrics.widthPixels);
            int height = align16(displayMetrics.heightPixels);

            // A complete pair is reused. Without isRotation nothing changes, so repeated
            // getScreenImage calls are cheap.
            if (virtualDisplay != null && imageReader != null) {
                if (isRotation) {
                    // The recorder's video size was fixed in startScreenRecord, so the display
                    // keeps its size until recording stops.
                    if (recording) {
                        Log.w("MediaProjectionService", "录屏中忽略 VirtualDisplay resize");
                        return;
                    }
                    ImageReader oldReader = imageReader;
                    // The new reader is created and attached before the old one is closed, so the
                    // display never draws into a closed surface.
                    imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 4);
                    virtualDisplay.resize(width, height, displayMetrics.densityDpi);
                    virtualDisplay.setSurface(imageReader.getSurface());
                    oldReader.close();
                    Log.d("debug", "VirtualDisplay resize: " + width + "x" + height);
                }
                return;
            }

            // Clears any half-built state, such as a display without a reader, before building
            // both again.
            releaseCaptureDisplay();
            // Up to four images can be acquired from the reader at once.
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 4);
            Log.d("debug", "虚拟线程:" + width + ":" + height);

            // Each override only calls super; the callbacks are delivered on backgroundHandler.
            VirtualDisplay.Callback c = new VirtualDisplay.Callback() {
                @Override
                public void onPaused() {
                    super.onPaused();
                }

                @Override
                public void onResumed() {
                    super.onResumed();
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                }
            };
            try {
                // Read only on first creation and kept until releaseCaptureDisplay sets it back to
                // -1. It holds Configuration.orientation, which onConfigurationChanged compares.
                if (orientation == -1) {
                    orientation = getResources().getConfiguration().orientation;
                }
                Log.d("debug", "初始化virtualDisplay:" + orientation);
                virtualDisplay = mediaProjection.createVirtualDisplay(
                        "ScreenCapture",
                        width,
                        height,
                        displayMetrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(),
                        c,
                        backgroundHandler);
            } catch (SecurityException e) {
                // 创建失败时主动释放 ImageReader
                Log.e("MediaProjectionService", "createVirtualDisplay 失败（可能因切到设置页导致 MediaProjection 失效）: " + e.getMessage());
                // The reader created above is closed so that a later call starts from a clean
                // state.
                if (imageReader != null) {
                    imageReader.close();
                    imageReader = null;
                }
                return;
            }
            resetImageReader();
        } finally {
            virtualDisplayLock.unlock();
        }
    }

    /**
     * Returns false without side effects if recording is already on, the path is blank, no token
     * is held or the parent directory cannot be made. On success the display draws into the
     * recorder until stopScreenRecord.
     */
    public boolean startScreenRecord(String outputPath, int bitRate, int frameRate, boolean withAudio) {
        if (recording) {
            Log.w("MediaProjectionService", "已在录屏中");
            return false;
        }
        if (outputPath == null || outputPath.trim().isEmpty()) {
            Log.e("MediaProjectionService", "录屏输出路径为空");
            return false;
        }
        MediaProjection mediaProjection = ((MyApplication) getApplication()).getMediaProjection();
        if (mediaProjection == null) {
            Log.w("MediaProjectionService", "MediaProjection 未授权，无法录屏");
            return false;
        }
        File parent = new File(outputPath).getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e("MediaProjectionService", "无法创建录屏目录：" + parent.getAbsolutePath());
            return false;
        }
        // For example, bitRate 0 and frameRate −1 become 6,000,000 bps and 30 fps.
        if (bitRate <= 0) bitRate = DEFAULT_BIT_RATE;
        if (frameRate <= 0) frameRate = DEFAULT_FRAME_RATE;

        // Builds the display if needed. It takes and releases the lock itself before this method
        // locks again.
        _getScreenImage(false);
        virtualDisplayLock.lock();
        try {
            if (imageReader == null || virtualDisplay == null) {
                Log.e("MediaProjectionService", "ImageReader/VirtualDisplay 未就绪，无法录屏");
                return false;
            }
            // The reader size is already aligned, so this normally leaves it unchanged; the
            // metrics fallback is used only for a non-positive size.
            int width = align16(imageReader.getWidth());
            int height = align16(imageReader.getHeight());
            if (width <= 0 || height <= 0) {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealMetrics(metrics);
                width = align16(metrics.widthPixels);
                height = align16(metrics.heightPixels);
            }
            MediaRecorder recorder = createMediaRecorder();
            try {
                if (withAudio) {
                    // MediaRecorder needs its sources set before the output format, the format
                    // before the encoders and size, and prepare before getSurface.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                }
                recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setOutputFile(outputPath);
                recorder.setVideoSize(width, height);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setVideoEncodingBitRate(bitRate);
                recorder.setVideoFrameRate(frameRate);
                if (withAudio) {
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setAudioEncodingBitRate(128000);
                    recorder.setAudioSamplingRate(44100);
                }
                recorder.prepare();
                // The surface is swapped before start so that the first encoded frames come from
                // the display; from here on the reader receives nothing.
                virtualDisplay.setSurface(recorder.getSurface());
                recorder.start();

                mediaRecorder = recorder;
                recordOutputPath = outputPath;
                recording = true;
                Log.d("MediaProjectionService", "开始录屏（MediaRecorder Surface，无图片处理）：" + outputPath + " "
                        + width + "x" + height);
                return true;
            } catch (Exception e) {
                Log.e("MediaProjectionService", "启动录屏失败：" + e.getMessage(), e);
                try {
                    recorder.reset();
                    recorder.release();
                } catch (Exception ignored) {
                }
                try {
                    if (virtualDisplay != null && imageReader != null) {
                        virtualDisplay.setSurface(imageReader.getSurface());
                    }
                } catch (Exception ignored) {
                }
                releaseRecordResources();
                return false;
            }
        } finally {
            virtualDisplayLock.unlock();
        }
    }

    /**
     * @return 停止录屏并返回输出文件路径，未在录屏则返回 null
     */
    public String stopScreenRecord() {
        // Checked without the lock, so two concurrent callers can both get past this check; the
        // second then finds a null recorder and path.
        if (!recording) {
            Log.w("MediaProjectionService", "当前未在录屏");
            return null;
        }
        virtualDisplayLock.lock();
        try {
            String path = recordOutputPath;
            try {
                if (mediaRecorder != null) {
                    // MediaRecorder.stop throws a RuntimeException when no valid data was
                    // recorded, and the partial file is deleted as unusable.
                    mediaRecorder.stop();
                }
            } catch (RuntimeException e) {
                Log.e("MediaProjectionService", "MediaRecorder stop 异常（可能录制过短）：" + e.getMessage(), e);
                if (path != null) {
                    //noinspection ResultOfMethodCallIgnored
                    new File(path).delete();
                }
                path = null;
            } finally {
                // Runs on both outcomes, so the display always returns to the reader.
                releaseRecordResources();
            }

            if (path != null) {
                File file = new File(path);
                // Files under 1024 bytes are treated as failed; a 600-byte file is deleted and
                // null is returned.
                if (!file.exists() || file.length() < 1024) {
                    Log.w("MediaProjectionService", "录屏文件无效 size=" + (file.exists() ? file.length() : -1));
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    path = null;
                }
            }
            Log.d("MediaProjectionService", "停止录屏：" + path);
            return path;
        } finally {
            virtualDisplayLock.unlock();
        }
    }

    /**
     * Read without the lock; null whenever recording is off.
     */
    public String getScreenRecordOutputPath() {
        return recordOutputPath;
    }

    public boolean isScreenRecording() {
        return recording;
    }

    /**
     * Stops the service when the app's task is removed, which leads to the full cleanup in
     * onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("debug", "应用退出，停止图色服务");
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
