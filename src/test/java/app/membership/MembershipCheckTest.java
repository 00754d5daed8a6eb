package app.membership;

import static accountserver.LocalAccountServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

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
import app.account.HomeFragment;
import app.auth.AccountInfo;
import app.auth.OrderApi;
import app.util3.AppUtils2;
import auth.ApiResponse;
import top.ralravex.script.MainActivity;
import top.ralravex.script.R;
import top.ralravex.script.ui.home.activity.MembershipPackPayActivity;
import top.ralravex.script.ui.home.activity.MembershipPayCashierActivity;

/** The membership check (AppUtils2.isMembershipActive) and the places where it gates. */
@RunWith(RobolectricTestRunner.class)
public class MembershipCheckTest {
    private LocalAccountServer local;
    private Context ctx;
    private AccountInfo user;
    private ActivityController<? extends Activity> screen;

    @Before
    public void signIn() throws Exception {
        local = new LocalAccountServer().start();
        ctx = RuntimeEnvironment.getApplication();
        user = local.register("member@example.com", "secret123");
        AppUtils2.saveAccountInfo(ctx, user);
    }

    @After
    public void stop() {
        if (screen != null) screen.pause().stop().destroy();
        local.stop();
    }

    /** A scan order for the package, paid by test code. */
    private void pay(long packageId) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("package_id", packageId);
        ApiResponse order = OrderApi.postJson(ctx, "/orders/scan", body, user.jwt);
        local.markPaid(order.data.substring(order.data.lastIndexOf('/') + 1));
    }

    private MainActivity home() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        screen = c;
        return c.get();
    }

    private AccountFragment accountPage() {
        MainActivity main = home();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.menu_account);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof AccountFragment);
        return (AccountFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    @Test
    public void membershipIsActiveOnlyBeforeAStoredExpiry() {
        long now = System.currentTimeMillis() / 1000L;
        assertFalse(AppUtils2.isMembershipActive(ctx));
        AppUtils2.getAccountPrefs(ctx).putLong("acc_membership_expires_at", now - 60);
        assertFalse(AppUtils2.isMembershipActive(ctx));
        AppUtils2.getAccountPrefs(ctx).putLong("acc_membership_expires_at", now + 3600);
        assertTrue(AppUtils2.isMembershipActive(ctx));
    }

    @Test
    public void aNonMembersCardOpensThePackScreen() {
        AccountFragment page = accountPage();
        waitUntil(() -> page.loggedInView.getVisibility() == View.VISIBLE);
        page.vipLayout.performClick();

        Intent next = shadowOf(page.requireActivity()).getNextStartedActivity();
        assertEquals(MembershipPackPayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.icon_card_arrow).getVisibility());
    }

    @Test
    public void aMembersCardShowsTheExpiryAndOpensNothing() {
        pay(1);
        AccountFragment page = accountPage();
        waitUntil(() -> page.expiryText.getText().toString().startsWith("有效期至 "));

        assertTrue(AppUtils2.isMembershipActive(ctx));
        assertFalse(page.vipLayout.isClickable());
        assertEquals(View.GONE, page.requireView().findViewById(R.id.icon_card_arrow).getVisibility());
        page.vipLayout.performClick();
        assertNull(shadowOf(page.requireActivity()).getNextStartedActivity());

        pay(3);
        ((ActivityController<?>) screen).pause().resume();
        waitUntil(() -> "永久会员".equals(page.expiryText.getText().toString()));
    }

    @Test
    public void thePayScreensCloseForAMember() {
        pay(1);
        ActivityController<MembershipPackPayActivity> pack = Robolectric.buildActivity(MembershipPackPayActivity.class).setup();
        screen = pack;
        waitUntil(() -> pack.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pack.get()).getResultCode());
        assertEquals(ctx.getString(R.string.pack_already_member), ShadowToast.getTextOfLatestToast());

        Intent intent = new Intent(ctx, MembershipPayCashierActivity.class).putExtra("package_id", 2L);
        ActivityController<MembershipPayCashierActivity> cashier = Robolectric.buildActivity(MembershipPayCashierActivity.class, intent).setup();
        waitUntil(() -> cashier.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cashier.get()).getResultCode());
        cashier.pause().stop().destroy();
    }

    private String packDialogText(HomeFragment home) {
        home.importProject();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil(() -> ShadowDialog.getLatestDialog() != loading && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = d.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText()) + "|" + message.getText();
    }

    @Test
    public void packingTheProjectNeedsAMembership() {
        MainActivity main = home();
        HomeFragment homePage = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(packDialogText(homePage).contains(ctx.getString(R.string.membership_upgrade_dialog_title)));

        pay(1);
        assertTrue(packDialogText(homePage).contains(ctx.getString(R.string.packager_not_installed_title)));
    }
}
