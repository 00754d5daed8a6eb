package foreground;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import androidx.core.app.ServiceCompat;

import top.ralravex.script.service.HttpServerService;
import top.ralravex.script.service.MediaProjectionService;

/**
 * Puts one of the app's services in the foreground with a foreground-service type, which Android
 * 10 and later need for screen capture and Android 14 for every service. The notification id is
 * the one the service itself uses on older versions (its NOTIFICATION_ID).
 */
public final class ForegroundCompat {

    private ForegroundCompat() {
    }

    public static void startForeground(Service service, Notification notification) {
        if (service instanceof MediaProjectionService) {
            // Screen capture needs the mediaProjection type before getMediaProjection is called.
            ServiceCompat.startForeground(service, 3, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else if (service instanceof HttpServerService) {
            ServiceCompat.startForeground(service, 1, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            // FloatService, the only other caller.
            ServiceCompat.startForeground(service, 200, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
    }
}
