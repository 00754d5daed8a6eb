package top.ralravex.script.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import top.ralravex.script.MainActivity;

/**
 * Opens the home screen once the device has booted, so the floating ball and the services can
 * come back without the user looking for the app.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        Log.d("debug", "开机完成，打开主界面");
        new Handler(Looper.getMainLooper()).post(new ServiceRunnable(context.getApplicationContext(), 1));
    }

    public static void launchMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
