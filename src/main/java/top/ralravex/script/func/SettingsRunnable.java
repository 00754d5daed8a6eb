package top.ralravex.script.func;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * kind 1 writes value back as the enabled accessibility services (the second half of
 * PermissionHelper.rebindAccessibilityService); kind 2 shows value as a message, in a dialog on a
 * live activity and as a toast otherwise. Post it to the main thread.
 */
public final class SettingsRunnable implements Runnable {
    public final Context context;
    public final int kind;
    public final String value;

    public SettingsRunnable(Context context, int kind, String value) {
        this.context = context;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                try {
                    Settings.Secure.putString(context.getContentResolver(),
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value);
                    Log.d("debug", "无障碍开关已恢复");
                } catch (SecurityException e) {
                    Log.e("debug", "恢复无障碍开关失败：" + e.getMessage());
                }
                return;
            default:
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    new MaterialAlertDialogBuilder(context)
                            .setTitle("温馨提示")
                            .setMessage(value)
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    Toast.makeText(context.getApplicationContext(), value, Toast.LENGTH_LONG).show();
                }
        }
    }
}
