package top.ralravex.script.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accessibilityservice.AccessibilityService;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import top.ralravex.script.MainActivity;
import top.ralravex.script.js.Events;

/** The accessibility service feeds the scripts' events and tracks the app and activity in front. */
@RunWith(RobolectricTestRunner.class)
public class SelectToSpeakServiceTest {
    private Context cx;
    private ScriptableObject scope;
    private ServiceController<SelectToSpeakService> controller;

    /** What the system does when the user turns the service on. */
    static void connect(AccessibilityService service) throws Exception {
        Method connected = SelectToSpeakService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
    }

    static boolean key(AccessibilityService service, KeyEvent event) throws Exception {
        Method onKey = SelectToSpeakService.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
        onKey.setAccessible(true);
        return (Boolean) onKey.invoke(service, event);
    }

    @Before
    public void enter() throws Exception {
        cx = Context.enter();
        cx.setInterpretedMode(true);
        scope = cx.initStandardObjects();
        ScriptableObject.putProperty(scope, "events", Context.javaToJS(new Events(RuntimeEnvironment.getApplication(), scope), scope));
        controller = Robolectric.buildService(SelectToSpeakService.class).create();
        connect(controller.get());
    }

    @After
    public void exit() {
        Events.closeAll();
        Context.exit();
        controller.destroy();
    }

    private Object run(String script) {
        return cx.evaluateString(scope, script, "test.js", 1, null);
    }

    private static AccessibilityEvent event(int type, String pkg, String cls, String text) {
        AccessibilityEvent e = new AccessibilityEvent(type);
        e.setPackageName(pkg);
        e.setClassName(cls);
        if (text != null) e.getText().add(text);
        return e;
    }

    @Test
    public void windowEventsReachScriptsAndTrackTheForegroundActivity() {
        SelectToSpeakService service = controller.get();
        assertTrue(SelectToSpeakService.c());
        run("var got = []; events.on('window_changed', function (e) { got.push(e.packageName + ' ' + e.className); });"
                + "events.on('accessibility', function (e, type) { got.push(type + ':' + e.text); });");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, pkg, MainActivity.class.getName(), "首页"));
        assertEquals(pkg, SelectToSpeakService.d);
        assertEquals(MainActivity.class.getName(), SelectToSpeakService.c);
        // A dialog's window changes the package but is no activity.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "android", "android.app.AlertDialog", null));
        assertEquals("android", SelectToSpeakService.d);
        assertEquals(MainActivity.class.getName(), SelectToSpeakService.c);
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, pkg, "android.widget.Button", "登录"));
        assertEquals("32:首页,"+ pkg + " " + MainActivity.class.getName() + ",32:,android android.app.AlertDialog,1:登录",
                Context.toString(run("got.join()")));
    }

    @Test
    public void keysReachScriptsOnlyWhileObservedAndAreNeverConsumed() throws Exception {
        SelectToSpeakService service = controller.get();
        run("var keys = []; events.on('key_down', function (e) { keys.push(e.key); });");
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(key(service, volume));
        run("events.observeKey()");
        assertFalse(key(service, volume));
        run("events.ignoreKey()");
        assertFalse(key(service, volume));
        assertEquals("volume_down", Context.toString(run("keys.join()")));
    }

    @Test
    public void disconnectingClearsTheInstance() {
        controller.get().onUnbind(new android.content.Intent());
        assertFalse(SelectToSpeakService.c());
        assertNull(SelectToSpeakService.b);
        assertFalse(SelectToSpeakService.isServiceAlive());
    }
}
