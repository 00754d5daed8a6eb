package app.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.account.FragmentDialogListener;
import app.account.HomeFragment;
import downloadhost.DownloadHost;
import top.ralravex.script.MainActivity;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.project.Project;

/** The packager APK download of the home screen, from the URL in the project's config, against the download host on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PackagerDownloadTest {
    private HttpServer host;
    private File config;

    @After
    public void stop() {
        if (host != null) host.stop(0);
        if (config != null) config.delete();
        Project.clear();
    }

    private HomeFragment homeFragment(MainActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) return (HomeFragment) f;
        }
        throw new AssertionError("no home fragment");
    }

    /** The install button's listener builds the packager: waits (bounded) until its progress dialog closes. */
    private void install(MainActivity home, String url) throws Exception {
        config = new File(ScriptUtils.getStorageDir(), "ralravexScript.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("{\"packagerApkUrl\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
        Project.clear();
        new FragmentDialogListener(homeFragment(home), 1).onClick(null, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("the download did not finish", progress.isShowing());
    }

    @Test
    public void downloadsTheApkAndHandsItToTheInstaller() throws Exception {
        File root = Files.createTempDirectory("downloads").toFile();
        byte[] apk = new byte[80_000];
        new Random(7).nextBytes(apk);
        File served = new File(root, "assets/apk/packager-app-release.apk");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), apk);
        host = DownloadHost.start(0, root);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        install(home, "http://127.0.0.1:" + host.getAddress().getPort() + "/assets/apk/packager-app-release.apk");
        File saved = new File(home.getCacheDir(), "pack-export/packager-release.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent installer = shadowOf(home.getApplication()).getNextStartedActivity();
        assertNotNull(installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // A missing file on the host is a failed download, told in a dialog.
        install(home, "http://127.0.0.1:" + host.getAddress().getPort() + "/assets/apk/missing.apk");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(saved.exists() && saved.length() > 0);
    }
}
