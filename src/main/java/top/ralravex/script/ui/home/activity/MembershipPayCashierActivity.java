/*
 * Shows the checkout summary for one pack passed in through intent extras and offers two payment
 * routes, in-app and QR scan. Each route sends an OrderRequestTask to the background executor.
 * setAppOrderLoading and setScanOrderLoading let only one route be marked loading at a time. The
 * static callbacks clear that state and then show an error or a QR dialog, or pass a successful
 * in-app result to CashierRefreshTask. pollOrderStatus blocks with Thread.sleep, so it must run
 * off the main thread; it treats the order as paid once the membership expiry rises above the
 * value captured before ordering, and reports through CashierActionTask posts to mainHandler. The
 * shared destroyed flag stops that poll: the start methods and onDestroy set it, and a successful
 * in-app result clears it.
 */
package top.ralravex.script.ui.home.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import auth.ApiResponse;
import app.auth.AuthApi;
import app.auth.StatusResult;

import executor.BackgroundExecutor;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import listener.CallbackAction;

import app.membership.CashierActionTask;
import app.membership.CashierClickListener;
import app.membership.CashierDismissListener;
import app.membership.CashierRefreshTask;
import app.membership.OrderRequestTask;

import app.util3.AppUtils2;

import session.DialogState;

import top.ralravex.script.R;
import top.ralravex.script.service.alipay.PayResult;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

public class MembershipPayCashierActivity extends AppCompatActivity {

    /**
     * Same PRO-plus-eight-digits form as the pack list; the extra and the saved code are trimmed
     * and upper-cased before matching.
     */
    public static final Pattern ACTIVATION_CODE_PATTERN = Pattern.compile("^PRO\\d{8}$");

    public TextView totalText;
    public MaterialButton appPayButton;
    public MaterialButton scanPayButton;
    public ProgressBar scanProgress;
    public ProgressBar appProgress;

