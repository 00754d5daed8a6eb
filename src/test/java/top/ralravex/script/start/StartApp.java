package top.ralravex.script.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationBarView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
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

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> created = new HashSet<>();
    private final List<Intent> delivered = new ArrayList<>();
    private int startId;
    private String lastToast;

    @Test
    public void session() throws Exception {
        String kind = System.getProperty("kind", "pro");
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        launch.setComponent(new ComponentName(app, found.get(0).activityInfo.name));
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) launch.putExtra(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        prepareDevice(app);
        System.out.println("> launch " + kind + " " + launch.getComponent().getClassName() + " " + launch.getExtras());
        start(launch);
        settle(200);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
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
            case "type": {
                View v = find(p[1]);
                ((EditText) v).setText(p.length > 2 ? p[2] : "");
                break;
            }
            case "menu": menu(arg); break;
            case "back": back(); break;
            case "wait": settle(Long.parseLong(arg)); break;
            case "screen": break;
            default: System.out.println("! commands: tap ID|TEXT[:N], longtap ID|TEXT[:N], type ID TEXT, menu ID|TITLE, back, wait MS, screen");
        }
    }

    /** The one instance of each service, as Android keeps it; null for a class that is no service. */
    private ServiceController<? extends Service> service(String name) {
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            try {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException | ClassCastException e) {
                return null;
            }
            services.put(name, c);
        }
        return c;
    }

    /**
     * As a user of a device would: the permissions the manifest asks for are granted, and each
     * bindable service answers a bind with its own binder (created on first use).
     */
    private void prepareDevice(android.app.Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        if (info.services == null) return;
        for (ServiceInfo si : info.services) {
            try {
                IBinder binder = service(si.name).get().onBind(new Intent());
                ComponentName name = new ComponentName(app, si.name);
                if (binder != null) shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
            } catch (RuntimeException e) {
                // a service that offers no bind
            }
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
            c.startCommand(0, ++startId);
            System.out.println("  (service started: " + cls.getSimpleName() + ")");
            return;
        }
        @SuppressWarnings("unchecked") Class<? extends Activity> ac = (Class<? extends Activity>) cls;
        ActivityController<? extends Activity> c = Robolectric.buildActivity(ac, intent);
        stack.push(c);
        c.setup();
    }

    /** Runs the main looper for ms of clock time, then follows started and finished activities. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            follow();
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    private void follow() throws Exception {
        delivered.clear();
        for (boolean moved = true; moved; ) {
            moved = false;
            Activity top = top();
            Intent next = top == null ? null : shadowOf(top).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("  (starts " + next.getComponent().getShortClassName() + ")");
                start(next);
                moved = true;
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                start(service);
                moved = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    stack.remove(c);
                    c.pause().stop().destroy();
                    if (c != stack.peek() && !stack.isEmpty() && stack.peek().get() == top()) stack.peek().resume();
                    moved = true;
                }
            }
        }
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

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() < 0) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.format("0x%08x", v.getId());
        }
    }

    /** KEY is an id or a text; KEY:N is the N-th shown view (from 1) that matches, for rows that share an id. */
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
        if (key.equals(idName(v)) || (v instanceof TextView && key.equals(String.valueOf(((TextView) v).getText()).trim()))) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), key, found);
        }
    }

    private void click(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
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

    private void menu(String key) {
        Activity a = top();
        NavigationBarView nav = (NavigationBarView) findType(a.getWindow().getDecorView(), BottomNavigationView.class);
        int id = a.getResources().getIdentifier(key, "id", a.getPackageName());
        if (nav != null) {
            Menu m = nav.getMenu();
            for (int i = 0; i < m.size(); i++) {
                MenuItem item = m.getItem(i);
                if (item.getItemId() == id || key.contentEquals(item.getTitle())) {
                    nav.setSelectedItemId(item.getItemId());
                    return;
                }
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

    private void back() {
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
            return;
        }
        Activity a = top();
        List<View> shown = windows();
        if (!shown.isEmpty() && (a == null || shown.get(0) != a.getWindow().getDecorView())) {
            shown.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shown.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        if (a instanceof androidx.activity.ComponentActivity) {
            ((androidx.activity.ComponentActivity) a).getOnBackPressedDispatcher().onBackPressed();
        } else if (a != null) {
            a.onBackPressed();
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
        } else if (v.getContentDescription() != null) {
            text = "(" + v.getContentDescription() + ")";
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
