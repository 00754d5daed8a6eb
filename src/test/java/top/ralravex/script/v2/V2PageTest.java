package top.ralravex.script.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import top.ralravex.script.ScriptActivity;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.project.Project;

/**
 * V2 pages of a project in the storage dir (the pro kind), opened as the program opens them: a
 * page id in a PageActivity intent (V2Navigator), or ScriptActivity with the project's tab bar.
 */
@RunWith(RobolectricTestRunner.class)
public class V2PageTest {
    private static final String HOME = "{\"title\":\"Home\",\"body\":["
            + "{\"type\":\"text\",\"text\":\"Count {{count}}\"},"
            + "{\"type\":\"button\",\"text\":\"Add\",\"onTap\":\"onAdd\"},"
            + "{\"type\":\"button\",\"text\":\"Reset\",\"action\":{\"type\":\"setData\",\"data\":{\"count\":10}}},"
            + "{\"type\":\"button\",\"text\":\"Open\",\"action\":{\"type\":\"navigate\",\"page\":\"detail\",\"params\":{\"who\":\"Ann\"}}},"
            + "{\"type\":\"button\",\"text\":\"Lost\",\"action\":{\"type\":\"navigate\",\"page\":\"nowhere\"}},"
            + "{\"type\":\"input\",\"name\":\"who\",\"hint\":\"Your name\"},"
            + "{\"type\":\"text\",\"text\":\"{{greeting}}\"},"
            + "{\"type\":\"button\",\"text\":\"Greet\",\"onTap\":\"onGreet\"},"
            + "{\"type\":\"button\",\"text\":\"Rename\",\"onTap\":\"onRename\"},"
            + "{\"type\":\"button\",\"text\":\"Boom\",\"onTap\":\"onBoom\"},"
            + "{\"type\":\"include\",\"component\":\"card\",\"props\":{\"label\":\"n{{count}}\"},\"onPicked\":\"onPicked\"},"
            + "{\"type\":\"button\",\"text\":\"Sheet\",\"action\":{\"type\":\"showPopup\",\"id\":\"sheet\"}}],"
            + "\"popups\":[{\"type\":\"popup\",\"id\":\"sheet\",\"showIf\":\"sheetOpen\",\"body\":[\"In the sheet\"],"
            + "\"footer\":[{\"type\":\"button\",\"text\":\"Close\",\"onTap\":\"onClose\"}]}]}";
    private static final String HOME_JS = "Page({ data: { count: 1 },"
            + " onAdd() { this.setData({ count: this.data.count + 1 }); },"
            + " onGreet() { this.setData({ greeting: 'Hi ' + this.data.who }); },"
            + " onPicked(e) { this.setData({ count: e.detail.n }); },"
            + " onRename() { this.setTitle({ text: 'Renamed' }); },"
            + " onBoom() { throw new Error('boom'); },"
            + " onClose() { this.hidePopup({ id: 'sheet' }); } });";
    private static final String DETAIL = "{\"title\":\"Detail\",\"body\":[\"Hello {{params.who}}\"]}";

    /** Holds the "slow" page's script at its top level until the test lets it go on. */
    public static final java.util.concurrent.CountDownLatch GATE = new java.util.concurrent.CountDownLatch(1);
    /** Counts the runs of a page's interval. */
    public static final java.util.concurrent.atomic.AtomicInteger TICKS = new java.util.concurrent.atomic.AtomicInteger();

    private File root;
    private ActivityController<? extends Activity> controller;

    @Before
    public void writeProject() throws Exception {
        ScriptUtils.setStorageDir(RuntimeEnvironment.getApplication());
        root = new File(ScriptUtils.getStorageDir());
        write("pages/home/page.json", HOME);
        write("pages/home/page.js", HOME_JS);
        write("pages/detail/page.json", DETAIL);
        write("components/card/component.json", "{\"component\":true,\"body\":["
                + "{\"type\":\"button\",\"text\":\"Pick {{props.label}}\",\"onTap\":\"pick\"},\"{{state}}\"]}");
        write("components/card/component.js", "Component({ created() { this.setData({ state: 'ready' }); },"
                + " pick() { this.triggerEvent('picked', { n: 7 }); } });");
        write("pages/second/page.json", "{\"body\":[\"Second tab\"]}");
        project("{\"name\":\"Demo\",\"home\":\"home\"}");
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        Project.clear();
    }

