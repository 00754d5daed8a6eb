/*
 * Gives scripts device utilities backed by the Android Context passed at construction: audio
 * volume and ringer mode, vibration, clipboard, toasts, locale, memory logging, shell commands and
 * sleeps that hold a partial wake lock. Stream names from scripts go through resolveStream to an
 * AudioManager stream, and script arrays go through toLongArray into a waveform before
 * vibrateInternal plays it. Several methods read static state on SelectToSpeakService or
 * FloatService, and the wait methods poll that state at a fixed interval. The no-argument
 * constructor leaves context null, so any method that uses it needs the other constructor.
 */
package top.ralravex.script.js;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;

import top.ralravex.script.func.PermissionHelper;
import top.ralravex.script.func.ScriptDb;
import top.ralravex.script.service.FloatService;

/**
 * This class's name hides java.lang.System inside the package, which is why gc calls it fully
 * qualified.
 */
public class  System {
    protected Context context;

    public System(Context context){
        this.context = context;
    }

    public System(){
    }

    private AudioManager audioManager(){
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * From Android 12 (API S) the vibrator comes from VibratorManager, before that from
     * VIBRATOR_SERVICE; the result may be null and callers check it.
     */
    private Vibrator getVibrator(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vibratorManager != null ? vibratorManager.getDefaultVibrator() : null;
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static int resolveStream(String streamName){
        // Names are trimmed and lowercased first, so " Alarm " maps to STREAM_ALARM; null, empty
        // and unknown names all fall back to STREAM_MUSIC.
        String s = streamName == null ? "" : streamName.trim().toLowerCase(Locale.ROOT);
        switch(s){
            case "ring":
            case "ringer": return AudioManager.STREAM_RING;
            case "system": return AudioManager.STREAM_SYSTEM;
            case "alarm": return AudioManager.STREAM_ALARM;
            case "notification":
            case "notify": return AudioManager.STREAM_NOTIFICATION;
            case "voice_call":
            case "call":
            case "voice": return AudioManager.STREAM_VOICE_CALL;
            default: return AudioManager.STREAM_MUSIC;
        }
    }

    private static String readStream(java.io.InputStream inputStream) throws java.io.IOException{
        StringBuilder output = new StringBuilder();
        // Lines are joined with '\n' and no trailing newline, so output "a\nb\n" becomes "a\nb";
        // try-with-resources closes the reader and the stream.
        try(java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(inputStream))){
            String line;
            while((line = reader.readLine()) != null){
                if(output.length() > 0) output.append('\n');
                output.append(line);
            }
        }
        return output.toString();
    }

    /**
     * Accepts a long[], a Rhino NativeArray or an Object[]; entries that are not numbers stay 0,
     * so [100, "x", 300] gives {100, 0, 300}, and any other type, including null, gives null.
     */
    private static long[] toLongArray(Object pattern){
        if(pattern instanceof long[]) return (long[]) pattern;
        if(pattern instanceof NativeArray){
            NativeArray array = (NativeArray) pattern;
            int length = (int) array.getLength();
            long[] result = new long[length];
            for(int i = 0; i < length; i++){
                Object value = array.get(i, array);
                if(value instanceof Number) result[i] = ((Number) value).longValue();
            }
            return result;
        }
        if(pattern instanceof Object[]){
            Object[] array = (Object[]) pattern;
            long[] result = new long[array.length];
            for(int i = 0; i < array.length; i++){
                if(array[i] instanceof Number) result[i] = ((Number) array[i]).longValue();
            }
            return result;
        }
        return null;
    }

    private void vibrateInternal(long[] pattern, int repeat){
        Vibrator vibrator = getVibrator();
        // Devices without a vibrator return silently.
        if(vibrator == null || !vibrator.hasVibrator()) return;
        try{
            // The waveform alternates off and on durations starting with off, and repeat is the
            // index to loop from, -1 meaning play once; a bad index or a negative duration throws
            // IllegalArgumentException, which the catch turns into a warning.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
        }catch(Exception e){
            Log.w("System", "vibrate failed: " + e.getMessage());
        }
    }

    public String getAccessibilityMode(){
        String mode = new ScriptDb(context).getString("isAccessibilityQuick");
        // A missing or blank stored value reads as "fast".
        if(mode == null || mode.trim().isEmpty()) return "fast";
        return mode;
    }

   public Boolean isAccessibilityQuick(){
       return PermissionHelper.isAccessibilityQuickOn(context);
   }

   public void setAccessibilityMode(String mode){
       if (!PermissionHelper.ensureAccessibilityEnabled(context)) {
           Log.d("debug","快速模式未生效：服务未连接");
           return;
       }
        // The match is exact and case-sensitive: only "fast" gives true, so "Fast" or any other
        // value gives false.
        boolean isQuick = "fast".equals(mode);
        SelectToSpeakService.b.a(isQuick, true);
    }

   public void cancelVibrate(){
        Vibrator vibrator = getVibrator();
        if(vibrator != null) vibrator.cancel();
    }

   public void cleanUp(){
     me();
   }

    public int getMaxVolume(){
       return getMaxVolume("music");
    }

    public int getMaxVolume(String streamName){
        AudioManager audioManager = audioManager();
        // -1 marks a missing AudioManager, distinct from any real volume, which is 0 or more.
        if(audioManager == null) return -1;
        return audioManager.getStreamMaxVolume(resolveStream(streamName));
    }

    public int getVolume(){
       return getVolume("music");
    }

    public int getVolume(String streamName){
        AudioManager audioManager = audioManager();
        if(audioManager == null) return -1;
        return audioManager.getStreamVolume(resolveStream(streamName));
    }

    public boolean setVolume(int volume){
       return setVolume("music", volume);
    }

    public boolean setVolume(String streamName, int volume){
        AudioManager audioManager = audioManager();
        if(audioManager == null) return false;
        try{
            int stream = resolveStream(streamName);
            int maxVolume = audioManager.getStreamMaxVolume(stream);
            // Clamps into 0..max, e.g. with a max of 15 a request of 20 sets 15 and -3 sets 0.
            int targetVolume = Math.max(0, Math.min(maxVolume, volume));
            // Flags 0 changes the level without showing the volume UI or playing a sound.
            audioManager.setStreamVolume(stream, targetVolume, 0);
            return true;
        }catch(Exception e){
            Log.w("System", "setVolume failed: " + e.getMessage());
            return false;
        }
    }

    public int getRingerMode(){
        AudioManager audioManager = audioManager();
        return audioManager == null ? -1 : audioManager.getRingerMode();
    }

    public boolean setRingerMode(int mode){
        AudioManager audioManager = audioManager();
        if(audioManager == null) return false;
        // The valid modes run from RINGER_MODE_SILENT (0) through RINGER_MODE_VIBRATE (1) to
        // RINGER_MODE_NORMAL (2); anything outside returns false without calling AudioManager.
        if(mode < AudioManager.RINGER_MODE_SILENT || mode > AudioManager.RINGER_MODE_NORMAL) return false;
        try{
            audioManager.setRingerMode(mode);
            return true;
        }catch(Exception e){
            Log.w("System", "setRingerMode failed: " + e.getMessage());
            return false;
        }
    }

    public HashMap<String,String> getLocaleInfo(){
       // Takes the first, highest-priority locale of the configuration's locale list.
       Locale locale = context.getResources().getConfiguration().getLocales().get(0);
       String language = locale.getLanguage();
       String country = locale.getCountry();
       // The tag is BCP 47 form, e.g. "zh-CN" for language "zh" and country "CN".
       String tag = locale.toLanguageTag();
       HashMap<String, String> localeInfo = new HashMap<>();
       localeInfo.put("language", language);
       localeInfo.put("country", country);
       localeInfo.put("tag", tag);
        return localeInfo;
    }

    public void gc(){
        java.lang.System.gc();
    }

    public void me(){
           ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
           int currentPid = android.os.Process.myPid();
           int[] pids = {currentPid};
           Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pids);
           Debug.MemoryInfo memoryInfo = memoryInfos[0];
           // getTotalPrivateDirty reports kilobytes, and integer division gives whole megabytes,
           // e.g. 2500 KB logs as 2M; the value is only logged, not returned.
           long usedMem = memoryInfo.getTotalPrivateDirty();
           usedMem = usedMem / 1024;
           Log.d("debug","内存数量: " + usedMem + "M");
    }

