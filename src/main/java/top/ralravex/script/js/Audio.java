/*
 * Wraps one MediaPlayer and one MediaRecorder for script use. load trims and resolves a path or
 * URL, sets the data source, prepares synchronously and routes output; play, pause, stop, seekTo
 * and the getters then act on the held player, returning false or -1 when nothing is loaded. The
 * playToSpeaker flag picks alarm or media attributes, stream and output device, and boostVolume
 * and restoreVolume share the saved-volume fields and the focus request. Recording runs on its own
 * through the synchronized startRecord and stopRecord, which own mediaRecorder and recordingPath
 * and hand back the finished file's path.
 */
package top.ralravex.script.js;

import Messages.ErrorFormatter;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import top.ralravex.script.func.ScriptUtils;

import java.io.File;
import java.io.IOException;

public class Audio {
    private final Context context;
    private MediaPlayer mediaPlayer;
    private String currentSource;
    /**
     * Read by load, boostVolume and the speakerphone helpers; changing it does not alter a player
     * that is already prepared, only the next load.
     */
    private boolean playToSpeaker = false;
    private AudioFocusRequest audioFocusRequest;
    /**
     * -1 means no level is saved; restoreVolume puts it back to -1 after restoring.
     */
    private int savedStreamVolume = -1;
    /**
     * Remembers which stream was boosted, so restoreVolume targets it even if playToSpeaker
     * changed in between.
     */
    private int boostedStream = AudioManager.STREAM_MUSIC;
    private boolean volumeBoosted = false;
    private MediaRecorder mediaRecorder;
    private String recordingPath;

    public Audio(Context context) {
        this.context = context;
    }

    /**
     * Registered as the focus listener in requestPlayFocus; it ignores every focus change, so
     * losing focus does not pause or duck playback here.
     */
    static void handleFocusChange(int focusChange) {
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, so it goes on to call the
     * completion listener, which in playAndRelease releases the player.
     */
    static boolean handlePlaybackError(MediaPlayer player, int what, int extra) {
        Log.e("Audio", "播放错误 what=" + what + ", extra=" + extra);
        return false;
    }

    /**
     * 将音量设为 volumePercent（0~100）%，保存当前音量以便 restoreVolume() 还原。
     */
    public void boostVolume(double volumePercent) {
        // Math.round rounds half up, so 49.5 becomes 50 before the int overload clamps and applies
        // it.
        boostVolume((int) Math.round(volumePercent));
    }

    /**
     * 将音量设为 volumePercent（0~100）%，保存当前音量以便 restoreVolume() 还原。
     */
    public void boostVolume(int volumePercent) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        int stream = playStream();
        int max = am.getStreamMaxVolume(stream);
        if (max <= 0) return;
        // Only the first boost of a stream saves its level, and a boost of the other stream first
        // restores the one boosted before, so repeated boosts still restore the volume from before
        // any boost.
        if (volumeBoosted && boostedStream != stream) restoreVolume();
        if (!volumeBoosted) {
            boostedStream = stream;
            savedStreamVolume = am.getStreamVolume(stream);
            volumeBoosted = true;
        }
        // Input is clamped to 0..100 first, e.g. -10 becomes 0 and 150 becomes 100; with max 15,
        // 60% gives round(9.0) = 9 and 33% gives round(4.95) = 5.
        int p = Math.max(0, Math.min(100, volumePercent));
        int target = Math.round(max * (float) p / 100f);
        try {
            am.setStreamVolume(stream, target, 0);
            Log.d("Audio", "boostVolume stream=" + stream + " " + savedStreamVolume + " -> " + target + " (" + p + "%)");
        } catch (Exception e) {
            Log.e("Audio", "boostVolume 失败：" + e.getMessage(), e);
        }
        // Each boost builds a new transient focus request and overwrites audioFocusRequest;
        // restoreVolume abandons the latest one.
        requestPlayFocus(am);
    }

