package tls;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The platform's CloseGuard is found by reflection, each method in its own slot. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloseGuardLoaderTest {
    @Test
    public void findsTheCloseGuardMethods() {
        CloseGuard guard = CloseGuard.LOADER.get();
        assertEquals("get", guard.getMethod.getName());
        assertEquals("open", guard.openMethod.getName());
        assertEquals("warnIfOpen", guard.warnIfOpenMethod.getName());
    }
}
