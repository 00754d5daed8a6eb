package top.ralravex.script.v2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import top.ralravex.script.ScriptActivity;
import top.ralravex.script.project.Project;
import top.ralravex.script.start.StartApp;

/** The packaged kind opens ScriptActivity on the bundled example project's first V2 page. */
@RunWith(StartApp.PackagedRunner.class)
public class V2ExamplePageTest {
    @Before
    public void freshProject() {
        Project.clear();
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static boolean awaitText(Activity a, String text) throws InterruptedException {
        for (int i = 0; i < 1000 && find(a.getWindow().getDecorView(), text) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return find(a.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void exampleButtonRunsPageJsAndUpdatesBoundText() throws Exception {
        Activity a = Robolectric.buildActivity(ScriptActivity.class).setup().get();
        assertTrue(awaitText(a, "点击次数：0"));
        find(a.getWindow().getDecorView(), "点一下").performClick();
        assertTrue(awaitText(a, "点击次数：1"));
    }
}
