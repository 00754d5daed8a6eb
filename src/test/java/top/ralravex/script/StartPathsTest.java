package top.ralravex.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.account.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as the launcher starts it: MyApplication, then SplashActivity, which opens the next screen. */
@RunWith(RobolectricTestRunner.class)
public class StartPathsTest {
    /** Starts SplashActivity from the launcher intent and returns the activity that it opens, set up. */
    static Activity launch(Intent extras) throws ClassNotFoundException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (extras != null) launch.putExtras(extras);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("SplashActivity opens a screen", next);
        assertTrue(splash.isFinishing());
        @SuppressWarnings("unchecked") Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(cls, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void proOpensMainActivityOnTheHomeTab() throws Exception {
        MainActivity main = (MainActivity) launch(null);
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        assertEquals(R.id.menu_home, nav.getSelectedItemId());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(shown instanceof HomeFragment);
    }

    @Test
    public void gotoScriptActivityOpensScriptActivityInPro() throws Exception {
        Intent extras = new Intent().putExtra("goto", "ScriptActivity");
        assertTrue(launch(extras) instanceof ScriptActivity);
    }
}
