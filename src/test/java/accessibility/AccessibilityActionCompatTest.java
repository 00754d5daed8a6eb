package accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Actions compare by their platform action and name themselves by symbol, else by label. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessibilityActionCompatTest {
    @Test
    public void namesAndEquality() {
        assertEquals("AccessibilityActionCompat: ACTION_CLICK", AccessibilityActionCompat.CLICK.toString());
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_DOWN", AccessibilityActionCompat.SCROLL_DOWN.toString());
        AccessibilityActionCompat zoom = new AccessibilityActionCompat(null, 0x7f0a0001, "Zoom", null, null);
        assertEquals("AccessibilityActionCompat: Zoom", zoom.toString());
        assertEquals(AccessibilityActionCompat.SCROLL_UP,
                new AccessibilityActionCompat(AccessibilityAction.ACTION_SCROLL_UP, 0, null, null, null));
        assertNotEquals(AccessibilityActionCompat.SCROLL_UP, AccessibilityActionCompat.SCROLL_DOWN);
    }
}
