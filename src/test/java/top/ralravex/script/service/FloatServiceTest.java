package top.ralravex.script.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import top.ralravex.script.func.ScriptRunner;
import top.ralravex.script.func.ScriptUtils;

/** The floating ball: a tap runs the script that was set, two taps while it runs stop it. */
@RunWith(RobolectricTestRunner.class)
public class FloatServiceTest {
    private ServiceController<FloatService> controller;

    @After
    public void stop() {
        ScriptRunner.stopScripts(true);
        waitFor(ScriptRunner.mainScripts::isEmpty);
        controller.destroy();
        FloatService.isRunning = -1;
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    static void tap(View ball) {
        long now = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A script in the project folder, where the file list and the editor keep them. */
    static File projectFile(String text) throws Exception {
        ScriptUtils.setStorageDir(RuntimeEnvironment.getApplication());
        File script = new File(ScriptUtils.getStorageDir(), "ball.js");
        script.getParentFile().mkdirs();
        Files.write(script.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return script;
    }

    @Test
    public void tapRunsTheScriptAndTwoTapsStopIt() throws Exception {
        controller = Robolectric.buildService(FloatService.class).create();
        FloatService service = controller.get();
        assertSame(service, FloatService.floatService);
        File script = projectFile("var n = 0; while (true) { n++; }");
        service.setJsFile(script);
        View ball = service.floatView();

        tap(ball);
        assertTrue("the tap starts the script", waitFor(() -> FloatService.isRunning == 1 && ScriptRunner.mainScripts.size() == 1));

        tap(ball);
        assertEquals("one tap only shows the stop icon", 1, ScriptRunner.mainScripts.size());
        tap(ball);
        assertTrue("the second tap stops it", waitFor(ScriptRunner.mainScripts::isEmpty));
        assertEquals(0, FloatService.isRunning);
        assertFalse(service.isScriptRunning());
    }

    @Test
    public void aFirstTapWithoutASecondKeepsTheScriptRunning() throws Exception {
        controller = Robolectric.buildService(FloatService.class).create();
        FloatService service = controller.get();
        File script = projectFile("while (true) {}");
        service.setJsFile(script);
        tap(service.floatView());
        assertTrue(waitFor(() -> FloatService.isRunning == 1));
        // A file set while a script runs is ignored.
        service.setJsFile(new File("other.js"));
        assertEquals(script, service.getJsFile());

        tap(service.floatView());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        tap(service.floatView());
        assertEquals("the stop window closed: this tap only asks again", 1, FloatService.isRunning);
        assertEquals(1, ScriptRunner.mainScripts.size());
    }

    @Test
    public void aScriptThatEndsInTheStopWindowStaysStopped() throws Exception {
        controller = Robolectric.buildService(FloatService.class).create();
        FloatService service = controller.get();
        service.setJsFile(projectFile("var t = Date.now(); while (Date.now() - t < 2000) {}"));
        tap(service.floatView());
        assertTrue(waitFor(() -> FloatService.isRunning == 1 && ScriptRunner.mainScripts.size() == 1));

        tap(service.floatView());
        assertTrue("the script ends on its own", waitFor(() -> ScriptRunner.mainScripts.isEmpty() && FloatService.isRunning == 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        assertEquals("the closed stop window does not mark it running again", 0, FloatService.isRunning);
        assertFalse(service.isScriptRunning());
    }
}
