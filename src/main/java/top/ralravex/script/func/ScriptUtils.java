/*
 * Gathers static helpers that script code calls for storage paths, configuration, device details,
 * network address, files, clipboard and APK installation. Configuration and paths live in static
 * fields. setStorageDir fills them by first running loadConfig, so baseDir and socketPort may be
 * overridden, and then resolving the directories. writeFile and cleanStorage both work under the
 * storage directory, so they depend on setStorageDir having run first. getDeviceId falls back to a
 * UUID stored through ScriptDb in the important database.
 */
package top.ralravex.script.func;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.mozilla.javascript.Scriptable;

import helpers.ServiceHelper;

import files.FileKey;

import Messages.ErrorFormatter;

/**
 * 脚本工具函数集合。
 */
public abstract class ScriptUtils {

    // ==================== 存储目录 ====================

    public static String baseDir = "ralravexScript";
    /**
     * Null until setStorageDir runs; getStorageDir simply returns it.
     */
    public static String storageDir;
    public static String cacheDir;

    public static String getStorageDir() {
        return storageDir;
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    /**
     * loadConfig has to run first, because the external files directory is resolved from baseDir,
     * which the configuration may replace.
     */
    public static void setStorageDir(Context context) {
        loadConfig(context);
        storageDir = String.valueOf(context.getExternalFilesDir(baseDir));
        cacheDir = String.valueOf(context.getCacheDir());
    }

    /**
     * Every id becomes a string key, and every value is stored as its toString. A nested
     * Scriptable is flattened to its string form instead of being converted recursively.
     */
    public static HashMap<String, String> scriptableToMap(Scriptable scriptable) {
        HashMap<String, String> map = new HashMap<>();
        Object[] ids = scriptable.getIds();
        for (Object id : ids) {
            String key = id.toString();
            Object value = scriptable.get(key, scriptable);
            if (value instanceof Scriptable) {
                value = value.toString();
            }
            map.put(key, value.toString());
        }
        return map;
    }

    /**
     * Children go first because File.delete removes only empty directories, so a folder that
     * holds a kept entry stays and returns false. Excluded entries count as success without being
     * deleted, and a null list excludes nothing.
     */
    public static boolean deleteExcept(File file, ArrayList<FileKey> excludePaths) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteExcept(child, excludePaths);
                }
            }
        }
        // The exclusion is checked after the children were visited. A kept directory's contents
        // are therefore still deleted unless they are listed themselves.
        FileKey key = new FileKey(file);
        if (excludePaths != null && excludePaths.contains(key)) {
            boolean skip = true;
            return skip;
        }
        boolean delete = file.delete();
        return delete;
    }

    // ==================== 配置 ====================

    public static int socketPort = 3353;

    public static int getSocketPort() {
        return socketPort;
    }

    /**
     * If the shared properties lack "applicationId", a ServiceHelper is built on the application
     * context before any value is read. Each setting replaces its default only when present and
     * non-empty, so an empty "baseDir" keeps "ralravexScript".
     */
    public static void loadConfig(Context context) {
        if (context == null) {
            return;
        }
        Properties properties = ServiceHelper.properties;
        if (properties.getProperty("applicationId") == null) {
            new ServiceHelper(context.getApplicationContext());
        }
        String configuredBaseDir = properties.getProperty("baseDir");
        if (configuredBaseDir != null && !configuredBaseDir.isEmpty()) {
            baseDir = configuredBaseDir;
        }
        String configuredPort = properties.getProperty("socketPort");
        if (configuredPort != null && !configuredPort.isEmpty()) {
            try {
                socketPort = Integer.parseInt(configuredPort);
            } catch (NumberFormatException e) {
                // 端口无效时保留原值
            }
        }
    }

    // ==================== 设备信息 ====================

    public static int width;
    public static int height;

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    /**
     * Returns ANDROID_ID unless it is null, blank or all zeros. Otherwise returns a random UUID
     * kept under "uuid" in the "ralravexScript:important" database.
     */
    public static String getDeviceId(Context context) {
        String androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {
            ErrorFormatter.logError(e, new StringBuilder("读取 ANDROID_ID 失败："), "debug");
            androidId = null;
        }
        if (isNonZeroString(androidId)) {
            return androidId;
        }
        String deviceId;
        // Locking on the class makes the read-generate-store sequence atomic within the process.
        // Two concurrent first calls therefore cannot store different UUIDs.
        synchronized (ScriptUtils.class) {
            // An empty extra selects the important database, "ralravexScript:important".
            ScriptDb db = new ScriptDb(context, "");
            deviceId = db.getString("uuid");
            if (!isNonZeroString(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                db.putString("uuid", deviceId);
                Log.d("debug", "ANDROID_ID 无效，已生成设备号：" + deviceId);
            }
        }
        return deviceId;
    }

    /**
     * Maps the Display rotation constants to degrees: 1, 2 and 3 become 90, 180 and 270, and
     * anything else, including 0, gives 0.
     */
    public static int getScreenRotation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
            default:
                break;
        }
        Log.d("debug", "屏幕旋转角度: " + degrees);
        return degrees;
    }

    /**
     * Rounds to the nearest pixel; for example, 10dp at density 2.75 gives 27.5, which rounds to
     * 28.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scans the active non-loopback interfaces whose names contain "wlan", "wifi" or "eth". From
     * these it keeps the first private IPv4 address on a Wi-Fi interface and the first on an
     * Ethernet one. A Wi-Fi address is preferred, and a name matching both patterns counts as
     * Wi-Fi.
     */
    public static String getLocalIp() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            String wifiIp = null;
            String ethIp = null;

            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                    String interfaceName = networkInterface.getName().toLowerCase();
                    boolean isWifi = interfaceName.contains("wlan") || interfaceName.contains("wifi");
                    boolean isEthernet = interfaceName.contains("eth") || interfaceName.contains("ethernet");

                    if (isWifi || isEthernet) {
                        Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            InetAddress address = addresses.nextElement();
                            if (!address.isLoopbackAddress() && address.getHostAddress() != null) {
                                String ip = address.getHostAddress();
                                // IPv6 addresses, which hold a ':', are skipped.
                                if (ip.indexOf(':') == -1 && isPrivateIp(ip)) {
                                    if (isWifi && wifiIp == null) {
                                        wifiIp = ip;
                                    } else if (isEthernet && ethIp == null) {
                                        ethIp = ip;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (wifiIp != null) {
                return wifiIp;
            } else if (ethIp != null) {
                return ethIp;
            }
        } catch (Exception e) {
            Log.d("debug", "从网络接口获取IP失败：" + e.getMessage());
        }
        // Reached both when no private address was found and when enumeration threw.
        return "127.0.0.1";
    }

    public static String getCurrentDate() {
        // A new formatter is built on each call, since SimpleDateFormat is not thread-safe and
        // these helpers are static.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return simpleDateFormat.format(date);
    }

    /**
     * 返回当前时间字符串，精确到毫秒。
     */
    public static String getTime() {
        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        Date date = new Date(currentTimeMillis);
        return simpleDateFormat.format(date);
    }

    /**
     * True when the trimmed string has any character other than '0'. "000" and " 0 "
     * give false, while "0a" and "10" give true.
     */
    public static boolean isNonZeroString(String s) {
        if (s == null) {
            return false;
        }
        String trimmed = s.trim();
        int length = trimmed.length();
        if (length == 0) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c = trimmed.charAt(i);
            if (c != '0') {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the node tree from NodeFinder under the single key "nodeInfos".
     */
    public static HashMap getNodeInfos(Integer i) {
        HashMap hashMap = new HashMap();
        android.util.Log.d("debug", "开始获取节点");
        hashMap.put("nodeInfos", NodeFinder.buildNodeTree(i, null, 1));
        android.util.Log.d("debug", "结束获取节点");
        return hashMap;
    }

    /**
     * The argument is a JSON array of FileKey objects naming paths to keep; everything else under
     * the storage directory is deleted. Gson returns null for a null string, and deleteExcept
     * treats that as keeping nothing. The storage directory itself is also passed to File.delete,
     * which removes it only if it ended up empty.
     */
    public static void cleanStorage(String keepFilePaths) {
        Type type = new TypeToken<ArrayList<FileKey>>() {
        }.getType();
        ArrayList<FileKey> keepList =
                (ArrayList<FileKey>) new Gson().fromJson(keepFilePaths, type);

        String storageDirectory = getStorageDir();
        File directory = new File(storageDirectory);
        deleteExcept(directory, keepList);
    }

    public static void copyToClipboard(Context context, String str) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("label", str);
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context such as a service.
     * FLAG_GRANT_READ_URI_PERMISSION lets the package installer read a content URI it does not
     * own.
     */
    public static void installApk(Context context, Uri uri) {
        if (uri == null)
            return;
        String pkg = context.getPackageName();
        Log.d("debug", pkg + " installApk uri=" + uri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setDataAndType(uri, "application/vnd.android.package-archive");

        context.startActivity(intent);
    }

    public static void installApkFile(Context context, File file) {
        String pkg = context.getPackageName();
        // 获取provider发出的file的Uri
        String providerName = pkg + ".provider";
        // FileProvider.getUriForFile throws IllegalArgumentException when no provider with this
        // authority is declared, or when the file lies outside the paths that provider shares.
        Uri uri = FileProvider.getUriForFile(context, providerName, file);
        Log.d("debug", pkg + ":::" + file + "::" + uri);
        installApk(context, uri);
    }

    /**
     * 记录项目最后更新时间。
     */
    public static void setProjectLastUpdateTime(Context context) {
        // apply writes asynchronously, so the stored timestamp may not be on disk yet when this
        // method returns.
        android.content.SharedPreferences projectPreferences =
                context.getSharedPreferences("ralravex_project", Context.MODE_PRIVATE);
        projectPreferences.edit()
                .putLong("last_update_time", java.lang.System.currentTimeMillis())
                .apply();
    }

    /**
     * Writes a file to the storage directory, creating parent directories if needed.
     * If a file already exists at the target path, it is truncated and rewritten.
     */
    public static void writeFile(Boolean isDir, String relativePath, String base64) throws IOException {
        String storageRoot = getStorageDir();
        // A directory request only creates the folder after the containment check; the base64
        // argument is ignored.
        if (isDir) {
            String dirPath = ErrorFormatter.concat(storageRoot, relativePath);
            File dir = new File(dirPath);
            if (!isWithinDir(storageRoot, dir)) {
                throw new IOException("路径超出存储目录：" + relativePath);
            }
            dir.mkdirs();
            return;
        }
        String filePath = ErrorFormatter.concat(storageRoot, relativePath);
        File targetFile = new File(filePath);
        // The containment check runs before anything is created. A relativePath such as "../x"
        // therefore throws without touching the filesystem.
        if (!isWithinDir(storageRoot, targetFile)) {
            throw new IOException("路径超出存储目录：" + relativePath);
        }

        File parentDir = targetFile.getParentFile();
        // If the parent directories or the new file cannot be created, the method returns without
        // writing and without an exception.
        if (parentDir != null && !parentDir.exists()) {
            boolean mkdirs = parentDir.mkdirs();
            if (!mkdirs) {
                return;
            }
        }

        if (!targetFile.exists()) {
            boolean createNewFile = targetFile.createNewFile();
            if (!createNewFile) {
                return;
            }
        }

        // Decoding uses the basic Base64 alphabet and throws IllegalArgumentException on invalid
        // input. This happens after the file may already have been created.
        byte[] decode = Base64.getDecoder().decode(base64);
        byte[] content = decode;
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            Log.d("debug", "文件更新成功：" + filePath);
            fos.write(content);
        }
    }

    /**
     * getCanonicalPath resolves ".." segments and symbolic links, so the comparison is between
     * real locations rather than the raw strings.
     */
    private static boolean isWithinDir(String root, File target) throws IOException {
        String base = new File(String.valueOf(root)).getCanonicalPath();
        String path = target.getCanonicalPath();
        // The trailing separator keeps a sibling such as "ralravexScript2" from matching root
        // "ralravexScript". The root itself also passes.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * 辅助检查是否是私有IP地址
     * @param ip IP地址字符串
     * @return 是私有IP返回true，否则返回false
     */
    public static boolean isPrivateIp(String ip) {
        if (ip.isEmpty()) {
            return false;
        }
        
        try {
            // 移除可能的IPv6后缀
            String ipWithoutScope = ip.split("%")[0];
            
            // 分割IP地址
            String[] parts = ipWithoutScope.split("\\.");
            // A string without exactly four dot-separated parts, such as "10.0.1", is rejected
            // before any parsing.
            if (parts.length != 4) {
                return false;
            }
            
            // 转换为整数
            int[] octets = new int[4];
            for (int i = 0; i < 4; i++) {
                octets[i] = Integer.parseInt(parts[i]);
            }
            
            // 检查私有IP范围
            // 10.0.0.0 - 10.255.255.255
            if (octets[0] == 10) {
                return true;
            }
            
            // 172.16.0.0 - 172.31.255.255
            if (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) {
                return true;
            }
            
            // 192.168.0.0 - 192.168.255.255
            if (octets[0] == 192 && octets[1] == 168) {
                return true;
            }
            
            // 169.254.0.0 - 169.254.255.255 (链路本地地址)
            if (octets[0] == 169 && octets[1] == 254) {
                return true;
            }
        } catch (Exception e) {
            // 解析失败，返回false
        }
        
        return false;
    }

}
