package app.membership;

import static accountserver.LocalAccountServer.runFor;
import static accountserver.LocalAccountServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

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
import app.auth.AccountInfo;
import app.auth.MembershipPlan;
import app.util3.AppUtils2;
import top.ralravex.script.R;
import top.ralravex.script.ui.home.activity.MembershipPackPayActivity;
import top.ralravex.script.ui.home.activity.MembershipPayCashierActivity;

/** The package list, the promo check and the cashier, against the account stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MembershipPayTest {
    private LocalAccountServer local;
    private Context ctx;
    private ActivityController<? extends Activity> screen;

    @Before
    public void signIn() throws Exception {
        local = new LocalAccountServer().start();
        ctx = RuntimeEnvironment.getApplication();
        AccountInfo user = local.register("payer@example.com", "secret123");
        AppUtils2.saveAccountInfo(ctx, user);
    }

    @After
    public void stop() {
        if (screen != null) screen.pause().stop().destroy();
        local.stop();
    }

    private MembershipPackPayActivity packScreen() {
        ActivityController<MembershipPackPayActivity> c = Robolectric.buildActivity(MembershipPackPayActivity.class).setup();
        screen = c;
        MembershipPackPayActivity a = c.get();
        waitUntil(() -> !a.packageAdapter.items.isEmpty());
        return a;
    }

    private static String rowPrice(MembershipPackPayActivity a, int position) {
        a.recyclerView.measure(0, 0);
        a.recyclerView.layout(0, 0, 1080, 4000);
        return ((TextView) a.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pack_price)).getText().toString();
    }

    private MembershipPayCashierActivity cashier(String activationCode) {
        Intent intent = new Intent(ctx, MembershipPayCashierActivity.class)
                .putExtra("package_id", 1L).putExtra("package_name", "月度会员").putExtra("price_display", "19.90");
        if (activationCode != null) intent.putExtra("activation_code", activationCode);
        ActivityController<MembershipPayCashierActivity> c = Robolectric.buildActivity(MembershipPayCashierActivity.class, intent).setup();
        screen = c;
        MembershipPayCashierActivity a = c.get();
        waitUntil(() -> a.appPayButton.isEnabled() && a.scanPayButton.isEnabled());
        return a;
    }

    /** Taps scan pay and reads the order number out of the QR code that the dialog shows. */
    private String scanOrder(MembershipPayCashierActivity a) throws Exception {
        a.scanPayButton.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        Bitmap qr = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.pay_qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(url, url.startsWith(local.base() + "/pay/"));
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static void confirmPaid() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void packScreenListsTheServersPackages() {
        MembershipPackPayActivity a = packScreen();

        assertEquals(3, a.packageAdapter.items.size());
        assertEquals("月度会员", ((MembershipPlan) a.packageAdapter.items.get(0)).name);
        assertEquals("¥19.90", rowPrice(a, 0));
        assertEquals(1L, a.packageAdapter.getSelectedItem().id);
        assertTrue(a.submitButton.isEnabled());
    }

    @Test
    public void promoCodePricesThePackageAndGoesToTheCashier() {
        MembershipPackPayActivity a = packScreen();
        a.codeInput.setText("PRO00000000".equals(local.promoCode()) ? "PRO00000001" : "PRO00000000");
        waitUntil(() -> "优惠码无效".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(a.resultCache.get(1L));

        a.codeInput.setText(local.promoCode().toLowerCase());
        waitUntil(() -> a.resultCache.get(1L) != null);
        assertEquals("¥15.92", rowPrice(a, 0));
        assertEquals("8", ((PromoInfo) a.resultCache.get(1L)).discountRate);

        a.submitButton.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MembershipPayCashierActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("15.92", next.getStringExtra("price_display"));
        assertEquals("19.90", next.getStringExtra("original_amount"));
        assertEquals(local.promoCode(), next.getStringExtra("activation_code"));
    }

    @Test
    public void appPayEndsUnpaid() {
        MembershipPayCashierActivity a = cashier(null);
        a.appPayButton.performClick();
        waitUntil(() -> !a.appLoading);

        assertEquals("本机测试服务未接入支付宝 App 支付，订单未创建", ShadowToast.getTextOfLatestToast());
        assertEquals(0L, AppUtils2.getMembershipExpiresAt(ctx));
        assertEquals(0L, local.expiresAt("payer@example.com"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void scanPayLeftUnpaidKeepsTheMembershipUnchanged() throws Exception {
        MembershipPayCashierActivity a = cashier(local.promoCode());
        String orderNo = scanOrder(a);
        assertEquals("15.92", local.orderAmount(orderNo));
        confirmPaid();
        runFor(3000);

        assertFalse(local.paid(orderNo));
        assertFalse(a.isFinishing());
        assertEquals(0L, AppUtils2.getMembershipExpiresAt(ctx));
        assertFalse(AppUtils2.isMembershipActive(ctx));
    }

    @Test
    public void aPaidScanOrderRaisesTheExpiryAndClosesTheCashier() throws Exception {
        MembershipPayCashierActivity a = cashier(local.promoCode());
        local.markPaid(scanOrder(a));
        confirmPaid();
        waitUntil(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(ctx.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        assertEquals(local.expiresAt("payer@example.com"), AppUtils2.getMembershipExpiresAt(ctx));
        assertTrue(AppUtils2.isMembershipActive(ctx));
        assertEquals(local.promoCode(), AppUtils2.getActivationCode(a));
    }
}