    public void exit(){
      // Engines are closed first, then the exception unwinds the calling script out of its
      // evaluation.
      new Engines(context).closeAll();
      throw new EvaluatorException("Script exit", "System", 0, "exit", 0);
    }

   public void vibrate(long milliseconds){
        // The leading 0 starts without delay, and the on time is at least 1 ms, so 0 or a negative
        // value still gives a valid waveform.
        vibrateInternal(new long[]{0L, Math.max(1L, milliseconds)}, -1);
   }

   public void vibrate(Object pattern, int repeat){
        long[] milliseconds = toLongArray(pattern);
        // An unsupported pattern type or an empty array does nothing.
        if(milliseconds == null || milliseconds.length == 0) return;
        vibrateInternal(milliseconds, repeat);
   }

public Map<String, Object> shell(String command){
    return shell(command, false);
}

public Map<String, Object> shell(String command, boolean root){
    HashMap<String, Object> result = new HashMap<>();
    // Defaults fill all three keys so every early return has the same shape; code stays -1 for an
    // empty command, a timeout or an exception.
    result.put("code", -1);
    result.put("result", "");
    result.put("error", "");
    if(command == null || command.trim().isEmpty()){
        result.put("error", "empty command");
        return result;
    }

    Process process = null;
    try{
        // Running through "sh -c", or "su -c" when root is true, lets the command use shell syntax
        // such as pipes and quoting.
        process = root ? Runtime.getRuntime().exec(new String[]{"su", "-c", command})
                : Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
        // Output is read on background threads while the process runs. If it runs past 30 seconds
        // it is killed and reported as "timeout".
        final Process running = process;
        // Both streams are drained at the same time so the process cannot block on a full output
        // pipe while waitFor is pending.
        FutureTask<String> stdout = new FutureTask<>(() -> readStream(running.getInputStream()));
        FutureTask<String> stderr = new FutureTask<>(() -> readStream(running.getErrorStream()));
        new Thread(stdout).start();
        new Thread(stderr).start();
        boolean completed = process.waitFor(30, TimeUnit.SECONDS);
        if(!completed){
            process.destroyForcibly();
            result.put("error", "timeout");
            return result;
        }
        result.put("code", process.exitValue());
        // get blocks until each reader reaches end of stream, which follows once the process has
        // exited.
        result.put("result", stdout.get());
        result.put("error", stderr.get());
    }catch(Exception e){
        result.put("error", e.getMessage() == null ? "shell failed" : e.getMessage());
    }finally{
        // destroy after a normal exit does nothing harmful, and after an exception it ends a
        // process that may still be running.
        if(process != null) process.destroy();
    }
    return result;
}

