package helpers;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the app config (applicationId, baseDir, socketPort) from the asset config.properties into
 * the shared properties, which ScriptUtils.loadConfig reads. Constructing one loads it at once.
 */
public final class ServiceHelper {
    public static final String CONFIG_ASSET = "config.properties";

    public static final Properties properties = new Properties();

    public final Context context;

    public ServiceHelper(Context context) {
        this.context = context;
        execute(this);
    }

    public static void execute(ServiceHelper helper) {
        try (InputStream in = helper.context.getAssets().open(CONFIG_ASSET)) {
            properties.load(in);
        } catch (IOException e) {
            // Without the file applicationId stays missing, so loadConfig keeps its defaults.
            Log.e("ServiceHelper", "读取 " + CONFIG_ASSET + " 失败", e);
        }
    }
}
