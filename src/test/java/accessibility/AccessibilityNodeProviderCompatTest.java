package accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The platform's calls on a virtual view tree reach the compat provider's overrides. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessibilityNodeProviderCompatTest {
    @Test
    public void platformCallsReachTheCompatProvider() {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        int[] clicked = {-1};
        AccessibilityNodeProviderCompat compat = new AccessibilityNodeProviderCompat() {
            @Override
            public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
                return virtualViewId == 7 ? AccessibilityNodeInfoCompat.wrap(node) : null;
            }

            @Override
            public boolean performAction(int virtualViewId, int action, Bundle arguments) {
                if (action != AccessibilityNodeInfo.ACTION_CLICK) return false;
                clicked[0] = virtualViewId;
                return true;
            }
        };
        AccessibilityNodeProvider platform = (AccessibilityNodeProvider) compat.getProvider();
        assertSame(node, platform.createAccessibilityNodeInfo(7));
        assertNull(platform.createAccessibilityNodeInfo(8));
        assertNull(platform.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
        assertTrue(platform.performAction(7, AccessibilityNodeInfo.ACTION_CLICK, null));
        assertFalse(platform.performAction(7, AccessibilityNodeInfo.ACTION_LONG_CLICK, null));
        assertEquals(7, clicked[0]);
    }
}
