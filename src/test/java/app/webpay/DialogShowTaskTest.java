package app.webpay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alipay.sdk.m.c0.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The pay page's loading dialog: shown once, then hidden. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogShowTaskTest {
    @Test
    public void showsAndHidesTheLoadingDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        a loading = new a(activity);
        new DialogShowTask(loading, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loading.a.isShowing());
        assertFalse(shadowOf(loading.a).isCancelable());
        new DialogShowTask(loading, 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.a.isShowing());
    }
}
