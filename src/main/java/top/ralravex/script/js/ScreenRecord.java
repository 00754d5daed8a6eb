/*
 * Drives MP4 screen recording for scripts through the running MediaProjectionService, which is
 * read from its static field on every call so a service started or stopped later is seen. start
 * refuses when the service is absent, when it is already recording, or when the microphone is
 * requested without RECORD_AUDIO. Otherwise it resolves the output path and passes it with the
 * dimensions to the service. lastOutputPath keeps the most recent known path, so getOutputPath
 * still answers after recording ends.
 */
package top.ralravex.script.js;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.service.MediaProjectionService;

/**
 * MediaProjection 录屏（MP4）。
 */
public class ScreenRecord {

    private final Context context;
    /**
     * Set only by a successful start or by a stop that returns a path; null until then.
     */
    private String lastOutputPath;

    public ScreenRecord(Context context) {
        this.context = context;
    }

    /**
     * 是否已授予 RECORD_AUDIO（录制麦克风音频时必需）。
     */
    public boolean hasRecordAudioPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 使用当前 MediaProjection，开始录制屏幕到默认缓存路径
     */
    public boolean start() {
        return start(defaultOutputPath(), 0, 0, false);
    }

    /**
     * 使用当前 MediaProjection，开始录制屏幕并保存为 MP4
     */
    public boolean start(String outputPath) {
        return start(outputPath, 0, 0, false);
    }

    /**
     * @param width 录制宽度
     */
    public boolean start(String outputPath, int width) {
        return start(outputPath, width, 0, false);
    }

    /**
     * @param width   录制宽度
     * @param height  录制高度
     */
    public boolean start(String outputPath, int width, int height) {
        return start(outputPath, width, height, false);
    }

    /**
     * @param enableMicrophone 是否同时录制麦克风（需授予 RECORD_AUDIO；无权限时返回 false）
     */
    public boolean start(String outputPath, int width, int height, boolean enableMicrophone) {
        MediaProjectionService service = MediaProjectionService.mediaProjectionService;
        if (service == null) {
            Log.e("ScreenRecord", "图色/录屏服务未启动，请先开启 MediaProjection 权限");
            return false;
        }
        if (service.isScreenRecording()) {
            Log.w("ScreenRecord", "已在录屏中");
            return false;
        }
        if (enableMicrophone && !hasRecordAudioPermission()) {
            Log.e("ScreenRecord", "录制麦克风需要 RECORD_AUDIO 权限");
            return false;
        }
        // Resolved before the call so the path remembered on success is the absolute one handed to
        // the service.
        String path = normalizeOutputPath(outputPath);
        boolean ok = service.startScreenRecord(path, width, height, enableMicrophone);
        if (ok) lastOutputPath = path;
        return ok;
    }

    /**
     * 停止录屏并返回输出路径；失败返回 null。
     */
    public String stop() {
        MediaProjectionService service = MediaProjectionService.mediaProjectionService;
        if (service == null) {
            Log.e("ScreenRecord", "图色/录屏服务未启动");
            return null;
        }
        String path = service.stopScreenRecord();
        // A null from the service leaves the previous path in place.
        if (path != null) lastOutputPath = path;
        return path;
    }

    public boolean isRecording() {
        MediaProjectionService service = MediaProjectionService.mediaProjectionService;
        return service != null && service.isScreenRecording();
    }

    /**
     * 当前录屏 MP4 路径（录制中或已 stop 后）。
     */
    public String getOutputPath() {
        // While recording, the service's live path wins; otherwise, or when it reports null, the
        // remembered path is returned.
        MediaProjectionService service = MediaProjectionService.mediaProjectionService;
        if (service != null && service.isScreenRecording()) {
            String p = service.getScreenRecordOutputPath();
            if (p != null) return p;
        }
        return lastOutputPath;
    }

    private String defaultOutputPath() {
        // The millisecond timestamp gives each default recording its own name in the script cache
        // directory.
        return ScriptUtils.getCacheDir() + File.separator + "screen_" + java.lang.System.currentTimeMillis() + ".mp4";
    }

    private String normalizeOutputPath(String outputPath) {
        if (outputPath == null || outputPath.trim().isEmpty()) {
            return defaultOutputPath();
        }
        String path = outputPath.trim();
        if (path.startsWith("project://")) {
            String relative = path.substring("project://".length());
            return new File(ScriptUtils.getStorageDir(), relative).getAbsolutePath();
        }
        File file = new File(path);
        if (file.isAbsolute()) {
            return file.getAbsolutePath();
        }
        String projectDir = ScriptUtils.getStorageDir();
        if (projectDir != null && !projectDir.isEmpty()) {
            return new File(projectDir, path).getAbsolutePath();
        }
        return new File(ScriptUtils.getCacheDir(), path).getAbsolutePath();
    }
}