    public String packageName;
    public long packageId;
    public String priceDisplay;
    public String durationLine;
    public String activationCode;
    public String originalAmount;
    public String discountRate;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The start methods ignore taps while their own flag is set, and show a toast instead while
     * the other route's flag is set.
     */
    public boolean scanLoading = false;
    public boolean appLoading = false;
    /**
     * pollOrderStatus reads this before and after each sleep; once it is true, the poll ends.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    public static void onScanOrderResult(MembershipPayCashierActivity activity, ApiResponse response, long beforeExpires) {
        // Loading is cleared before the finishing check, so the spinner and buttons reset even
        // when no dialog follows.
        activity.setScanOrderLoading(false);
        if (activity.isFinishing()) return;
        if (!response.success) {
            String message = response.message;
            Toast.makeText(activity, TextUtils.isEmpty(message) ? activity.getString(R.string.pay_order_failed) : message, Toast.LENGTH_LONG).show();
            return;
        }
        // The payload is cast to a string and has every double quote removed, so a quoted value is
        // encoded without its quotes.
        String qrContent = (String) response.data;
        if (TextUtils.isEmpty(qrContent)) {
            Toast.makeText(activity, R.string.pay_qr_empty, Toast.LENGTH_LONG).show();
            return;
        }
        String content = qrContent.replace("\"", "");
        LayoutInflater inflater = activity.getLayoutInflater();
        Bitmap bitmap = null;
        View dialogView = inflater.inflate(R.layout.dialog_pay_qr, null);
        ImageView qrImage = (ImageView) dialogView.findViewById(R.id.pay_qr_image);
        int qrSize = activity.getResources().getDimensionPixelSize(R.dimen.pay_qr_size);
        try {
            // The size is raised to at least 64 px, and the bitmap is filled pixel by pixel: black
            // where the matrix bit is set, white elsewhere.
            int size = Math.max(64, qrSize);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, null);
            Bitmap qrBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    qrBitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            bitmap = qrBitmap;
        } catch (WriterException e) {
            Log.d("debug", "二维码生成失败：" + e.getMessage());
        }
        // bitmap stays null only when encoding threw, so the dialog never opens without an image.
        if (bitmap == null) {
            Toast.makeText(activity, R.string.pay_qr_generate_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        qrImage.setImageBitmap(bitmap);
        // Not cancelable, so only the confirm button closes it, and that button's listener
        // receives the expiry captured before the order.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0);
        builder.setCancelable(false);
        builder.setTitle(R.string.pay_qr_dialog_title);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.pay_qr_dialog_confirm, new CashierDismissListener(activity, beforeExpires));
        builder.show();
    }

    public static void onAppOrderFailed(MembershipPayCashierActivity activity, ApiResponse response) {
        activity.setAppOrderLoading(false);
        // Like the scan callback, this resets loading first; the toast falls back to a generic
        // failure text when the response has no message.
        if (!activity.isFinishing()) {
            String message = response.message;
            Toast.makeText(activity, TextUtils.isEmpty(message) ? activity.getString(R.string.pay_order_failed) : message, Toast.LENGTH_LONG).show();
        }
    }

    public static void onAlipayResult(MembershipPayCashierActivity activity, Map map, long beforeExpires) {
        if (activity.isFinishing()) {
            activity.setAppOrderLoading(false);
            return;
        }
        PayResult result = new PayResult(map);
        // Only status "9000" counts as success; any other status shows the result memo or a
        // generic failure text.
        if (!"9000".equals(result.getResultStatus())) {
            activity.setAppOrderLoading(false);
            String memo = result.getMemo();
            Toast.makeText(activity, TextUtils.isEmpty(memo) ? activity.getString(R.string.pay_failed) : memo, Toast.LENGTH_LONG).show();
            return;
        }
        activity.setAppOrderLoading(false);
        // Clears the flag that startAppPay set, because pollOrderStatus stops while it is true,
        // then refreshes in the background with the pre-order expiry.
        activity.destroyed.set(false);
        BackgroundExecutor.execute(new CashierRefreshTask(activity, beforeExpires, 0));
    }

    public static void startScanPay(MembershipPayCashierActivity activity) {
        // A missing package or a scan already running returns silently, while an in-app payment in
        // progress gets a toast.
        if (activity.packageId <= 0 || activity.scanLoading) return;
        if (activity.appLoading) { Toast.makeText(activity, R.string.pay_processing_app, Toast.LENGTH_SHORT).show(); return; }

        // Skips the pressed-state animation, then sets the flag so a poll still running from an
        // earlier order stops.
        activity.scanPayButton.jumpDrawablesToCurrentState();
        activity.destroyed.set(true);

        // The token is read again at tap time; if it is empty the screen closes.
        String jwt = AppUtils2.getJwt(activity);
        if (TextUtils.isEmpty(jwt)) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }

        activity.setScanOrderLoading(true);
        // Captured before the order is sent, so a later status check can tell whether the
        // membership was extended.
        long beforeExpires = AppUtils2.getMembershipExpiresAt(activity);
        String code = activity.activationCode;
        BackgroundExecutor.execute(new OrderRequestTask(activity, jwt, code, beforeExpires, 1));
    }

    /**
     * Strips one leading full-width or half-width yen sign plus surrounding spaces, e.g. " ¥
     * 12.50" gives "12.50"; null gives an empty string.
     */
    public static String normalizeAmount(String amount) {
        if (amount == null) return "";
        String trimmed = amount.trim();
        return trimmed.startsWith("\uffe5") || trimmed.startsWith("\u00a5") ? trimmed.substring(1).trim() : trimmed;
    }

    /**
     * Returns -1.0 for null, empty or unparseable text, so callers treat a negative result as
     * missing: "abc" gives -1.0, "¥80" gives 80.0.
     */
    public static double parseAmount(String amount) {
        String normalized = normalizeAmount(amount);
        if (normalized.isEmpty()) return -1.0;
        try {
            return Double.parseDouble(normalized);
        } catch (NumberFormatException e) {
            return -1.0;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_membership_pay_cashier);

        View root = findViewById(R.id.root_pay);
        CallbackAction insetsListener = new CallbackAction(26);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);

        Intent intent = getIntent();
        packageId = intent.getLongExtra("package_id", 0);
        packageName = intent.getStringExtra("package_name");
        priceDisplay = intent.getStringExtra("price_display");
        durationLine = intent.getStringExtra("duration_line");
        String originalExtra = intent.getStringExtra("original_amount");
        // Blank original-amount and discount extras become null, so the discount logic treats them
        // as absent.
        originalAmount = originalExtra == null || originalExtra.trim().isEmpty() ? null : originalExtra.trim();
        String discountExtra = intent.getStringExtra("discount_rate");
        discountRate = discountExtra == null || discountExtra.trim().isEmpty() ? null : discountExtra.trim();
        activationCode = intent.getStringExtra("activation_code");
        // An activation code extra that fails the pattern is dropped, and the saved code is then
        // tried under the same rule.
        if (activationCode != null) {
            String upper = activationCode.trim().toUpperCase();
            activationCode = ACTIVATION_CODE_PATTERN.matcher(upper).matches() ? upper : null;
        }
        if (activationCode == null) {
            String closeKey = AppUtils2.getActivationCode(this);
            if (closeKey != null) {
                String closeKeyUpper = closeKey.trim().toUpperCase();
                if (ACTIVATION_CODE_PATTERN.matcher(closeKeyUpper).matches()) {
                    activationCode = closeKeyUpper;
                }
            }
        }

