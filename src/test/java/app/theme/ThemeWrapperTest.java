package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A view's materialThemeOverlay attribute themes the context that inflates it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThemeWrapperTest {
    @Test
    public void wrapsOnlyWhenAnOverlayIsSet() {
        Context context = RuntimeEnvironment.getApplication();
        int overlay = com.google.android.material.R.style.ThemeOverlay_Material3_Dark;
        Context themed = ThemeWrapper.wrapWithStyle(context, Robolectric.buildAttributeSet()
                .addAttribute(com.google.android.material.R.attr.materialThemeOverlay,
                        "@style/ThemeOverlay.Material3.Dark")
                .build(), 0, 0);
        assertTrue(themed instanceof ContextThemeWrapper);
        assertEquals(overlay, ((ContextThemeWrapper) themed).getThemeResId());
        // Already carrying the overlay, or none asked for: the context is kept.
        assertSame(themed, ThemeWrapper.wrapWithStyle(themed, Robolectric.buildAttributeSet()
                .addAttribute(com.google.android.material.R.attr.materialThemeOverlay,
                        "@style/ThemeOverlay.Material3.Dark")
                .build(), 0, 0));
        assertSame(context, ThemeWrapper.wrapWithStyle(context, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