    /**
     * Uses the stored request when there is one; otherwise falls back to the legacy abandon call
     * with a null listener. Errors are swallowed.
     */
    private void abandonPlayFocus(AudioManager am) {
        if (am == null) return;
        try {
            if (audioFocusRequest != null) {
                am.abandonAudioFocusRequest(audioFocusRequest);
                audioFocusRequest = null;
            } else {
                am.abandonAudioFocus(null);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Alarm usage in speaker mode matches STREAM_ALARM in playStream, so the player and
     * boostVolume act on the same stream.
     */
    private AudioAttributes buildPlayAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(playToSpeaker
                        ? AudioAttributes.USAGE_ALARM
                        : AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    private void clearSpeakerphone() {
        // Only speaker mode turns the speakerphone on in routeToDefaultOutput, so only that mode
        // needs it turned off.
        if (!playToSpeaker) return;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            am.setSpeakerphoneOn(false);
        } catch (Exception ignored) {}
    }

    private float clamp01(float value) {
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

    private MediaRecorder createRecorder() {
        // API 31 and up use the constructor that takes a Context; older versions use the
        // no-argument one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new MediaRecorder(context);
        }
        return new MediaRecorder();
    }

    /**
     * Expects a non-null url; callers check for null or blank first.
     */
    private String normalizeSource(String url) {
        String source = url.trim();
        // URLs with these schemes pass through untouched, so they never reach the File handling
        // below.
        if (source.startsWith("http://") || source.startsWith("https://")
                || source.startsWith("file://") || source.startsWith("content://")) {
            return source;
        }
        if (source.startsWith("project://")) {
            source = source.substring("project://".length());
        }
        File file = new File(source);
        if (file.isAbsolute()) {
            return file.getAbsolutePath();
        }
        String storageDir = ScriptUtils.getStorageDir();
        // Without a storage dir, a relative path is returned as-is and setDataSource later treats
        // it as a file or Uri.
        if (storageDir == null || storageDir.isEmpty()) {
            return source;
        }
        return new File(storageDir, source).getAbsolutePath();
    }

    private String resolveRecordPath(String filePath) {
        if (filePath != null && !filePath.trim().isEmpty()) {
            return normalizeSource(filePath);
        }
        // A blank path records into the app cache as record_<millis>.m4a, the extension matching
        // the MPEG_4/AAC settings in startRecord.
        File dir = context.getCacheDir();
        return new File(dir, "record_" + java.lang.System.currentTimeMillis() + ".m4a").getAbsolutePath();
    }

    private int playStream() {
        return playToSpeaker ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;
    }

    /**
     * A failing reset is swallowed so release still runs and the field is cleared, leaving
     * isLoaded false.
     */
    private void releasePlayer() {
        if (mediaPlayer == null) return;
        try {
            mediaPlayer.reset();
        } catch (Exception ignored) {}
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.release();
            } catch (Exception ignored) {}
            mediaRecorder = null;
        }
        // Clearing the path here means getRecordingPath returns null after any stop or failed
        // start.
        recordingPath = null;
    }

    /**
     * The request result is not checked; playback and volume changes go ahead whether focus is
     * granted or not.
     */
    private void requestPlayFocus(AudioManager am) {
        if (am == null) return;
        try {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(buildPlayAttributes())
                    .setOnAudioFocusChangeListener(Audio::handleFocusChange)
                    .build();
            am.requestAudioFocus(audioFocusRequest);
        } catch (Exception e) {
            ErrorFormatter.logError(e, new StringBuilder("requestAudioFocus 失败："), "Audio");
        }
    }

    /**
     * Called by load after prepare; a null player or missing AudioManager leaves the system
     * default routing.
     */
    private void routeToDefaultOutput(MediaPlayer player) {
        if (player == null) return;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            // Speaker mode forces MODE_NORMAL and turns the speakerphone on; other modes turn it
            // off so a previous speaker setting does not stick.
            if (playToSpeaker) {
                am.setMode(AudioManager.MODE_NORMAL);
                am.setSpeakerphoneOn(true);
            } else {
                am.setSpeakerphoneOn(false);
            }
        } catch (Exception e) {
            ErrorFormatter.logError(e, new StringBuilder("路由扬声器失败："), "Audio");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            AudioDeviceInfo builtinSpeaker = null;
            AudioDeviceInfo bluetooth = null;
            AudioDeviceInfo wired = null;
            // The first wired and first Bluetooth device found are kept, while builtinSpeaker ends
            // up as the last built-in speaker listed.
            for (AudioDeviceInfo d : devices) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    if (wired == null) wired = d;
                } else if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    if (bluetooth == null) bluetooth = d;
                } else if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    builtinSpeaker = d;
                }
            }
            // 非扬声器模式下优先有线耳机，其次蓝牙，最后内置扬声器
            AudioDeviceInfo target = null;
            if (!playToSpeaker) target = wired != null ? wired : (bluetooth != null ? bluetooth : builtinSpeaker);
            else target = builtinSpeaker;
            if (target != null) {
                try {
                    player.setPreferredDevice(target);
                } catch (Exception ignored) {}
            }
        }
    }

    private void setDataSource(MediaPlayer player, String source) throws IOException {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            player.setDataSource(source);
            return;
        }
        if (source.startsWith("file://") || source.startsWith("content://")) {
            player.setDataSource(context, Uri.parse(source));
            return;
        }
        File file = new File(source);
        if (file.exists()) {
            player.setDataSource(file.getAbsolutePath());
            return;
        }
        // Reached for a path that does not exist on disk, e.g. a relative path left unresolved;
        // setDataSource then throws and load reports failure.
        player.setDataSource(context, Uri.parse(source));
    }

    public boolean canPlayInBackground() {
        // Background playback is judged only by whether the foreground-service permission is
        // granted.
        return hasForegroundServicePermission();
    }

    public synchronized boolean startRecord(String filePath) {
        // Only one recording at a time; a second start returns false without touching the running
        // one.
        if (isRecording()) {
            Log.w("Audio", "已在录音中");
            return false;
        }
        String target = resolveRecordPath(filePath);
        File targetFile = new File(target);
        File parent = targetFile.getParentFile();
        // Missing parent directories are created; if that fails, nothing is started.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e("Audio", "无法创建录音目录: " + parent);
            return false;
        }
        MediaRecorder recorder = null;
        try {
            recorder = createRecorder();
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // parameters, output file, prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC at 128 kbps and 44.1 kHz.
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(target);
            recorder.prepare();
            recorder.start();
            // Fields are set only after start succeeds, so isRecording stays false on any failure.
            mediaRecorder = recorder;
            recordingPath = target;
            return true;
        } catch (Exception e) {
            Log.e("Audio", "开始录音失败：" + e.getMessage(), e);
            if (recorder != null) {
                try {
                    recorder.release();
                } catch (Exception ignored) {}
            }
            // The local recorder is released above because it was never stored; releaseRecorder
            // then clears recordingPath.
            releaseRecorder();
            return false;
        }
    }

    public synchronized boolean startRecord() {
        return startRecord(null);
    }

    public synchronized String stopRecord() {
        // Returns an empty string, not null, when nothing is recording.
        if (mediaRecorder == null) return "";
        String path = recordingPath != null ? recordingPath : "";
        try {
            // stop throws if no valid audio was captured, e.g. when called right after start; the
            // path is then reported as "" since the file is not usable.
            mediaRecorder.stop();
        } catch (Exception e) {
            Log.e("Audio", "停止录音失败：" + e.getMessage(), e);
            path = "";
        } finally {
            // The recorder is released and both fields cleared whether stop succeeded or not.
            releaseRecorder();
        }
        return path;
    }

    public synchronized boolean isRecording() {
        return mediaRecorder != null;
    }

    public String getRecordingPath() {
        return recordingPath;
    }

    /**
     * A blank path fails before touching the current player; any other call releases the current
     * player first, so a failed load leaves nothing loaded.
     */
    public boolean load(String storagePath) {
        if (storagePath == null || storagePath.trim().isEmpty()) {
            Log.e("Audio", "音频地址不能为空");
            return false;
        }
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        // Attributes and wake mode are set before prepare; the attributes follow playToSpeaker at
        // this moment.
        player.setAudioAttributes(buildPlayAttributes());
        player.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnErrorListener(Audio::handlePlaybackError);
        try {
            String source = normalizeSource(storagePath);
            setDataSource(player, source);
            // Synchronous prepare; for network sources it blocks the calling thread until enough
            // data is buffered.
            player.prepare();
            routeToDefaultOutput(player);
            // Resets per-player volume to full, independent of the stream volume set by
            // boostVolume.
            player.setVolume(1f, 1f);
            mediaPlayer = player;
            currentSource = source;
            return true;
        } catch (Exception e) {
            Log.e("Audio", "载入音频失败：" + e.getMessage(), e);
            player.release();
            mediaPlayer = null;
            currentSource = null;
            return false;
        }
    }

    /**
     * On API 28 and up this is true only for a wired, USB or Bluetooth output; the built-in
     * speaker does not count. Older versions return true without checking.
     */
    public boolean hasAudioOutput() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo d : devices) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public boolean hasForegroundServicePermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isLoaded() {
        return mediaPlayer != null;
    }

    public boolean play() {
        if (mediaPlayer == null) return false;
        try {
            mediaPlayer.start();
            return true;
        } catch (IllegalStateException e) {
            Log.e("Audio", "播放失败：" + e.getMessage(), e);
            return false;
        }
    }

    public boolean play(String storagePath) {
        if (!load(storagePath)) return false;
        return play();
    }

    public boolean pause() {
        // False both when nothing is loaded and when it is already paused or stopped.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            return true;
        }
        return false;
    }

    public boolean playAndRelease(String storagePath) {
        if (!load(storagePath)) return false;
        // When playback ends the player is released and the source cleared, so isLoaded becomes
        // false; an unhandled playback error reaches this too.
        mediaPlayer.setOnCompletionListener(mp -> {
            releasePlayer();
            currentSource = null;
        });
        return play();
    }

    public void release() {
        releasePlayer();
        currentSource = null;
        // Turns the speakerphone back off if speaker mode had turned it on; the playToSpeaker flag
        // itself is kept.
        clearSpeakerphone();
    }

    /**
     * 还原 boostVolume 之前的音量（若从未 boost 则不改音量）。
     */
    public void restoreVolume() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Focus is abandoned on every call, even when no boost is pending.
        abandonPlayFocus(am);
        if (!volumeBoosted) return;
        if (am != null && savedStreamVolume >= 0) {
            try {
                int max = am.getStreamMaxVolume(boostedStream);
                // The saved level is clamped to the stream's current maximum, e.g. a saved 12 with
                // max 10 restores 10.
                int restore = Math.max(0, Math.min(max, savedStreamVolume));
                am.setStreamVolume(boostedStream, restore, 0);
                Log.d("Audio", "restoreVolume stream=" + boostedStream + " -> " + restore);
            } catch (Exception e) {
                Log.e("Audio", "restoreVolume 失败：" + e.getMessage(), e);
            }
        }
        // Cleared even when the AudioManager is missing, so a later boost saves a fresh level.
        volumeBoosted = false;
        savedStreamVolume = -1;
    }

    public int getCurrentPosition() {
        // -1 signals no player; otherwise milliseconds from MediaPlayer.
        return mediaPlayer == null ? -1 : mediaPlayer.getCurrentPosition();
    }

    public boolean seekTo(int position) {
        if (mediaPlayer == null) return false;
        // Negative positions are clamped to 0.
        mediaPlayer.seekTo(Math.max(position, 0));
        return true;
    }

    public int getDuration() {
        // -1 when nothing is loaded; MediaPlayer itself also returns -1 for streams with no known
        // duration.
        return mediaPlayer == null ? -1 : mediaPlayer.getDuration();
    }

    public boolean setLooping(boolean looping) {
        if (mediaPlayer == null) return false;
        mediaPlayer.setLooping(looping);
        return true;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void setPlayToSpeaker(boolean playToSpeaker) {
        // Takes effect on the next load and the next boost; the current player keeps its
        // attributes and routing.
        this.playToSpeaker = playToSpeaker;
        Log.d("Audio", "setPlayToSpeaker: " + playToSpeaker);
    }

    public boolean setVolume(float left, float right) {
        if (mediaPlayer == null) return false;
        // Each channel is clamped to 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        float l = clamp01(left);
        float r = clamp01(right);
        mediaPlayer.setVolume(l, r);
        return true;
    }

    public boolean stop() {
        if (mediaPlayer == null) return false;
        try {
            mediaPlayer.stop();
            // A stopped MediaPlayer must be prepared again before it can start, so prepare and
            // seek to 0 leave it ready for play from the beginning.
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
        } catch (Exception e) {
            Log.e("Audio", "停止播放失败：" + e.getMessage(), e);
            return false;
        } finally {
            // Runs even when stopping fails, so the speakerphone never stays on after a stop.
            clearSpeakerphone();
        }
        return true;
    }

    public String getCurrentSource() {
        return currentSource;
    }
}
