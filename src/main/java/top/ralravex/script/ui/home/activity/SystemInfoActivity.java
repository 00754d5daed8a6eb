/*
 * Collects facts about this app, the device, memory, storage and the network, and writes each one
 * as text into a view of the system info layout. onCreate binds every view field first, because
 * each loader writes straight into those fields, then runs all five loaders and attaches click
 * listeners. onResume reruns only the memory, storage and network loaders and stamps the refresh
 * time. App and device facts are therefore read once per creation, while the other facts are
 * refreshed each time the screen returns to the foreground. formatByteSize turns every byte count
 * into a short readable string.
 */
package top.ralravex.script.ui.home.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.membership.SystemInfoClickListener;

import app.util.ActivityUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import top.ralravex.script.R;

/**
 * <p>
 * 普通 Activity：系统信息展示。
 * </p>
 */
public class SystemInfoActivity extends AppCompatActivity {

        public static final int DEFAULT_INDEX = 0;

        /**
         * Each view is assigned in onCreate from its system_info id and is null before that.
         * updateTimeText is written only by onResume.
         */
        public TextView appNameText;
        public TextView versionText;
        public TextView packageNameText;
        public TextView apkSizeText;
        public TextView installTimeText;
        public TextView modelText;
        public TextView brandText;
        public TextView manufacturerText;
        public TextView abiText;
        public TextView androidVersionText;
        public TextView apiLevelText;
        public TextView buildText;
        public TextView totalMemoryText;
        public TextView freeMemoryText;
        public TextView maxMemoryText;
        public TextView usedMemoryText;
        public TextView internalStorageText;
        public TextView externalStorageText;
        public TextView externalFreeText;
        public TextView networkTypeText;
        public TextView networkStatusText;
        public TextView updateTimeText;

