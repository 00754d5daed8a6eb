package top.ralravex.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.github.rosemoe.sora.widget.CodeEditor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.account.AccountFragment;
import app.account.HomeFragment;
import app.panel.FileItem;
import app.util.ActivityUtils;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.project.Project;
import top.ralravex.script.service.FloatService;
import top.ralravex.script.service.HttpServerService;
import top.ralravex.script.service.MediaProjectionService;
import top.ralravex.script.service.SocketServerService;
import top.ralravex.script.ui.editor.FileEditorActivity;

/** The pro home screen as SplashActivity opens it: project files, the example and account tabs, the side panel. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File storage;
    private ServiceController<FloatService> ball;

    @Before
    public void projectInStorage() {
        ScriptUtils.setStorageDir(app);
        storage = new File(ScriptUtils.getStorageDir());
        storage.mkdirs();
    }

    @After
    public void reset() {
        if (ball != null) ball.destroy();
        FloatService.isRunning = -1;
        ActivityUtils.exampleMode = false;
        ActivityUtils.loading = false;
        Project.clear();
    }

    private File write(String path, String text) throws Exception {
        File f = new File(storage, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private void pushProject() throws Exception {
        write("ralravexScript.json", "{\"name\":\"我的工程\",\"home\":\"home\",\"pages\":[{\"id\":\"home\",\"path\":\"pages/home\",\"title\":\"首页\"}]}");
        write("main.js", "console.log(1)");
        write("B.txt", "b");
        write("lib/util.js", "var u = 1;");
        write("@ralravexScript-cache/x.bin", "x");
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private static HomeFragment home(MainActivity main) {
        return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private static List<String> listed(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (Object item : home(main).items) names.add(((FileItem) item).getName());
        return names;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The list row that shows the name, as laid out on screen. */
    private static View row(MainActivity main, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.project_list_container);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.file_title)).getText())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static void tapRow(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.project_list_container);
        View row = row(main, name);
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the row's menu from its button and picks the entry with that title. */
    private static void rowMenu(MainActivity main, String name, String entry) {
        row(main, name).findViewById(R.id.file_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        for (int i = 0; i < popup.getMenu().size(); i++) {
            android.view.MenuItem item = popup.getMenu().getItem(i);
            if (entry.contentEquals(item.getTitle())) {
                assertTrue(entry + " is enabled", item.isEnabled());
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** The side panel's switch with that title, pressed as a finger presses it. */
    private static CompoundButton pressSwitch(MainActivity main, int title) {
        main.findViewById(R.id.panel_open_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.nav_switch_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (main.getString(title).contentEquals(((TextView) row.findViewById(R.id.nav_item_title)).getText())) {
                CompoundButton toggle = row.findViewById(R.id.nav_item_switch);
                toggle.setPressed(true);
                toggle.performClick();
                toggle.setPressed(false);
                shadowOf(Looper.getMainLooper()).idle();
                return toggle;
            }
        }
        throw new AssertionError("no switch " + main.getString(title));
    }

    @Test
    public void fileListShowsTheProjectSortsItAndWalksItsFolders() throws Exception {
        pushProject();
        MainActivity main = (MainActivity) StartPathsTest.launch(null);
        assertEquals("我的工程", text(main, R.id.engineering_display_content));
        assertEquals("项目文件", text(main, R.id.text_current_path));
        assertEquals(View.GONE, main.findViewById(R.id.view_folder_toolbar).getVisibility());
        // Folders first, then files by name ignoring case; the app's own @ralravexScript folders stay hidden.
        assertEquals(Arrays.asList("lib", "B.txt", "main.js", "ralravexScript.json"), listed(main));

        main.findViewById(R.id.view_project_refresh).performClick();
        assertEquals("名称倒序", text(main, R.id.sort_option));
        assertEquals(Arrays.asList("lib", "ralravexScript.json", "main.js", "B.txt"), listed(main));

        tapRow(main, "lib");
        assertEquals("项目文件 / lib", text(main, R.id.text_current_path));
        assertEquals(Arrays.asList("util.js"), listed(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_folder_toolbar).getVisibility());

        // A tap on a file opens nothing; the folder bar leads back up to the project root.
        tapRow(main, "util.js");
        assertEquals(Arrays.asList("util.js"), listed(main));
        main.findViewById(R.id.view_folder_toolbar).performClick();
        assertEquals("项目文件", text(main, R.id.text_current_path));
        assertEquals(4, listed(main).size());
    }

    @Test
    public void aFolderThatVanishesOrLiesOutsideStorageFallsBackToTheRoot() throws Exception {
        pushProject();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(main, "lib");
        HomeFragment home = home(main);
        home.showDirectory(storage.getParent());
        assertEquals(storage.getCanonicalPath(), new File(home.currentPath).getCanonicalPath());
        home.showDirectory(storage.getPath() + "2");
        assertEquals("项目文件", text(main, R.id.text_current_path));

        tapRow(main, "lib");
        HomeFragment.deleteRecursively(new File(storage, "lib"));
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("项目文件", text(main, R.id.text_current_path));
        assertEquals(Arrays.asList("B.txt", "main.js", "ralravexScript.json"), listed(main));
    }

    @Test
    public void filesPushedFromThePcShowWithoutLeavingTheScreen() throws Exception {
        MainActivity main = (MainActivity) StartPathsTest.launch(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.engineering_empty_view).getVisibility());
        pushProject();
        SocketServerService.notifyProjectFileChanged(main, SocketServerService.KIND_WRITE, "/main.js");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("我的工程", text(main, R.id.engineering_display_content));
        assertEquals(Arrays.asList("lib", "B.txt", "main.js", "ralravexScript.json"), listed(main));
        assertEquals(View.GONE, main.findViewById(R.id.engineering_empty_view).getVisibility());
    }

    @Test
    public void anEmptyProjectShowsTheNoProjectNoticeAndAnEmptyFolderItsOwnNotice() throws Exception {
        MainActivity main = (MainActivity) StartPathsTest.launch(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.engineering_empty_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.project_listener_row).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.project_list_container).getVisibility());
        assertFalse("no folder bar at the root", main.findViewById(R.id.view_folder_toolbar).isShown());
        assertEquals(main.getString(R.string.no_engineering), text(main, R.id.engineering_display_content));

        new File(storage, "empty").mkdirs();
        home(main).showDirectory(storage.getPath());
        tapRow(main, "empty");
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_empty_state).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.project_list_container).getVisibility());
        assertTrue(main.findViewById(R.id.view_folder_toolbar).isShown());
    }

    @Test
    public void rowMenuCopiesThePathAndDeletesAfterConfirming() throws Exception {
        pushProject();
        MainActivity main = (MainActivity) StartPathsTest.launch(null);
        File b = new File(storage, "B.txt");

        rowMenu(main, "B.txt", "复制路径");
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(b.getCanonicalPath(), new File(clip.getPrimaryClip().getItemAt(0).getText().toString()).getCanonicalPath());

        rowMenu(main, "lib", "删除");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().contains("lib"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the folder is deleted and the list reloaded", waitFor(() -> !listed(main).contains("lib")));
        assertFalse(new File(storage, "lib/util.js").exists());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(b.exists());
    }

    @Test
    public void editorOpensTheFileFromTheRowMenuAndSavesEdits() throws Exception {
        pushProject();
        MainActivity main = (MainActivity) StartPathsTest.launch(null);
        rowMenu(main, "main.js", "编辑");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FileEditorActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<FileEditorActivity> c = Robolectric.buildActivity(FileEditorActivity.class, open).setup();
        CodeEditor editor = c.get().findViewById(R.id.editor);
        assertEquals("console.log(1)", editor.getText().toString());
        editor.getText().insert(0, 14, ";\nconsole.log(2)");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertEquals("console.log(1);\nconsole.log(2)", new String(Files.readAllBytes(new File(storage, "main.js").toPath()), StandardCharsets.UTF_8));
        c.pause().stop().destroy();

        // Without a path the editor closes at once.
        FileEditorActivity empty = Robolectric.buildActivity(FileEditorActivity.class, new Intent(app, FileEditorActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals("文件路径为空", ShadowToast.getTextOfLatestToast());

        // Folders and files of other kinds offer the entry only disabled.
        row(main, "lib").findViewById(R.id.file_menu).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(1).isEnabled());
    }

    @Test
    public void runButtonsStartTheProjectAndAskForAccessibilityBeforeAScript() throws Exception {
        pushProject();
        MainActivity main = (MainActivity) StartPathsTest.launch(null);
        main.findViewById(R.id.project_import).performClick();
        Intent run = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), run.getComponent().getClassName());
        assertEquals("ScriptActivity", run.getStringExtra("goto"));

        // The row's run button: without the accessibility service nothing runs, the user is sent to its settings.
        row(main, "main.js").findViewById(R.id.file_action).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("需要开启无障碍才能执行~", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(View.GONE, row(main, "B.txt").findViewById(R.id.file_action).getVisibility());

        // A project without any page to open is not started.
        write("ralravexScript.json", "{\"name\":\"空工程\",\"pages\":[]}");
        main.findViewById(R.id.project_import).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("当前项目未配置首页", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exampleTabCopiesTheExampleAndRunsItInScriptActivity() throws Exception {
        MainActivity main = (MainActivity) StartPathsTest.launch(null);
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.menu_auto_task);
        assertEquals("the home tab stays selected", R.id.menu_home, nav.getSelectedItemId());
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScriptActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("example_session", false));
        assertTrue(ActivityUtils.exampleMode);
        assertTrue(new File(ScriptUtils.getStorageDir(), "pages/home/page.json").isFile());

        ActivityController<ScriptActivity> c = Robolectric.buildActivity(ScriptActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StartPathsTest.shows(c.get().getWindow().getDecorView(), "示例工程"));
        c.pause().stop().destroy();
        assertFalse(ActivityUtils.exampleMode);
        assertEquals("closing the example gives the project storage back", storage.getPath(), ScriptUtils.getStorageDir());
    }

    @Test
    public void accountTabShowsTheAccountPageAndClearsTheProject() throws Exception {
        pushProject();
        MainActivity main = (MainActivity) StartPathsTest.launch(null);
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.menu_account);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(page instanceof AccountFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());

        RecyclerView settings = main.findViewById(R.id.rv_account_settings);
        settings.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        settings.layout(0, 0, 1080, 1920);
        View clear = null;
        for (int i = 0; i < settings.getChildCount(); i++) {
            View row = settings.getChildAt(i);
            if (main.getString(R.string.settings_diagnostics).contentEquals(((TextView) row.findViewById(R.id.setting_title)).getText())) clear = row;
        }
        assertNotNull(clear);
        clear.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the project is cleared", waitFor(() -> "已清空当前项目，共删除 7 项".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, storage.listFiles().length);
        // With no project folder left there is nothing to delete, and the clear still ends.
        assertTrue(storage.delete());
        clear.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "已清空当前项目，共删除 0 项".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void floatingBallSwitchWantsTheOverlayPermissionThenBindsTheBall() throws Exception {
        MainActivity main = (MainActivity) StartPathsTest.launch(null);
        CompoundButton toggle = pressSwitch(main, R.string.nav_float_ball);
        assertFalse(toggle.isChecked());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(main.serviceHolder.floatService);

        ShadowSettings.setCanDrawOverlays(true);
        ball = Robolectric.buildService(FloatService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(main, FloatService.class),
                new ComponentName(app, FloatService.class), ball.get().onBind(new Intent()));
        toggle = pressSwitch(main, R.string.nav_float_ball);
        assertTrue(toggle.isChecked());
        assertSame("the switch binds the floating ball service", ball.get(), main.serviceHolder.floatService);
    }

    @Test
    public void turningCaptureOffStopsWhatTheGrantStarted() throws Exception {
        MainActivity main = (MainActivity) StartPathsTest.launch(null);
        CompoundButton toggle = pressSwitch(main, R.string.nav_screen_capture);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaProjectionService.class.getName(), started.getComponent().getClassName());

        toggle.setPressed(true);
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        Robolectric.buildService(MediaProjectionService.class).create().destroy();
        assertEquals(HttpServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aRefusedScreenCaptureTurnsItsSwitchBackOff() throws Exception {
        MainActivity main = (MainActivity) StartPathsTest.launch(null);
        CompoundButton toggle = pressSwitch(main, R.string.nav_screen_capture);
        assertTrue(toggle.isChecked());
        assertNotNull(main.pendingAction);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle.isChecked());
        assertNull(main.pendingAction);
        assertNull(((MyApplication) main.getApplication()).getMediaProjection());
    }
}
