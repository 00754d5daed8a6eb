/*
 * Asks an update server whether a newer build exists and returns the answer on the UI thread.
 * checkForUpdate posts the app's version code, its primary CPU ABI and an emulator flag as a form
 * body, then parses a JSON reply. It posts UpdateFoundRunnable when code is 0 and
 * UpdateCheckRunnable in up-to-date mode for any other code. A non-200 status posts
 * ShowErrorRunnable, and any exception posts BackgroundTask. The network I/O blocks, and
 * MenuClickListener calls it through BackgroundExecutor.
 */
package app.panel;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import tasks.ShowErrorRunnable;
import app.report.BackgroundTask;

public abstract class UpdateChecker {
    public static final String DEFAULT_BASE = "https://updates.example";

    /**
     * The update server's base address: the system property "ralravex.updates.base" when it names
     * one (the stand-in in stubs/ on this machine), else the default address.
     */
    public static String updateBase() {
        String base = System.getProperty("ralravex.updates.base");
        return base == null || base.isEmpty() ? DEFAULT_BASE : base;
    }

    public static void checkForUpdate(androidx.appcompat.app.AlertDialog appDialog, androidx.appcompat.app.AppCompatActivity activityRef) {
        try {
            // Stays 0 when the package lookup fails, and the request still goes out with
            // version=0.
            int versionCode = 0;
            try {
                versionCode = activityRef.getPackageManager().getPackageInfo(activityRef.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException unused) {
            }
            String cpuArch = getCpuArch();
            int emulatorFlag = isEmulator() ? 1 : 0;
            // Only the arch value is URL-encoded, since the two integers need no encoding. For
            // example: version=42&arch=arm64-v8a&is_emulator=0.
            String query = "version=" + versionCode + "&arch=" + URLEncoder.encode(cpuArch, "UTF-8") + "&is_emulator=" + emulatorFlag;
            URL url = new URL(updateBase() + "/api/app/updateAppPro");
            // The query is logged next to the URL but is sent as the POST body, not in the URL.
            Log.d("debug", "更新请求地址：" + url + "?" + query);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            try {
            httpURLConnection.setRequestMethod("POST");
            // setDoOutput must be set before getOutputStream is called for the body.
            httpURLConnection.setDoOutput(true);
            // Sets 15-second limits on connecting and on each read.
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setRequestProperty("User-Agent", "SampleApp-Android");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.getOutputStream().write(query.getBytes("UTF-8"));
            // Any status other than 200, including other 2xx codes, goes to the error runnable
            // along with the status code.
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == 200) {
                // Lines are joined without separators, which drops the line breaks between JSON
                // tokens.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                StringBuilder body = new StringBuilder();
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    body.append(readLine);
                }
                bufferedReader.close();
                Log.d("debug", "请求返回：" + body);
                JSONObject response = new JSONObject(body.toString());
                // getInt throws if code is missing or not a number, and that case lands in the
                // outer catch.
                if (response.getInt("code") == 0) {
                    JSONObject data = response.getJSONObject("data");
                    // downloadUrl is required because getString throws if it is absent;
                    // versionName defaults to empty.
                    String string = data.getString("downloadUrl");
                    String optString = data.optString("versionName", "");
                    // Shown as the current version when this app's package cannot be found.
                    String str = "1.0.0";
                    try {
                        str = activityRef.getPackageManager().getPackageInfo(activityRef.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    activityRef.runOnUiThread(new UpdateFoundRunnable(appDialog, activityRef, string, optString, str));
                } else {
                    activityRef.runOnUiThread(new UpdateCheckRunnable(appDialog, activityRef));
                }
            } else {
                activityRef.runOnUiThread(new ShowErrorRunnable(appDialog, activityRef, responseCode, 4));
            }
            } finally {
                // Disconnects on every path, including exceptions thrown after the connection
                // opened.
                httpURLConnection.disconnect();
            }
        } catch (Exception e) {
            // Parse, I/O and encoding failures are all caught here and passed with the exception
            // to BackgroundTask on the UI thread.
            e.printStackTrace();
            activityRef.runOnUiThread(new BackgroundTask(6, appDialog, activityRef, e));
        }
    }

    public static boolean isEmulator() {
        // Returns true if any of these Build fields matches a typical emulator value.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT);
    }

    private static String getCpuArch() {
        // SUPPORTED_ABIS is in preference order, so the first entry is the primary ABI. CPU_ABI
        // and then "unknown" serve as fallbacks.
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null && abis.length > 0) {
            return abis[0];
        }
        String str = Build.CPU_ABI;
        return str != null ? str : "unknown";
    }
}
