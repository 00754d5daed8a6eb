package app.auth;

import static accountserver.LocalAccountServer.codeIn;
import static accountserver.LocalAccountServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import accountserver.LocalAccountServer;
import app.account.AccountFragment;
import app.util3.AppUtils2;
import top.ralravex.script.MainActivity;
import top.ralravex.script.R;

/** Sign-in from the account page of the home screen, against the account stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest {
    private LocalAccountServer local;
    private Context ctx;
    private ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        local = new LocalAccountServer().start();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        if (main != null) main.pause().stop().destroy();
        local.stop();
    }

    private AccountFragment accountPage() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) main.get().findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.menu_account);
        waitUntil(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof AccountFragment);
        Fragment page = main.get().getSupportFragmentManager().findFragmentById(R.id.content_main);
        return (AccountFragment) page;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void type(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    private static void tap(int id) {
        dialog().findViewById(id).performClick();
    }

    private static String shown(int id) {
        TextView v = dialog().findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /** The login button opens the login dialog. */
    private void openLoginDialog(AccountFragment page) {
        page.requireView().findViewById(R.id.btn_login).performClick();
        assertTrue(dialog().findViewById(R.id.auth_login_submit) != null);
    }

    private void logIn(String email, String password) {
        type(R.id.auth_input_email, email);
        type(R.id.auth_input_password, password);
        tap(R.id.auth_login_submit);
    }

    @Test
    public void registerWithTheMailedCodeSignsIn() {
        AccountFragment page = accountPage();
        page.requireView().findViewById(R.id.btn_register).performClick();
        type(R.id.auth_input_email, "new.user@example.com");
        tap(R.id.auth_register_send);
        waitUntil(() -> !shown(R.id.auth_register_hint).isEmpty());
        type(R.id.auth_register_code, codeIn(shown(R.id.auth_register_hint)));
        type(R.id.auth_input_password, "secret123");
        tap(R.id.auth_register_agree);
        tap(R.id.auth_register_submit);
        waitUntil(() -> page.loggedInView.getVisibility() == View.VISIBLE);

        assertEquals("new.user", page.nameText.getText().toString());
        assertEquals("new.user@example.com", page.emailText.getText().toString());
        assertEquals(local.token("new.user@example.com"), AppUtils2.getJwt(ctx));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void logInFromTheLoginDialog() {
        local.register("ann@example.com", "secret123");
        AccountFragment page = accountPage();
        openLoginDialog(page);
        logIn("ann@example.com", "secret123");
        waitUntil(() -> page.loggedInView.getVisibility() == View.VISIBLE);

        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(local.token("ann@example.com"), AppUtils2.getJwt(ctx));
        assertEquals(page.getString(R.string.account_member_center_current_version), page.expiryText.getText().toString());
    }

    @Test
    public void accountPageShowsTheServersAccountOnResume() {
        AppUtils2.saveAccountInfo(ctx, local.register("bob@example.com", "secret123"));
        local.rename("bob@example.com", "Bob B");
        AccountFragment page = accountPage();
        waitUntil(() -> "Bob B".equals(page.nameText.getText().toString()));

        assertEquals(View.VISIBLE, page.loggedInView.getVisibility());
        assertEquals(View.GONE, page.loggedOutView.getVisibility());
        assertEquals("bob@example.com", page.emailText.getText().toString());
        assertTrue(page.vipLayout.isClickable());
    }

    @Test
    public void resetPasswordWithTheMailedCode() {
        local.register("cat@example.com", "secret123");
        AccountFragment page = accountPage();
        openLoginDialog(page);
        tap(R.id.auth_link_forgot);
        type(R.id.auth_reset_email, "cat@example.com");
        tap(R.id.auth_reset_send);
        waitUntil(() -> !shown(R.id.auth_reset_hint).isEmpty());
        type(R.id.auth_reset_code, codeIn(shown(R.id.auth_reset_hint)));
        type(R.id.auth_reset_password, "changed456");
        tap(R.id.auth_reset_submit);
        waitUntil(() -> dialog().findViewById(R.id.auth_login_submit) != null);

        assertEquals("密码已重置，请重新登录", ShadowToast.getTextOfLatestToast());
        HashMap<String, Object> body = new HashMap<>();
        body.put("email", "cat@example.com");
        body.put("password", "secret123");
        assertFalse(AuthApi.login("https://service.example/api/script/auth/login", body).success);
        body.put("password", "changed456");
        assertTrue(AuthApi.login("https://service.example/api/script/auth/login", body).success);
    }

    @Test
    public void aWrongPasswordStaysSignedOut() {
        local.register("dan@example.com", "secret123");
        AccountFragment page = accountPage();
        openLoginDialog(page);
        logIn("dan@example.com", "wrong-password");
        waitUntil(() -> !shown(R.id.auth_login_message).isEmpty());

        assertEquals("邮箱或密码错误", shown(R.id.auth_login_message));
        assertFalse(AppUtils2.isLoggedIn(ctx));
        assertEquals(View.VISIBLE, page.loggedOutView.getVisibility());
    }

    @Test
    public void aWrongCodeDoesNotRegister() {
        AccountFragment page = accountPage();
        page.requireView().findViewById(R.id.btn_register).performClick();
        type(R.id.auth_input_email, "eve@example.com");
        tap(R.id.auth_register_send);
        waitUntil(() -> !shown(R.id.auth_register_hint).isEmpty());
        String code = codeIn(shown(R.id.auth_register_hint));
        type(R.id.auth_register_code, code.equals("000000") ? "111111" : "000000");
        type(R.id.auth_input_password, "secret123");
        tap(R.id.auth_register_agree);
        tap(R.id.auth_register_submit);
        waitUntil(() -> !shown(R.id.auth_register_error).isEmpty());

        assertEquals("验证码错误或已过期", shown(R.id.auth_register_error));
        assertFalse(local.registered("eve@example.com"));
        assertFalse(AppUtils2.isLoggedIn(ctx));
    }

    @Test
    public void anUnreachableServerIsANetworkError() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("ralravex.service.base", "http://127.0.0.1:" + closed);
        AccountFragment page = accountPage();
        openLoginDialog(page);
        logIn("fay@example.com", "secret123");
        waitUntil(() -> !shown(R.id.auth_login_message).isEmpty());

        assertTrue(shown(R.id.auth_login_message), shown(R.id.auth_login_message).startsWith("网络异常："));
        assertFalse(AppUtils2.isLoggedIn(ctx));
    }

    @Test
    public void aLoginOnAnotherDeviceSignsThisOneOut() {
        AppUtils2.saveAccountInfo(ctx, local.register("gus@example.com", "secret123"));
        HashMap<String, Object> body = new HashMap<>();
        body.put("email", "gus@example.com");
        body.put("password", "secret123");
        assertTrue(AuthApi.login("https://service.example/api/script/auth/login", body).success);
        AccountFragment page = accountPage();
        waitUntil(() -> page.loggedOutView.getVisibility() == View.VISIBLE);

        assertFalse(AppUtils2.isLoggedIn(ctx));
        assertEquals("未登录或登录已失效", ShadowToast.getTextOfLatestToast());
    }
}
