package top.ralravex.script.start;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.InputMethodService;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationBarView;

import io.github.rosemoe.sora.text.Content;
import io.github.rosemoe.sora.widget.CodeEditor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.internal.ManifestFactory;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): starts the app under Robolectric as the launcher does, then reads
 * plain commands from standard input and prints the screen after each.
 * System properties: kind=pro|packaged (packaged runs on the packaged kind's assets, whose config
 * names another applicationId), extras=key=value,key=value (launch extras).
 */
@RunWith(StartApp.Runner.class)
public class StartApp {
    /** Robolectric, with the packaged kind's assets (build/prepare.sh) when kind=packaged. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        protected boolean packaged() {
            return "packaged".equals(System.getProperty("kind"));
        }

        @Override
        protected ManifestFactory getManifestFactory(Config config) {
            Properties p = new Properties();
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (packaged()) {
                p.setProperty("android_merged_assets", "target/packaged-assets");
                p.setProperty("android_resource_apk", "target/packaged.ap_");
            }
            return new DefaultManifestFactory(p);
        }
    }

    /** The packaged kind, for tests. */
    public static class PackagedRunner extends Runner {
        public PackagedRunner(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected boolean packaged() {
            return true;
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure f : result.getFailures()) {
            System.out.println("FAILED: " + f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The system's secure setting that turns on the app's service of each bind permission. */
    private static final Map<String, String> ROLES = Map.of(
            android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, "enabled_notification_listeners",
            android.Manifest.permission.BIND_INPUT_METHOD, Settings.Secure.DEFAULT_INPUT_METHOD);
    /** The settings screens where the user turns such a service on. */
    private static final Map<String, String> SCREENS = Map.of(
            Settings.ACTION_ACCESSIBILITY_SETTINGS, android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE,
            Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE,
            Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE,
            Settings.ACTION_INPUT_METHOD_SETTINGS, android.Manifest.permission.BIND_INPUT_METHOD);

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> created = new HashSet<>();
    private final Set<Activity> hidden = new HashSet<>();
    private final List<Intent> delivered = new ArrayList<>();
    private final Map<String, String> roles = new HashMap<>();
    private final Map<String, StatusBarNotification> posted = new HashMap<>();
    private static final String END = new String("end of input");
    private int startId;
    private String lastToast;
    private Activity pickFrom;
    private Intent pick;
    private View heard;
    private View typedInto;
    private AccessibilityServiceInfo accessibilityInfo;

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = {ScreenCapture.ShadowMirrorDisplay.class, ScreenCapture.ShadowCaptureReader.class,
            ScreenCapture.ShadowCaptureImage.class, ScreenCapture.ShadowFrameRecorder.class})
    public void session() throws Exception {
        String kind = System.getProperty("kind", "pro");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        launch.setComponent(new ComponentName(app, found.get(0).activityInfo.name));
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) launch.putExtra(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        prepareDevice();
        // The clock follows real time, kept by a thread of its own; frames wait for it instead of
        // moving it a frame ahead each (a running animation would speed it up).
        ShadowChoreographer.setPaused(true);
        Thread clock = new Thread(() -> {
            for (long last = System.currentTimeMillis(), now; ; last = now) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
                now = System.currentTimeMillis();
                ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            }
        });
        clock.setDaemon(true);
        clock.start();
        if (Boolean.getBoolean("boot")) {
            // After a boot the system sends BOOT_COMPLETED to the app's receivers; no launcher is involved.
            System.out.println("> boot " + kind + ": " + Intent.ACTION_BOOT_COMPLETED);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        } else {
            System.out.println("> launch " + kind + " " + launch.getComponent().getClassName() + " " + launch.getExtras());
            start(launch);
        }
        settle(200);
        print();
        // Input is read aside, so the app and its clock keep running while a command is awaited.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException e) {
                System.out.println("! " + e);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        for (String line; (line = lines.poll()) != END; ) {
            if (line == null) {
                tick();
                continue;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                command(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle(200);
            print();
        }
    }

    private void command(String line) throws Exception {
        String[] p = line.split("\\s+", 3);
        String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (p[0]) {
            case "tap": click(find(arg)); break;
            case "longtap": find(arg).performLongClick(); break;
            case "type": type(find(p[1]), p.length > 2 ? p[2].replace("\\n", "\n") : ""); break;
            case "menu": menu(arg); break;
            case "back": back(); break;
            case "key": key(Integer.parseInt(arg)); break;
            case "pick": answerPick(new File(arg)); break;
            case "notify": notification(p[1], p.length > 2 ? p[2] : null); break;
            case "wait": settle(Long.parseLong(arg)); break;
            case "screen": break;
            default: System.out.println("! commands: tap ID|TEXT[:N], longtap ID|TEXT[:N], type ID|TEXT|HINT TEXT, menu ID|TITLE, back, key CODE,"
                    + " pick PATH, notify PKG TITLE[|TEXT], notify PKG (removes it), wait MS, screen");
        }
    }

    /** The one instance of each service, as Android keeps it, answering binds with its own binder; null for a class that is no service. */
    private ServiceController<? extends Service> service(String name) {
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            try {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException | ClassCastException e) {
                return null;
            }
            services.put(name, c);
            try {
                IBinder binder = c.get().onBind(new Intent());
                ComponentName cn = new ComponentName(app, name);
                if (binder != null) shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn, binder);
            } catch (RuntimeException e) {
                // a service that offers no bind
            }
        }
        return c;
    }

    /** A started service that is stopped (stopService, stopSelf) or unbound by the system is destroyed. */
    private void destroy(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        if (c == null || !created.remove(name)) return;
        c.destroy();
        System.out.println("  (service destroyed: " + c.get().getClass().getSimpleName() + ")");
    }

    /**
     * As a user of a device would: the permissions the manifest asks for are granted, and each
     * bindable service answers a bind with its own binder (created on first use).
     */
    private void prepareDevice() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        if (info.services == null) return;
        for (ServiceInfo si : info.services) {
            service(si.name);
            if (si.permission != null && ROLES.containsKey(si.permission)) roles.put(si.permission, si.name);
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (Service.class.isAssignableFrom(cls)) {
            ServiceController<? extends Service> c = service(cls.getName());
            if (c == null) return;
            if (created.add(cls.getName())) c.create();
            // Robolectric lists a bindService intent among the started ones: the same intent in one
            // round after a start is the bind, which the binder registered at launch answers.
            for (Intent done : delivered) {
                if (done.filterEquals(intent)) return;
            }
            delivered.add(intent);
            c.withIntent(intent).startCommand(0, ++startId);
            System.out.println("  (service started: " + cls.getSimpleName() + ")");
            return;
        }
        @SuppressWarnings("unchecked") Class<? extends Activity> ac = (Class<? extends Activity>) cls;
        ActivityController<? extends Activity> c = Robolectric.buildActivity(ac, intent);
        // The covered activity is paused, then stopped once the new one shows, as Android does.
        ActivityController<? extends Activity> below = top() == null || top().isFinishing() ? null : stack.peek();
        if (below != null) below.pause();
        stack.push(c);
        c.setup();
        if (below != null && hidden.add(below.get())) below.stop();
    }

    /**
     * An activity of another app or of the system, played as the system and its user answer it:
     * the capture consent grants, a settings screen turns the app's service on, a document picker
     * waits for `pick` or `back`; anything else is only printed.
     */
    private void open(Activity from, Intent intent) throws Exception {
        String action = intent.getAction();
        String role = action == null ? null : SCREENS.get(action);
        if (from != null && intent.getComponent() != null && intent.getComponent().getClassName().endsWith(".MediaProjectionPermissionActivity")) {
            System.out.println("  (screen capture consent: start now)");
            Bundle token = new Bundle();
            token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projectionToken());
            shadowOf(from).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtras(token));
        } else if (role != null && roles.containsKey(role)) {
            ComponentName me = new ComponentName(app, roles.get(role));
            if (role.equals(android.Manifest.permission.BIND_INPUT_METHOD)) {
                Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, me.flattenToShortString());
                Settings.Secure.putString(app.getContentResolver(), ROLES.get(role), me.flattenToShortString());
            } else if (!listed(role)) {
                String list = Settings.Secure.getString(app.getContentResolver(), ROLES.get(role));
                Settings.Secure.putString(app.getContentResolver(), ROLES.get(role),
                        (list == null || list.isEmpty() ? "" : list + ":") + me.flattenToString());
            }
            System.out.println("  (settings " + action + ": the user turns on " + me.getShortClassName() + ")");
        } else if (from != null && (Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_GET_CONTENT.equals(action))) {
            pickFrom = from;
            pick = intent;
        } else {
            System.out.println("  (opens " + action + (intent.getData() == null ? "" : " " + intent.getData()) + ")");
        }
    }

    /** What the consent screen hands back: a projection token that the system's MediaProjection accepts. */
    private static IBinder projectionToken() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (self, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) return m.invoke(token, a);
                    if (m.getName().equals("asBinder")) return token;
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? (a != null && a.length > 0 && a[0] instanceof Integer ? a[0] : 0) : null;
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        return token;
    }

    private void answerPick(File file) throws FileNotFoundException {
        if (pick == null) throw new IllegalStateException("no picker is open");
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        // The document's content:// uri, readable through the content resolver as a picked document is.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + Uri.encode(file.getName()));
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        Intent picked = pick;
        pick = null;
        shadowOf(pickFrom).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** Whether the secure setting lists the app's service of that role. */
    private boolean listed(String role) {
        ComponentName me = new ComponentName(app, roles.get(role));
        String list = Settings.Secure.getString(app.getContentResolver(), ROLES.get(role));
        for (String s : list == null ? new String[0] : list.split(":")) {
            if (me.equals(ComponentName.unflattenFromString(s))) return true;
        }
        return false;
    }

    private boolean enabled(String role) {
        return listed(role) && app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, roles.get(role)))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /** The running service of that role, or null. */
    private Service bound(String role) {
        String name = roles.get(role);
        return name != null && created.contains(name) ? services.get(name).get() : null;
    }

    /**
     * The system follows its settings: it connects the app's accessibility service, notification
     * listener and input method while they are turned on and unbinds them when they are turned
     * off. The accessibility service hears each new top window and sees its nodes; the input method
     * is given the focused field.
     */
    private void system() throws Exception {
        for (String role : roles.keySet()) {
            Service s = bound(role);
            if (enabled(role) && s == null) {
                ServiceController<? extends Service> c = service(roles.get(role));
                created.add(roles.get(role));
                s = c.create().get();
                if (s instanceof AccessibilityService) {
                    // The system reads what the service asks for (key events, say) from its manifest meta-data.
                    ResolveInfo ri = app.getPackageManager().resolveService(new Intent(AccessibilityService.SERVICE_INTERFACE)
                            .setComponent(new ComponentName(app, roles.get(role))), PackageManager.GET_META_DATA);
                    accessibilityInfo = new AccessibilityServiceInfo(ri, app);
                    Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
                    connected.setAccessible(true);
                    connected.invoke(s);
                    heard = null;
                } else if (s instanceof NotificationListenerService) {
                    ((NotificationListenerService) s).onListenerConnected();
                }
                typedInto = null;
                System.out.println("  (system connects " + s.getClass().getSimpleName() + ")");
            } else if (!enabled(role) && s != null) {
                if (s instanceof NotificationListenerService) ((NotificationListenerService) s).onListenerDisconnected();
                s.onUnbind(new Intent());
                destroy(roles.get(role));
            }
        }
        Service a = bound(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE);
        View w = focusedWindow();
        if (a != null && w != null) {
            ((ShadowAccessibilityService) Shadow.extract(a)).setRootInActiveWindow(node(w));
            if (w != heard) {
                heard = w;
                AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                e.setPackageName(app.getPackageName());
                e.setClassName(top() != null && w == top().getWindow().getDecorView() ? top().getClass().getName() : w.getClass().getName());
                ((AccessibilityService) a).onAccessibilityEvent(e);
            }
        }
        for (ActivityController<? extends Activity> c : stack) {
            shadowOf(c.get()).setCurrentFocus(c.get().getWindow().getDecorView().findFocus());
        }
        InputMethodService ime = (InputMethodService) bound(android.Manifest.permission.BIND_INPUT_METHOD);
        View field = w == null ? null : w.findFocus();
        if (ime != null && field != null && field != typedInto && field.onCheckIsTextEditor()) {
            typedInto = field;
            EditorInfo info = new EditorInfo();
            InputConnection ic = field.onCreateInputConnection(info);
            ((InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface()).bindInput(new InputBinding(ic, null, 0, 0));
            ime.onCreateInputView();
            ime.onStartInputView(info, false);
        }
    }

    /** The accessibility node of a shown view and its shown children; its actions act on the view. */
    private AccessibilityNodeInfo node(View v) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain(v);
        v.onInitializeAccessibilityNodeInfo(n);
        if (!idName(v).isEmpty()) n.setViewIdResourceName(app.getPackageName() + ":id/" + idName(v));
        ShadowAccessibilityNodeInfo shadow = Shadow.extract(n);
        shadow.setOnPerformActionListener((action, args) -> v.post(() -> v.performAccessibilityAction(action, args)));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                if (c.isShown()) shadow.addChild(node(c));
            }
        }
        return n;
    }

    /** Another app posts a notification (TITLE|TEXT) or, without one, removes the one it posted. */
    private void notification(String pkg, String content) {
        NotificationListenerService l = (NotificationListenerService) bound(android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE);
        if (l == null) System.out.println("  (no notification listener is connected)");
        if (content == null) {
            StatusBarNotification gone = posted.remove(pkg);
            if (gone == null) throw new IllegalArgumentException("no notification of " + pkg);
            if (l != null) l.onNotificationRemoved(gone);
            return;
        }
        String[] tt = content.split("\\|", 2);
        Notification n = new Notification.Builder(app, "start").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(tt[0]).setContentText(tt.length > 1 ? tt[1] : "").build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, posted.size() + 1, null, Process.myUid() + 1, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        posted.put(pkg, sbn);
        if (l != null) l.onNotificationPosted(sbn);
    }

    /** Runs the main looper for ms of real time, following started and finished activities. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            tick();
        } while (System.currentTimeMillis() < end);
    }

    private void tick() throws Exception {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        // the screen as shown reaches a capture's virtual display (ScreenCapture)
        List<View> shown = windows();
        Collections.reverse(shown);
        ScreenCapture.mirror(shown);
    }

    private void follow() throws Exception {
        delivered.clear();
        for (boolean moved = true; moved; ) {
            moved = false;
            Activity top = top();
            Intent next = top == null ? null : shadowOf(top).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("  (starts " + next.getComponent().getShortClassName() + ")");
                start(next);
                moved = true;
            } else if (next != null) {
                open(top, next);
                moved = true;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                start(service);
                moved = true;
            }
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null && stopped.getComponent() != null) {
                destroy(stopped.getComponent().getClassName());
                moved = true;
            }
            for (String name : new ArrayList<>(created)) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    destroy(name);
                    moved = true;
                }
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    stack.remove(c);
                    if (!hidden.remove(c.get())) c.pause().stop();
                    c.destroy();
                    if (hidden.remove(top())) stack.peek().restart().resume();
                    moved = true;
                }
            }
        }
        system();
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The shown windows, topmost first: dialogs, popups and floating windows, then the top activity's. */
    private List<View> windows() {
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        List<View> out = new ArrayList<>();
        for (String name : g.getViewRootNames()) {
            View v = g.getRootView(name);
            if (v == null || !v.isShown()) continue;
            boolean lower = false;
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get() != top() && c.get().getWindow().getDecorView() == v) lower = true;
            }
            if (!lower) out.add(v);
        }
        Collections.reverse(out);
        return out;
    }

    /** The window with key focus: the topmost shown one that takes focus (not an overlay such as the floating ball). */
    private View focusedWindow() {
        for (View w : windows()) {
            ViewGroup.LayoutParams lp = w.getLayoutParams();
            if (!(lp instanceof WindowManager.LayoutParams) || (((WindowManager.LayoutParams) lp).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return w;
        }
        return null;
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() < 0) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.format("0x%08x", v.getId());
        }
    }

    /** KEY is an id, a text or a field's hint; KEY:N is the N-th shown view (from 1) that matches, for rows that share an id. */
    private View find(String key) {
        int nth = 1;
        int colon = key.lastIndexOf(':');
        if (colon > 0 && key.substring(colon + 1).matches("\\d+")) {
            nth = Integer.parseInt(key.substring(colon + 1));
            key = key.substring(0, colon);
        }
        for (View root : windows()) {
            List<View> found = new ArrayList<>();
            collect(root, key, found);
            if (found.size() >= nth) return found.get(nth - 1);
        }
        throw new IllegalArgumentException("no view with id or text '" + key + "'" + (nth > 1 ? " number " + nth : ""));
    }

    private void collect(View v, String key, List<View> found) {
        if (!v.isShown()) return;
        if (key.equals(idName(v)) || (v instanceof TextView && (key.equals(String.valueOf(((TextView) v).getText()).trim())
                || key.equals(String.valueOf(((TextView) v).getHint()).trim())))) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), key, found);
        }
    }

    /** A row of a list is picked as an item; else the nearest view that handles a click, or a touch (a field), gets it; a touch as a finger down and up. */
    private void click(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (!c.hasOnClickListeners() && (shadowOf(c).getOnTouchListener() != null || c.onCheckIsTextEditor())) {
                touch(v);
                return;
            }
            if (c.isClickable() || c.hasOnClickListeners()) {
                c.setPressed(true);
                c.performClick();
                c.setPressed(false);
                return;
            }
        }
        v.performClick();
    }

    /** A finger down and up on the middle of the view, dispatched from its window's root as the screen does. */
    private void touch(View v) {
        View root = v.getRootView();
        int[] at = new int[2];
        int[] base = new int[2];
        v.getLocationInWindow(at);
        root.getLocationInWindow(base);
        float x = at[0] - base[0] + v.getWidth() / 2f;
        float y = at[1] - base[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Typing replaces the field's text; the field gets focus first, as a tap on it gives. In the code editor it is one edit, which undo takes back. */
    private void type(View v, String text) {
        v.requestFocus();
        if (v instanceof CodeEditor) {
            Content c = ((CodeEditor) v).getText();
            c.replace(0, 0, c.getLineCount() - 1, c.getColumnCount(c.getLineCount() - 1), text);
        } else {
            ((EditText) v).setText(text);
        }
    }

    private void menu(String key) {
        Activity a = top();
        NavigationBarView nav = (NavigationBarView) findType(a.getWindow().getDecorView(), BottomNavigationView.class);
        int id = a.getResources().getIdentifier(key, "id", a.getPackageName());
        if (nav != null) {
            Menu m = nav.getMenu();
            for (int i = 0; i < m.size(); i++) {
                MenuItem item = m.getItem(i);
                if ((id != 0 && item.getItemId() == id) || key.contentEquals(item.getTitle())) {
                    nav.setSelectedItemId(item.getItemId());
                    return;
                }
            }
        }
        // The options menu that the action bar shows: an item the activity hid can't be picked.
        Toolbar bar = (Toolbar) findType(a.getWindow().getDecorView(), Toolbar.class);
        Menu options = bar == null ? null : bar.getMenu();
        for (int i = 0; options != null && i < options.size(); i++) {
            MenuItem item = options.getItem(i);
            if ((id != 0 && item.getItemId() == id) || key.contentEquals(item.getTitle())) {
                if (!item.isVisible() || !item.isEnabled()) throw new IllegalArgumentException("menu item '" + key + "' is hidden");
                options.performIdentifierAction(item.getItemId(), 0);
                return;
            }
        }
        if (id == 0 || !shadowOf(a).clickMenuItem(id)) throw new IllegalArgumentException("no menu item '" + key + "'");
    }

    private View findType(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findType(g.getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void back() throws Exception {
        if (pick != null) {
            Intent cancelled = pick;
            pick = null;
            shadowOf(pickFrom).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
            return;
        }
        key(KeyEvent.KEYCODE_BACK);
    }

    /**
     * A hardware key pressed and released as the phone passes it on: first to the connected
     * accessibility service when it filters key events, then, unless the service consumed it, to
     * the window with key focus.
     */
    private void key(int code) throws Exception {
        AccessibilityService a = (AccessibilityService) bound(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE);
        AccessibilityServiceInfo info = a == null ? null : accessibilityInfo;
        Method filter = AccessibilityService.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
        filter.setAccessible(true);
        View w = focusedWindow();
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0);
            if (info != null && (info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0
                    && (Boolean) filter.invoke(a, e)) continue;
            if (w != null) w.dispatchKeyEvent(e);
        }
    }

    private void print() {
        Activity a = top();
        System.out.println("== " + (a == null ? "(no activity)" : a.getClass().getSimpleName() + " \"" + a.getTitle() + "\""));
        if (a != null) dump(a.getWindow().getDecorView(), "  ");
        List<View> shown = windows();
        Collections.reverse(shown);
        for (View w : shown) {
            if (a != null && w == a.getWindow().getDecorView()) continue;
            Dialog d = dialog();
            System.out.println("== " + (d != null && w == d.getWindow().getDecorView() ? "dialog" : "window " + w.getClass().getSimpleName()));
            dump(w, "  ");
        }
        if (pick != null) System.out.println("== picker " + pick.getAction() + " " + pick.getType() + ": pick PATH or back");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("== toast: " + toast);
        lastToast = toast;
    }

    private void dump(View v, String indent) {
        if (!v.isShown()) return;
        String text = null;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) t = "(hint) " + ((EditText) v).getHint();
            if (t.length() > 0) text = t.toString().replace('\n', ' ');
        } else if (v instanceof CodeEditor) {
            // the editor's first lines
            String[] lines = ((CodeEditor) v).getText().toString().split("\n", 6);
            text = String.join(" ⏎ ", Arrays.asList(lines).subList(0, Math.min(5, lines.length)));
        } else if (v.getContentDescription() != null) {
            text = "(" + v.getContentDescription() + ")";
        } else if (v instanceof ImageView && idName(v).isEmpty() && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            text = "(picture " + b.getWidth() + "x" + b.getHeight() + ")";
        }
        String id = idName(v);
        boolean checkable = v instanceof Checkable && !(v instanceof MaterialButton && !((MaterialButton) v).isCheckable());
        if (checkable) text = (((Checkable) v).isChecked() ? "[x] " : "[ ] ") + (text == null ? "" : text);
        if (text != null) System.out.println(indent + (id.isEmpty() ? "" : "#" + id + " ") + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent);
        }
    }
}
