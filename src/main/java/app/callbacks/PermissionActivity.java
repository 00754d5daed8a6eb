package app.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Map;

import top.ralravex.script.func.PermissionHelper;
import top.ralravex.script.service.MediaProjectionService;

/**
 * Base activity of the app's screens: registers the launchers that PermissionHelper uses, one
 * for runtime permissions and one for the screen-capture consent screen. A granted capture is
 * handed to MediaProjectionService, which creates the projection.
 */
public class PermissionActivity extends AppCompatActivity {

    private ActivityResultLauncher<String[]> permissionLauncher;
    private ActivityResultLauncher<Intent> launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onScreenCaptureResult);
    }

    /** Launcher for PermissionHelper.requestPermissions; null before onCreate. */
    public ActivityResultLauncher<String[]> getPermissionLauncher() {
        return permissionLauncher;
    }

    /** Launcher for PermissionHelper.requestScreenCapture; null before onCreate. */
    public ActivityResultLauncher<Intent> getLauncher() {
        return launcher;
    }

    protected void onPermissionsResult(Map<String, Boolean> result) {
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            Log.d("Permission", entry.getKey() + " -> " + entry.getValue());
        }
    }

    protected void onScreenCaptureResult(ActivityResult result) {
        PermissionHelper.pendingAction = null;
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            Log.d("Permission", "screenCapture denied");
            return;
        }
        Intent service = new Intent(this, MediaProjectionService.class);
        service.putExtra("resultCode", result.getResultCode());
        service.putExtra("dataIntent", data);
        PermissionHelper.projectionIntent = service;
        ContextCompat.startForegroundService(this, service);
    }
}
