package app.util;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.dispatch.DispatchRunnable;
import executor.BackgroundExecutor;

/** Theme colours of a view, and the bundled example project that the home screen opens. */
public final class ActivityUtils {
    /** Asset folder of the example project. */
    public static final String EXAMPLE_ASSETS = "example";

    /**
     * Set while the storage dir points at the copied example project; the example's ScriptActivity
     * clears it and restores the storage dir when it closes.
     */
    public static boolean exampleMode;
    /** Set while the example project is being copied, so a second tap starts no second copy. */
    public static boolean loading;

    private ActivityUtils() {
    }

    /** The colour of a theme attribute as seen by view's context; throws if the theme lacks it. */
    public static int resolveColor(int attr, View view) {
        return MaterialColors.getColor(view, attr);
    }

    public static int getThemeColor(int attr, View view) {
        return MaterialColors.getColor(view, attr);
    }

    /**
     * Like resolveColor, for the app's own attributes: a theme without the attribute gives the
     * theme's secondary text colour.
     */
    public static int resolveThemeColor(int attr, View view) {
        TypedValue value = new TypedValue();
        if (view.getContext().getTheme().resolveAttribute(attr, value, true)) {
            return MaterialColors.getColor(view, attr);
        }
        return MaterialColors.getColor(view, android.R.attr.textColorSecondary);
    }

    /**
     * Copies the example project out of the assets on a background thread, then runs it in
     * ScriptActivity (DispatchRunnable 16 hands on to app.auth.TaskRunnable 3).
     */
    public static void launchAutoTask(Activity activity) {
        if (loading) {
            return;
        }
        loading = true;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage("正在加载示例工程…");
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        BackgroundExecutor.execute(new DispatchRunnable(16, activity, dialog));
    }

    /** Opens the example project, as the auto-task menu does. */
    public static void open(Activity activity) {
        launchAutoTask(activity);
    }

    /** Copies the example project's assets into dir, replacing files of the same name. */
    public static void copyExampleAssets(AssetManager assets, File dir) throws IOException {
        copyAssets(assets, EXAMPLE_ASSETS, dir);
    }

    private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            // An empty listing is a file.
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("无法创建目录：" + parent.getAbsolutePath());
            }
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return;
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("无法创建目录：" + target.getAbsolutePath());
        }
        for (String name : names) {
            copyAssets(assets, path + "/" + name, new File(target, name));
        }
    }
}
