package top.ralravex.script.func;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Buttons of the permission dialogs that AppUtils.checkAccessibilityPermissions shows: kind 2 opens
 * the accessibility settings, 4 the system settings so the service can be turned off and on, 5 the
 * overlay permission screen; kinds 3 and 6 (cancel) only close the dialog.
 */
public final class ActionDialogListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final int kind;

    public ActionDialogListener(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 2:
                PermissionHelper.openAccessibilitySettings(context);
                break;
            case 4:
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case 5:
                PermissionHelper.openOverlayPermissionSettings(context);
                break;
            default:
                break;
        }
        dialog.dismiss();
    }
}