    private void write(String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void project(String json) throws Exception {
        write("ralravexScript.json", json);
        Project.clear();
    }

    private Activity open(String pageId, String params) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class)
                .putExtra(V2Navigator.EXTRA_PAGE_ID, pageId).putExtra(V2Navigator.EXTRA_PARAMS, params);
        controller = Robolectric.buildActivity(PageActivity.class, intent).setup();
        return controller.get();
    }

    /** Idles the main looper until the condition holds, at most about 10 s (page JS runs on its own thread). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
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

    private static TextView find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static void tap(Activity a, String text) {
        TextView v = find(a, text);
        assertNotNull("no view '" + text + "'", v);
        for (View c = v; ; c = (View) c.getParent()) {
            if (c.hasOnClickListeners()) {
                c.performClick();
                return;
            }
        }
    }

    @Test
    public void pageRendersDataAndTapRunsPageJsHandler() throws Exception {
        Activity page = open("home", "{}");
        // page.js seeds count from its data literal; the bound text follows.
        await(() -> find(page, "Count 1") != null);
        tap(page, "Add");
        await(() -> find(page, "Count 2") != null);
        // A declarative setData action patches the same binding without page JS.
        tap(page, "Reset");
        await(() -> find(page, "Count 10") != null);
        tap(page, "Add");
        await(() -> find(page, "Count 11") != null);
    }

    @Test
    public void tapBeforePageJsIsReadyRunsItsHandlerAfterward() throws Exception {
        write("pages/slow/page.json", HOME);
        write("pages/slow/page.js", "Packages.top.ralravex.script.v2.V2PageTest.GATE.await();" + HOME_JS);
        Activity page = open("slow", "{}");
        tap(page, "Add");
        GATE.countDown();
        await(() -> find(page, "Count 2") != null);
    }

    @Test
    public void typedInputReachesPageDataOnTap() throws Exception {
        Activity page = open("home", "{}");
        await(() -> find(page, "Count 1") != null);
        android.widget.EditText field = (android.widget.EditText) findHint(page.getWindow().getDecorView(), "Your name");
        field.requestFocus();
        field.setText("Ann");
        tap(page, "Greet");
        await(() -> find(page, "Hi Ann") != null);
    }

    @Test
    public void componentGetsPropsAndItsEventRunsThePageHandler() throws Exception {
        Activity page = open("home", "{}");
        await(() -> find(page, "Pick n1") != null && find(page, "ready") != null);
        tap(page, "Pick n1");
        await(() -> find(page, "Count 7") != null && find(page, "Pick n7") != null);
    }

    @Test
    public void componentWithoutIdKeepsItsStateWhenThePageRerenders() throws Exception {
        write("components/card/component.js", "Component({ created() { this.setData({ state: 'ready' }); },"
                + " pick() { this.setData({ state: 'picked' }); this.triggerEvent('picked', { n: 7 }); } });");
        Activity page = open("home", "{}");
        await(() -> find(page, "Pick n1") != null && find(page, "ready") != null);
        tap(page, "Pick n1");
        await(() -> find(page, "Pick n7") != null);
        await(() -> find(page, "picked") != null);
    }

    @Test
    public void pageJsSetsTheTitleBar() throws Exception {
        Activity page = open("home", "{}");
        androidx.appcompat.widget.Toolbar bar = page.findViewById(top.ralravex.script.R.id.page_top_bar);
        assertEquals("Home", bar.getTitle().toString());
        await(() -> find(page, "Count 1") != null);
        tap(page, "Rename");
        await(() -> "Renamed".contentEquals(bar.getTitle()));
    }

    @Test
    public void pageJsSetsScriptActivityTitle() throws Exception {
        controller = Robolectric.buildActivity(ScriptActivity.class).setup();
        Activity a = controller.get();
        androidx.appcompat.widget.Toolbar bar = a.findViewById(top.ralravex.script.R.id.toolbar);
        await(() -> find(a, "Count 1") != null);
        tap(a, "Rename");
        await(() -> "Renamed".contentEquals(bar.getTitle()));
    }

    @Test
    public void changedPageFileReloadsTheOpenPageUnlessItIsBroken() throws Exception {
        Activity page = open("home", "{}");
        await(() -> find(page, "Count 1") != null);
        write("pages/home/page.json", "{\"body\":[\"Count {{count}} \",");
        top.ralravex.script.service.SocketServerService.notifyProjectFileChanged(page, "write", "pages/home/page.json");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotNull(find(page, "Count 1"));
        write("pages/home/page.json", "{\"body\":[\"Reloaded\"]}");
        top.ralravex.script.service.SocketServerService.notifyProjectFileChanged(page, "write", "./pages\\home/page.json");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        await(() -> find(page, "Reloaded") != null && find(page, "Count 1") == null);
    }

    @Test
    public void floatPageShowsInItsOwnWindowAndTakesData() throws Exception {
        write("floats/tip/page.json", "{\"body\":[\"Float {{n}}\"]}");
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        assertTrue(FloatPageManager.show(RuntimeEnvironment.getApplication(), "tip", null));
        try {
            await(() -> findInWindows("Float ") != null);
            JsonObject data = new JsonObject();
            data.addProperty("n", 5);
            FloatPageManager.setData("tip", data);
            await(() -> findInWindows("Float 5") != null);
        } finally {
            FloatPageManager.closeAll();
        }
        await(() -> findInWindows("Float 5") == null);
    }

    private static TextView findInWindows(String text) {
        android.view.WindowManagerGlobal g = android.view.WindowManagerGlobal.getInstance();
        for (String name : g.getViewRootNames()) {
            TextView v = find(g.getRootView(name), text);
            if (v != null) return v;
        }
        return null;
    }

    @Test
    public void pickedImageShowsInTheUploader() throws Exception {
        write("pages/photo/page.json", "{\"body\":[{\"type\":\"imageUploader\",\"name\":\"photos\",\"addText\":\"Add photo\"}]}");
        Activity page = open("photo", "{}");
        tap(page, "Add photo");
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Acat.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(page.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        await(() -> thumbnail(page.getWindow().getDecorView()) != null);
    }

    /** The uploader's picture: a center-cropped image view that holds a drawable. */
    private static ImageView thumbnail(View v) {
        if (v instanceof ImageView && ((ImageView) v).getScaleType() == ImageView.ScaleType.CENTER_CROP
                && ((ImageView) v).getDrawable() != null) return (ImageView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView f = thumbnail(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void throwingHandlerLeavesThePageWorking() throws Exception {
        Activity page = open("home", "{}");
        await(() -> find(page, "Count 1") != null);
        tap(page, "Boom");
        tap(page, "Add");
        await(() -> find(page, "Count 2") != null);
    }

    @Test
    public void intervalSlowerThanItsPeriodLeavesThePageWorking() throws Exception {
        write("pages/home/page.js", "setInterval(function () { Packages.top.ralravex.script.v2.V2PageTest.TICKS.incrementAndGet();"
                + " var t = Date.now(); while (Date.now() - t < 20) {} }, 5);" + HOME_JS);
        Activity page = open("home", "{}");
        await(() -> find(page, "Count 1") != null && TICKS.get() > 0);
        tap(page, "Add");
        await(() -> find(page, "Count 2") != null);
    }

    private static View findHint(View v, String hint) {
        if (v instanceof TextView && ((TextView) v).getHint() != null && hint.contentEquals(((TextView) v).getHint())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findHint(((ViewGroup) v).getChildAt(i), hint);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void navigateActionOpensSecondPageWithParams() throws Exception {
        Activity page = open("home", "{}");
        tap(page, "Open");
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("detail", next.getStringExtra(V2Navigator.EXTRA_PAGE_ID));
        controller.pause().stop();
        Activity detail = Robolectric.buildActivity(PageActivity.class, next).setup().get();
        assertNotNull(find(detail, "Hello Ann"));
    }

    @Test
    public void navigateToMissingPageToastsAndStartsNothing() throws Exception {
        Activity page = open("home", "{}");
        tap(page, "Lost");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("页面不存在：nowhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPageShowsLoadError() {
        Activity page = open("nowhere", "{}");
        assertNotNull(find(page, "页面加载失败：nowhere"));
    }

    @Test
    public void popupShowsOnActionAndPageJsHidesIt() throws Exception {
        Activity page = open("home", "{}");
        await(() -> find(page, "Count 1") != null);
        assertNull(find(page, "In the sheet"));
        android.view.ViewTreeObserver window = page.getWindow().getDecorView().getViewTreeObserver();
        int watchers = focusListeners(window);
        for (int round = 0; round < 2; round++) {
            tap(page, "Sheet");
            await(() -> find(page, "In the sheet") != null);
            tap(page, "Close");
            await(() -> find(page, "In the sheet") == null);
        }
        assertEquals("a closed popup leaves no focus listener behind", watchers, focusListeners(window));
    }

    private static int focusListeners(android.view.ViewTreeObserver observer) {
        java.util.List<?> listeners = org.robolectric.util.ReflectionHelpers.getField(observer, "mOnGlobalFocusListeners");
        return listeners == null ? 0 : listeners.size();
    }

    @Test
    public void tabBarSwitchesBetweenProjectPages() throws Exception {
        project("{\"name\":\"Demo\",\"bottomMenus\":[{\"title\":\"One\",\"page\":\"home\"},"
                + "{\"title\":\"Two\",\"page\":\"second\"}]}");
        controller = Robolectric.buildActivity(ScriptActivity.class).setup();
        Activity a = controller.get();
        BottomNavigationView nav = a.findViewById(top.ralravex.script.R.id.nav_view);
        assertEquals(2, nav.getMenu().size());
        assertEquals("Two", nav.getMenu().getItem(1).getTitle().toString());
        await(() -> find(a, "Count 1") != null);
        nav.setSelectedItemId(1);
        await(() -> find(a, "Second tab") != null && find(a, "Count 1") == null);
        // switchTab from a page selects a tab by its page.
        JsonObject target = new JsonObject();
        target.addProperty("page", "home");
        V2PageMethods.selectTab(target, a);
        await(() -> find(a, "Count 1") != null && find(a, "Second tab") == null);
        // Both tabs can still be picked after it.
        nav.setSelectedItemId(1);
        await(() -> find(a, "Second tab") != null);
        nav.setSelectedItemId(0);
        await(() -> find(a, "Count 1") != null);
        // A page's own bar takes the host bar; no items hide it, and restore gives the tabs back.
        V2TabBar.setBar(a, JsonParser.parseString("[{\"title\":\"Solo\"}]"));
        assertEquals(1, nav.getMenu().size());
        V2TabBar.setBar(a, JsonParser.parseString("[]"));
        assertEquals(View.GONE, nav.getVisibility());
        V2TabBar.restore();
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(2, nav.getMenu().size());
        assertEquals("Two", nav.getMenu().getItem(1).getTitle().toString());
    }
}