        String jwt = AppUtils2.getJwt(this);
        // A missing token or a package id of 0 or less ends the screen before any view is filled.
        if (TextUtils.isEmpty(jwt) || packageId <= 0) {
            Toast.makeText(this, "参数无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar_pay);
        toolbar.setNavigationOnClickListener(new CashierClickListener(this, 0));

        TextView nameText = findViewById(R.id.pay_pkg_name);
        TextView durationTextView = findViewById(R.id.pay_pkg_duration);
        totalText = findViewById(R.id.pay_total_amount);

        nameText.setText(TextUtils.isEmpty(packageName) ? "—" : packageName);
        durationTextView.setText(TextUtils.isEmpty(durationLine) ? "" : durationLine);
        durationTextView.setVisibility(TextUtils.isEmpty(durationLine) ? View.GONE : View.VISIBLE);
        totalText.setText(getString(R.string.pay_total_amount, !TextUtils.isEmpty(priceDisplay) ? priceDisplay : "—"));

        View activationCodeRow = findViewById(R.id.pay_activation_code_row);
        TextView activationCodeText = findViewById(R.id.pay_activation_code);
        View originalPriceRow = findViewById(R.id.pay_original_price_row);
        TextView originalPriceText = findViewById(R.id.pay_original_price);
        View discountRow = findViewById(R.id.pay_discount_row);
        TextView discountAmountText = findViewById(R.id.pay_discount_amount);

        View divider = findViewById(R.id.pay_activation_divider);
        boolean hasActivationCode = !TextUtils.isEmpty(activationCode);
        if (activationCodeRow != null) {
            activationCodeRow.setVisibility(hasActivationCode ? View.VISIBLE : View.GONE);
        }
        if (activationCodeText != null && hasActivationCode) {
            activationCodeText.setText(activationCode);
        }

        // ── 折扣/原价逻辑 ──
        String normalizedPrice      = normalizeAmount(priceDisplay);
        String normalizedOriginal   = normalizeAmount(originalAmount);
        // With no original amount the price takes its place, so comparing the two amounts alone
        // cannot show a discount.
        if (TextUtils.isEmpty(normalizedOriginal)) normalizedOriginal = normalizedPrice;

        double priceValue    = parseAmount(normalizedPrice);
        double originalValue = parseAmount(normalizedOriginal);
        double discountValue = parseAmount(discountRate);
        // A discount shows when a positive rate is given, or when the original exceeds a parsed
        // price by more than 0.0001; price "¥80" with original "100" and no rate gives true.
        boolean hasDiscount  = (discountValue > 0.0001)
                || ((originalValue > 0) && (priceValue >= 0)
                    && (originalValue - priceValue > 0.0001));

        if (originalPriceRow != null) {
            originalPriceRow.setVisibility(hasDiscount ? View.VISIBLE : View.GONE);
        }
        if (originalPriceText != null && hasDiscount) {
            originalPriceText.setText(getString(R.string.pay_total_amount, normalizedOriginal));
        }

        if (discountRow != null) {
            discountRow.setVisibility(hasDiscount ? View.VISIBLE : View.GONE);
        }
        if (discountAmountText != null && hasDiscount) {
            // The saving is never negative and prints with no decimals when it is within 0.0001 of
            // a whole number: 100 - 80 gives "20", 100 - 79.9 gives "20.10".
            double saving = Math.max(0, originalValue - priceValue);
            String savingText = Math.abs(saving - Math.rint(saving)) < 0.0001
                    ? String.valueOf((long) Math.rint(saving))
                    : String.format(Locale.US, "%.2f", saving);

            if (discountValue > 0.0001) {
                String rateText;
                // Whole rates print as integers (8.0 gives "8"); other rates get two decimals and
                // lose one trailing zero (8.5 gives "8.50", then "8.5").
                if (Math.abs(discountValue - Math.rint(discountValue)) < 0.0001) {
                    rateText = String.valueOf((long) Math.rint(discountValue));
                } else {
                    rateText = String.format(Locale.US, "%.2f", discountValue);
                    if (rateText.endsWith("0")) rateText = rateText.substring(0, rateText.length() - 1);
                    if (rateText.endsWith("."))  rateText = rateText.substring(0, rateText.length() - 1);
                }
                discountAmountText.setText(getString(R.string.pay_discount_with_rate, rateText, savingText));
            } else {
                discountAmountText.setText(getString(R.string.pay_discount_without_rate, savingText));
            }
        }

        if (divider != null) {
            // The divider shows whenever the activation code row or the discount rows are visible.
            divider.setVisibility((hasActivationCode || hasDiscount) ? View.VISIBLE : View.GONE);
        }

        appPayButton = findViewById(R.id.btn_pay_app);
        scanPayButton = findViewById(R.id.btn_pay_scan);
        scanProgress = findViewById(R.id.progress_scan_pay);
        appProgress = findViewById(R.id.progress_app_pay);

        appPayButton.setOnClickListener(new CashierClickListener(this, 1));
        scanPayButton.setOnClickListener(new CashierClickListener(this, 2));

        // Both buttons start disabled before the background task is sent; updateButtons is the
        // method here that enables them again.
        appPayButton.setEnabled(false);
        scanPayButton.setEnabled(false);

        BackgroundExecutor.execute(new CashierActionTask(this, 3));
    }

    public final void pollOrderStatus(long beforeExpires) {
        Handler handler = this.mainHandler;
        // At most 45 checks, one every 2 s, so roughly 90 s pass before the timeout action is
        // posted.
        for (int i = 0; i < 45; i++) {
            AtomicBoolean destroyed = this.destroyed;
            // If the flag is set at the top of a pass, the loop breaks and still posts the timeout
            // action; if it is set during the sleep, the method returns without posting anything.
            if (destroyed.get()) break;
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                // Restores the interrupt status and returns without posting any outcome.
                Thread.currentThread().interrupt();
                return;
            }
            if (destroyed.get()) return;

            StatusResult result = AuthApi.fetchAccount(getApplicationContext());
            // A failed fetch that handleAuthFailure reports as handled ends the poll with action
            // 0.
            if (!result.success && DialogState.handleAuthFailure(getApplicationContext(), this, result.message)) {
                handler.post(new CashierActionTask(this, 0));
                return;
            }
            // Success needs a successful fetch, a stored expiry later than the pre-order value and
            // an active membership; action 1 is then posted.
            if (result.success
                    && AppUtils2.getMembershipExpiresAt(getApplicationContext()) > beforeExpires
                    && AppUtils2.isMembershipActive(getApplicationContext())) {
                handler.post(new CashierActionTask(this, 1));
                return;
            }
        }
        handler.post(new CashierActionTask(this, 2));
    }