        /**
         * 格式化字节大小。
         *
         * @param bytes 字节数
         * @return 友好的大小字符串
         */
        public static String formatByteSize(long bytes) {
                // Thresholds are binary (1024) and show one decimal digit: 1023 gives "1023 B",
                // 1536 gives "1.5 KB" and 5368709120 gives "5.0 GB". Negative counts fall into
                // this first branch. The default locale formats the number, so the decimal mark
                // may be a comma.
                if (bytes < 1024L) {
                        return bytes + " B";
                } else if (bytes < 1024L * 1024) {
                        return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024.0);
                } else if (bytes < 1024L * 1024 * 1024) {
                        return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024));
                } else {
                        return String.format(Locale.getDefault(), "%.1f GB", bytes / (1024.0 * 1024 * 1024));
                }
        }

        /**
         * 加载应用信息。
         */
        public final void loadAppInfo() {
                // Only NameNotFoundException is handled here, by logging, which leaves the
                // remaining views unchanged. Other runtime exceptions escape to the try block in
                // onCreate.
                try {
                        PackageManager pm = getPackageManager();
                        // Flags 0 requests no extra sections, which is enough because the fields
                        // read below are part of the basic package info.
                        PackageInfo info = pm.getPackageInfo(getPackageName(), 0);

                        appNameText.setText(info.applicationInfo.loadLabel(pm).toString());
                        // Shown as the version name and the long version code separated by a
                        // middle dot, e.g. "1.2.0  ·  120".
                        versionText.setText(info.versionName + "  ·  " + info.getLongVersionCode());
                        packageNameText.setText(info.packageName);

                        // 计算 APK 大小
                        String apkPath = info.applicationInfo.sourceDir;
                        File apkFile = new File(apkPath);
                        // File.length returns 0 when the path cannot be read, which is then shown
                        // as "0 B".
                        long apkSize = apkFile.length();
                        apkSizeText.setText(formatByteSize(apkSize));

                        // 安装时间
                        long installTime = info.firstInstallTime;
                        // A non-positive install time is treated as unknown instead of being
                        // formatted as the epoch.
                        if (installTime > 0) {
                                SimpleDateFormat sdf =
                                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                installTimeText.setText(sdf.format(new Date(installTime)));
                        } else {
                                installTimeText.setText("未知");
                        }
                } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                }
        }

        /**
         * 加载设备信息。
         */
        public final void loadDeviceInfo() {
                modelText.setText(Build.MODEL);
                brandText.setText(Build.BRAND);
                manufacturerText.setText(Build.MANUFACTURER);

                // The first supported ABI is the device's preferred one. An empty list shows "未知".
                String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "未知";
                abiText.setText(abi);

                // The release string is followed by the codename in parentheses, e.g. "14 (REL)"
                // on release builds.
                androidVersionText.setText(Build.VERSION.RELEASE + " (" + Build.VERSION.CODENAME + ")");
                apiLevelText.setText("API " + Build.VERSION.SDK_INT);
                buildText.setText(Build.DISPLAY);
        }

        /**
         * 加载内存信息。
         */
        public final void loadMemoryInfo() {
                // These runtime figures describe this process's Java heap: total is the heap
                // currently reserved, free is the unused part of it, and max is the limit it may
                // grow to.
                Runtime rt = Runtime.getRuntime();
                long totalMem = rt.totalMemory();
                long freeMem = rt.freeMemory();
                long maxMem = rt.maxMemory();

                totalMemoryText.setText(formatByteSize(totalMem));
                freeMemoryText.setText(formatByteSize(freeMem));
                maxMemoryText.setText(formatByteSize(maxMem));
                usedMemoryText.setText(formatByteSize(totalMem - freeMem));

                // 系统内存
                android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
                // When the activity service is available, total, free and used are overwritten
                // with device-wide RAM figures, with free taken from availMem. Max keeps the heap
                // limit. For example, a totalMem of 8 GB and an availMem of 3 GB show 8.0 GB, 3.0
                // GB and 5.0 GB used.
                android.app.ActivityManager am = (android.app.ActivityManager)
                        getSystemService(android.content.Context.ACTIVITY_SERVICE);
                if (am != null) {
                        am.getMemoryInfo(memInfo);
                        totalMem = memInfo.totalMem;
                        freeMem = memInfo.availMem;
                        totalMemoryText.setText(formatByteSize(totalMem));
                        freeMemoryText.setText(formatByteSize(freeMem));
                        usedMemoryText.setText(formatByteSize(totalMem - freeMem));
                }
        }

        /**
         * 加载存储信息。
         */
        public final void loadStorageInfo() {
                // Any exception in this block replaces all three storage texts with "获取失败",
                // including text already written for internal storage.
                try {
                        File dataDir = Environment.getDataDirectory();
                        android.os.StatFs stat = new android.os.StatFs(dataDir.getPath());
                        long totalBytes = stat.getTotalBytes();
                        long availableBytes = stat.getAvailableBytes();
                        // Used space is total minus the space available to apps, so reserved
                        // blocks count as used.
                        long usedBytes = totalBytes - availableBytes;

                        internalStorageText.setText(
                                formatByteSize(totalBytes) + " (已用: " + formatByteSize(usedBytes) + ")");

                        // 外部存储
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                File externalDir = Environment.getExternalStorageDirectory();
                                android.os.StatFs extStat = new android.os.StatFs(externalDir.getPath());
                                long extTotal = extStat.getTotalBytes();
                                long extFree = extStat.getAvailableBytes();
                                externalStorageText.setText(
                                        formatByteSize(extTotal) + " (已用: " + formatByteSize(extTotal - extFree) + ")");
                                externalFreeText.setText(formatByteSize(extFree));
                        } else {
                                externalStorageText.setText("未挂载");
                                externalFreeText.setText("不可用");
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                        internalStorageText.setText("获取失败");
                        externalStorageText.setText("获取失败");
                        externalFreeText.setText("获取失败");
                }
        }

        /**
         * 加载网络信息。
         */
        public final void loadNetworkInfo() {
                // A null service or any exception shows "获取失败" in both views. Those paths leave
                // the status text color unchanged.
                try {
                        ConnectivityManager cm = (ConnectivityManager)
                                getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                        if (cm != null) {
                                android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
                                // Connection is judged from the legacy active NetworkInfo. A
                                // network that exists but is not connected takes the same branch
                                // as no network at all.
                                if (ni != null && ni.isConnected()) {
                                        networkStatusText.setText("已连接");
                                        // The status color comes from ActivityUtils.getThemeColor
                                        // with the primaryColor attribute here and the errorColor
                                        // attribute in the disconnected branch.
                                        networkStatusText.setTextColor(ActivityUtils.getThemeColor(R.attr.primaryColor, networkStatusText));

                                        String type;
                                        // Only Wi-Fi, mobile and Ethernet get their own labels.
                                        // Every other connection type shows "其他网络".
                                        switch (ni.getType()) {
                                                case ConnectivityManager.TYPE_WIFI:
                                                        type = "WiFi";
                                                        break;
                                                case ConnectivityManager.TYPE_MOBILE:
                                                        type = "移动网络";
                                                        break;
                                                case ConnectivityManager.TYPE_ETHERNET:
                                                        type = "以太网";
                                                        break;
                                                default:
                                                        type = "其他网络";
                                                        break;
                                        }
                                        networkTypeText.setText(type);
                                } else {
                                        networkStatusText.setText("未连接");
                                        networkStatusText.setTextColor(ActivityUtils.getThemeColor(R.attr.errorColor, networkStatusText));
                                        networkTypeText.setText("无网络");
                                }
                        } else {
                                networkStatusText.setText("获取失败");
                                networkTypeText.setText("获取失败");
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                        networkStatusText.setText("获取失败");
                        networkTypeText.setText("获取失败");
                }
        }

        /**
         * 复制文本到剪切板并提示。
         *
         * @param text  要复制的内容
         * @param label 剪贴板标签
         */
        public final void copyToClipboard(CharSequence text, String label) {
                // Nothing is copied and no toast is shown when the clipboard service is null. The
                // label must be non-null because concat is called on it for the toast, and it also
                // serves as the ClipData label.
                android.content.ClipboardManager cm = (android.content.ClipboardManager)
                        getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                        android.content.ClipData clip = android.content.ClipData.newPlainText(label, text);
                        cm.setPrimaryClip(clip);
                        Toast.makeText(this, label.concat("已复制"), Toast.LENGTH_SHORT).show();
                }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
                // The layout must be set before any findViewById call below, or every lookup
                // returns null.
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_system_info);

                // 绑定视图
                appNameText = findViewById(R.id.system_info_app_name_text);
                versionText = findViewById(R.id.system_info_version_text);
                packageNameText = findViewById(R.id.system_info_package_name_text);
                apkSizeText = findViewById(R.id.system_info_apk_size_text);
                installTimeText = findViewById(R.id.system_info_install_time_text);

                modelText = findViewById(R.id.system_info_model_text);
                brandText = findViewById(R.id.system_info_brand_text);
                manufacturerText = findViewById(R.id.system_info_manufacturer_text);
                abiText = findViewById(R.id.system_info_abi_text);
                androidVersionText = findViewById(R.id.system_info_android_version_text);
                apiLevelText = findViewById(R.id.system_info_api_level_text);
                buildText = findViewById(R.id.system_info_build_text);

                totalMemoryText = findViewById(R.id.system_info_total_memory_text);
                freeMemoryText = findViewById(R.id.system_info_free_memory_text);
                maxMemoryText = findViewById(R.id.system_info_max_memory_text);
                usedMemoryText = findViewById(R.id.system_info_used_memory_text);

                internalStorageText = findViewById(R.id.system_info_internal_storage_text);
                externalStorageText = findViewById(R.id.system_info_external_storage_text);
                externalFreeText = findViewById(R.id.system_info_external_free_text);

                networkTypeText = findViewById(R.id.system_info_network_type_text);
                networkStatusText = findViewById(R.id.system_info_network_status_text);
                updateTimeText = findViewById(R.id.system_info_update_time_text);

                // 加载数据
                try {
                        // A single try covers all five loaders, so an exception escaping one
                        // loader skips the loaders after it. The listener setup after the catch
                        // still runs.
                        loadAppInfo();
                        loadDeviceInfo();
                        loadMemoryInfo();
                        loadStorageInfo();
                        loadNetworkInfo();
                } catch (Exception e) {
                        e.printStackTrace();
                }

                Toolbar toolbar = findViewById(R.id.system_info_top_bar);
                // SystemInfoClickListener receives this activity and a separate code for each
                // target: 0 for toolbar navigation, 1 for the app name row and 2 for the build
                // text.
                toolbar.setNavigationOnClickListener(new SystemInfoClickListener(this, 0));

                findViewById(R.id.system_info_app_name_item).setOnClickListener(new SystemInfoClickListener(this, 1));

                buildText.setOnClickListener(new SystemInfoClickListener(this, 2));
        }

        @Override
        public final void onResume() {
                // onResume also runs right after onCreate, so memory, storage and network are
                // loaded twice on first display.
                super.onResume();
                // 刷新内存信息
                loadMemoryInfo();
                loadStorageInfo();
                loadNetworkInfo();
                // 更新刷新时间
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                // Only hours, minutes and seconds are shown, so the stamp carries no date.
                updateTimeText.setText("更新于 " + sdf.format(new Date()));
        }
}