    /**
     * 睡眠指定时间
     *
     * @param ms 毫秒
     */
   public void sleep(double ms) throws InterruptedException {
       PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
       PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralravexScript::sleep:lock");
       // The lock carries a timeout of ms + 100 so it still releases if release is never reached;
       // fractions are truncated, so 1500.7 sleeps 1500 ms under a 1600 ms lock.
       wakeLock.acquire((long)(ms + 100));  //100毫秒缓冲
       try {
           Thread.sleep((long)ms);
       } catch (InterruptedException e){
           // Rethrown as a new InterruptedException carrying only the message, so the caller still
           // sees the interruption.
           throw new InterruptedException(e.getMessage());
       } finally {
           wakeLock.release();
       }
    }

public void preciseSleep(long ms){
       PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
       PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalravexScript::PreciseSleep");
       wakeLock.acquire(ms + 100);
       try {
       // elapsedRealtime keeps counting through deep sleep, so the end time holds, and the loop
       // sleeps in chunks of at most 200 ms: 450 ms runs as 200, 200 and 50.
       long endTime = SystemClock.elapsedRealtime() + ms;
       while (true) {
           long remaining = endTime - SystemClock.elapsedRealtime();
           if (remaining <= 0) break;
           // 分段休眠
           Thread.sleep(Math.min(remaining, 200));
           Log.d("debug","休眠200");
         }
       } catch (InterruptedException e) {
         // The interrupt flag is restored and the method returns early without throwing, so
         // callers must check the flag themselves.
         Thread.currentThread().interrupt();
       } catch (Exception e) {
         Log.d("error",e.getMessage());
       } finally {
           // isHeld is checked because the wake lock's timeout may already have released it.
           if (wakeLock.isHeld()) {
              wakeLock.release();
           }
       }
    }