    public static void startAppPay(MembershipPayCashierActivity activity) {
        // Mirrors startScanPay with the roles swapped: an in-app order already running returns
        // silently, and a scan in progress gets its own toast.
        if (activity.packageId <= 0 || activity.appLoading) return;
        if (activity.scanLoading) { Toast.makeText(activity, R.string.pay_processing_other, Toast.LENGTH_SHORT).show(); return; }

        activity.appPayButton.jumpDrawablesToCurrentState();
        activity.destroyed.set(true);

        String jwt = AppUtils2.getJwt(activity);
        if (TextUtils.isEmpty(jwt)) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }

        activity.setAppOrderLoading(true);
        long beforeExpires = AppUtils2.getMembershipExpiresAt(activity);
        String code = activity.activationCode;
        BackgroundExecutor.execute(new OrderRequestTask(activity, jwt, code, beforeExpires, 0));
    }

    public final void updateButtons() {
        // Each button is disabled only while the other route loads; a route's own button stays
        // enabled, and the start-method guards drop repeat taps.
        appPayButton.setEnabled(!scanLoading);
        scanPayButton.setEnabled(!appLoading);
    }

    private void setAppOrderLoading(boolean loading) {
        appLoading = loading;
        appProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Starting one route clears the other's flag and spinner, so both are never marked loading
        // at once.
        if (loading) { scanLoading = false; scanProgress.setVisibility(View.GONE); }
        updateButtons();
    }

    private void setScanOrderLoading(boolean loading) {
        scanLoading = loading;
        scanProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Same rule as setAppOrderLoading, with the routes swapped.
        if (loading) { appLoading = false; appProgress.setVisibility(View.GONE); }
        updateButtons();
    }

    @Override
    public final void onDestroy() {
        // Set before the superclass call, so a running poll stops at its next check instead of
        // posting to a destroyed screen.
        destroyed.set(true);
        super.onDestroy();
    }

}
