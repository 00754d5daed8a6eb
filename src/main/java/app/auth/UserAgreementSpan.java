/*
 * Clickable link span that opens the user agreement in a dialog. On click it reads
 * legal/user_agreement.html through TextFileLoader and shows it in a Material alert dialog with
 * agree and cancel buttons. The agree button's listener receives a DispatchRunnable built from the
 * checkbox and the summary view. The link is drawn underlined in the theme's primary color,
 * resolved against linkView.
 */
package app.auth;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import helpers.TextFileLoader;

import com.google.android.material.checkbox.MaterialCheckBox;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.dispatch.DispatchRunnable;

import app.util.ActivityUtils;

import top.ralravex.script.R;

public final class UserAgreementSpan extends ClickableSpan {
    public final Fragment fragment;
    public final MaterialCheckBox checkBox;
    public final TextView summaryView;
    public final TextView linkView;

    public UserAgreementSpan(Fragment fragment, MaterialCheckBox checkBox, TextView summaryView, TextView linkView) {
        this.fragment = fragment;
        this.checkBox = checkBox;
        this.summaryView = summaryView;
        this.linkView = linkView;
    }

    @Override // android.text.style.ClickableSpan
    public final void onClick(View widget) {
        Fragment dialogFragment = this.fragment;
        // Clicks are ignored while the fragment is detached, because requireContext would throw.
        if (dialogFragment.isAdded()) {
            Context ctx = null;
            final DispatchRunnable onAgreed = new DispatchRunnable(4, this.checkBox, this.summaryView);
            if (dialogFragment.isAdded() && dialogFragment.getContext() != null) {
                ctx = dialogFragment.requireContext();
            }
            if (ctx == null) {
                return;
            }
            Context context = dialogFragment.requireContext();
            String htmlAgreement = TextFileLoader.readText(context, "legal/user_agreement.html");
            // An empty or unreadable file shows a fixed fallback paragraph instead of a blank
            // dialog.
            Spanned spannedMsg = Html.fromHtml(TextUtils.isEmpty(htmlAgreement) ? "<p>无法读取用户协议文件，请检查 assets/legal/user_agreement.html 是否存在。</p>" : htmlAgreement, 0);
            MaterialAlertDialogBuilder mdBuilder = new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_App_AgreementDialog);
            // Clear the start and end background insets; the builder maps start and end to left
            // and right by layout direction.
            mdBuilder.setBackgroundInsetStart(0);
            mdBuilder.setBackgroundInsetEnd(0);
            mdBuilder.setTitle(R.string.auth_agreement_title);
            mdBuilder.setMessage(spannedMsg);
            // onAgreed is run only through the positive button's listener. Cancel just closes the
            // dialog.
            mdBuilder.setPositiveButton(R.string.auth_agree_button, new ConfirmClickListener(onAgreed, 0));
            mdBuilder.setNegativeButton(android.R.string.cancel, null);
            Dialog dialog = mdBuilder.create();
            dialog.show();
            // Taps outside the dialog do not close it, so it closes only through its buttons or
            // back.
            dialog.setCanceledOnTouchOutside(false);
            Window w = dialog.getWindow();
            if (w != null) {
                // The width is set to 92 percent of the screen width, so 1080 px becomes 993 after
                // truncation; -2 lets the height wrap its content.
                w.setLayout((int) (dialog.getContext().getResources().getDisplayMetrics().widthPixels * 0.92f), -2);
            }
        }
    }

    @Override // android.text.style.ClickableSpan, android.text.style.CharacterStyle
    public final void updateDrawState(TextPaint ds) {
        // super applies the default link styling first, and the two calls below then override it.
        super.updateDrawState(ds);
        ds.setUnderlineText(true);
        ds.setColor(ActivityUtils.resolveColor(com.google.android.material.R.attr.colorPrimary, this.linkView));
    }
}