    /**
     * 显示Toast通知（主线程）
     *
     * @param message 消息内容
     */
    public void toast(String message) {
       // Posted to the main looper because a Toast needs a Looper thread, which lets script
       // threads call this.
       new Handler(Looper.getMainLooper()).post(new SystemRunnable(this, message, 1));
    }

    /**
     * 显示长Toast通知（主线程）
     *
     * @param message 消息内容
     */
   public void toastLong(String message) {
       new Handler(Looper.getMainLooper()).post(new SystemRunnable(this, message, 0));
    }

    /**
     * 显示长Toast（由 SystemRunnable 在主线程调用）
     */
    public static void showLongToast(System system, String message) {
        Toast.makeText(system.context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * 显示短Toast（由 SystemRunnable 在主线程调用）
     */
    public static void showToast(System system, String message) {
        Toast.makeText(system.context, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * 获取当前系统时间
     *
     * @return 格式化的时间字符串
     */
    public String time() {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe,
        // across script threads; the output includes milliseconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return formatter.format(new Date());
    }

    /**
     * 获取剪贴板文本
     *
     * @return 剪贴板内容
     */
    public String getClip() {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
        // Only the first item is read, and an item with no text gives "".
        if(clipData != null && clipData.getItemCount() > 0){
            CharSequence text = clipData.getItemAt(0).getText();
            return text == null ? "" : text.toString();
        }
        return "";
    }

    /**
     * 设置剪贴板文本
     *
     * @param text 要设置的文本
     */
    public void setClip(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "label" is the clip's description, not its content.
        ClipData clipData = ClipData.newPlainText("label", text);
        clipboardManager.setPrimaryClip(clipData);
    }


  public String currentPackage(){
    return SelectToSpeakService.d;
  }

  public void setKeepScreenOn(boolean state){
    FloatService float_service = FloatService.floatService;
    // Does nothing while FloatService.floatService is unset.
    if (float_service == null) return;
    float_service.setKeepScreenOn(state);
  }

   public void setTimeWindowShow(boolean state){
    FloatService float_service = FloatService.floatService;
    if (float_service == null) return;
    // The field is read again on the main thread because it can be cleared between the first check
    // and the moment the post runs.
    new Handler(Looper.getMainLooper()).post(() -> {
          FloatService float_service1 = FloatService.floatService;
          if (float_service1 == null) return;
          float_service1.showLog(state);
    });
   }


  public boolean waitForActivity(String activityName, int checkInterval, int maxWaitTime) throws InterruptedException {
        int remaining = maxWaitTime;
        // The do-while checks at least once even when maxWaitTime is 0 or less. With interval 500
        // and max 2000 it checks at 0, 500, 1000 and 1500 ms, then sleeps once more and returns
        // false.
        do {
            if(SelectToSpeakService.c.equals(activityName)){
                return true;
            }
            TimeUnit.MILLISECONDS.sleep(checkInterval);
            remaining -= checkInterval;
        } while(remaining > 0);
        return false;
   }

   /**
    * Polls exactly as waitForActivity does, comparing against SelectToSpeakService.d instead of
    * SelectToSpeakService.c.
    */
   public boolean waitForPackage(String packageName, int checkInterval, int maxWaitTime) throws InterruptedException {
        int remaining = maxWaitTime;
        do {
            if(SelectToSpeakService.d.equals(packageName)){
                return true;
            }
            TimeUnit.MILLISECONDS.sleep(checkInterval);
            remaining -= checkInterval;
        } while(remaining > 0);
        return false;
   }

   public String currentActivity(){
     return SelectToSpeakService.c;
   }

}
