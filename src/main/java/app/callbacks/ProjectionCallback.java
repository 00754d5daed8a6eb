package app.callbacks;

import android.media.projection.MediaProjection;
import android.util.Log;

import top.ralravex.script.MyApplication;

/**
 * Registered on each projection that MyApplication keeps. When the system or the user stops that
 * projection, MyApplication forgets it, so screen capture asks for a new one instead of using a
 * dead projection. A projection already replaced by a newer one leaves the field alone.
 */
public class ProjectionCallback extends MediaProjection.Callback {

    private final MyApplication application;
    private final MediaProjection projection;

    public ProjectionCallback(MyApplication application, MediaProjection projection) {
        this.application = application;
        this.projection = projection;
    }

    @Override
    public void onStop() {
        Log.d("debug", "图色授权已停止");
        if (application.mediaProjection == projection) {
            application.mediaProjection = null;
        }
    }
}
