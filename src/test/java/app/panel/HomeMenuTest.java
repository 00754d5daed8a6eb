package app.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import downloadhost.DownloadHost;
import top.ralravex.script.MainActivity;
import top.ralravex.script.R;
import top.ralravex.script.ui.home.LogActivity;
import top.ralravex.script.ui.home.activity.OpenSourceActivity;
import top.ralravex.script.ui.home.activity.SystemInfoActivity;
import updateserver.UpdateServer;

/** The home screen's "more" menu: its four entries, and the update check against the update server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    private MainActivity home;
    private HttpServer server;
    private File releases;

    @Before
    public void openHome() throws IOException {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        releases = Files.createTempDirectory("releases").toFile();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
        System.clearProperty("ralravex.updates.base");
    }

    /** Opens the popup from its button and taps the entry with that title. */
    private void tapEntry(int title) {
        home.findViewById(R.id.popup_more_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String text = home.getString(title);
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String name : g.getViewRootNames()) {
            View root = g.getRootView(name);
            boolean popup = root.isShown() && root.getClass().getSimpleName().equals("PopupDecorView");
            View entry = popup ? find(root, text) : null;
            if (entry != null) {
                entry.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /** Runs entry 2 and waits (bounded) for the dialog that replaces the progress dialog. */
    private AlertDialog checkForUpdate() throws InterruptedException {
        int before = ShadowDialog.getShownDialogs().size();
        tapEntry(R.string.popup_update);
        assertEquals("no progress dialog", before + 1, Math.min(before + 1, ShadowDialog.getShownDialogs().size()));
        Dialog progress = ShadowDialog.getShownDialogs().get(before);
        assertTrue(texts(progress.getWindow().getDecorView()).contains("正在检查应用更新"));
        for (int i = 0; i < 500 && ShadowDialog.getShownDialogs().size() < before + 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals("the update check did not finish", before + 2, shown.size());
        assertFalse(progress.isShowing());
        return (AlertDialog) shown.get(before + 1);
    }

    private void serveUpdates(String... releaseNames) throws IOException {
        for (String name : releaseNames) Files.write(new File(releases, name).toPath(), new byte[]{1, 2, 3});
        server = UpdateServer.start(0, releases);
        System.setProperty("ralravex.updates.base", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test
    public void systemInfoEntryShowsThisAppAndDevice() {
        tapEntry(R.string.popup_system_info);
        Intent intent = nextStarted();
        assertEquals(SystemInfoActivity.class.getName(), intent.getComponent().getClassName());
        SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class, intent).setup().get();
        assertEquals(home.getPackageName(), info.packageNameText.getText().toString());
        assertEquals("1.0  ·  1", info.versionText.getText().toString());
        assertEquals("API " + android.os.Build.VERSION.SDK_INT, info.apiLevelText.getText().toString());
    }

    @Test
    public void openSourceEntryListsTheLibraries() {
        tapEntry(R.string.popup_open_source);
        Intent intent = nextStarted();
        assertEquals(OpenSourceActivity.class.getName(), intent.getComponent().getClassName());
        OpenSourceActivity about = Robolectric.buildActivity(OpenSourceActivity.class, intent).setup().get();
        assertTrue(texts(about.getWindow().getDecorView()).contains("https://github.com/mozilla/rhino"));
    }

    @Test
    public void logEntryOpensTheLogScreen() {
        tapEntry(R.string.popup_logs);
        assertEquals(LogActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void updateEntryOffersTheNewerReleaseAndOpensItsDownload() throws Exception {
        serveUpdates("1-1.0.apk", "2-1.1.apk");
        AlertDialog offer = checkForUpdate();
        String shown = texts(offer.getWindow().getDecorView());
        assertTrue(shown, shown.contains("发现新版本") && shown.contains("当前版本: 1.0") && shown.contains("最新版本: 1.1"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/download/2-1.1.apk", view.getDataString());
    }

    @Test
    public void updateCheckOutcomes() throws Exception {
        // No newer release than the installed version code 1.
        serveUpdates("1-1.0.apk");
        assertTrue(texts(checkForUpdate().getWindow().getDecorView()).contains("当前已是最新版本"));
        server.stop(0);

        // A server that answers the check with another status than 200.
        server = DownloadHost.start(0, releases);
        System.setProperty("ralravex.updates.base", "http://127.0.0.1:" + server.getAddress().getPort());
        assertTrue(texts(checkForUpdate().getWindow().getDecorView()).contains("服务器返回 404"));
        server.stop(0);
        server = null;

        // Nothing listens at the address.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("ralravex.updates.base", "http://127.0.0.1:" + port);
        String shown = texts(checkForUpdate().getWindow().getDecorView());
        assertTrue(shown, shown.contains("检查更新失败"));
    }
}
