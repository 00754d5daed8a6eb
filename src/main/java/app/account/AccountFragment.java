/*
 * Shows the signed-in or signed-out account screen with a membership card and a short settings
 * list, and adds static helpers that scale an image and measure or delete file trees.
 * onViewCreated looks up the views, wires click listeners, builds three SettingsItem rows for a
 * MenuAdapter and then calls updateAccountView. onResume calls updateAccountView again, syncs the
 * battery switch with PowerManager and, when logged in, queues a DispatchRunnable on
 * BackgroundExecutor. updateAccountView writes into the view fields set in onViewCreated, so it
 * must not run before that method.
 */
package app.account;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.DispatchRunnable;
import executor.BackgroundExecutor;
import app.panel.SettingsItem;
import ui.MenuAdapter;
import app.util3.AppUtils2;

import top.ralravex.script.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AccountFragment extends Fragment {
    public View loggedOutView;
    public View loggedInView;
    public ImageView loggedOutLogo;
    public ImageView loggedInLogo;
    public TextView nameText;
    public TextView emailText;
    public TextView upgradeText;
    public TextView expiryText;
    public View vipLayout;
    public RecyclerView settingsList;
    /**
     * Raw list whose elements are all SettingsItem objects; onResume casts each one back, and the
     * adapter shares this same list.
     */
    public ArrayList mItems;
    public MenuAdapter adapter;

    /**
     * Switches between the two account layouts; when logged in it fills name, e-mail and the
     * membership card, and in both states it centre-crops the visible logo.
     */
    public final void updateAccountView() {
        boolean loggedIn = AppUtils2.isLoggedIn(requireContext());
        loggedOutView.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        loggedInView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);

        if (loggedIn) {
            String email = AppUtils2.getAccountPrefs(requireContext()).getString("acc_email");
            String displayName;
            String name = AppUtils2.getAccountPrefs(requireContext()).getString("acc_name");
            // A trimmed stored name wins; otherwise the e-mail prefix is used, and with neither a
            // fixed fallback label.
            if (!TextUtils.isEmpty(name)) {
                displayName = name.trim();
            } else {
                String emailValue = AppUtils2.getAccountPrefs(requireContext()).getString("acc_email");
                if (!TextUtils.isEmpty(emailValue)) {
                    // Use the part of the e-mail address before '@' as the display name
                    int at = emailValue.indexOf('@');
                    displayName = at > 0 ? emailValue.substring(0, at) : emailValue;
                } else {
                    displayName = "\u7528\u6237";
                }
            }
            nameText.setText(displayName);
            // A null or empty address shows a dash placeholder instead of a blank line.
            emailText.setText(email == null || email.isEmpty() ? "\u2014" : email);
            boolean vip = AppUtils2.isMembershipActive(requireContext());
            int accentColor = requireContext().getColor(R.color.app_accent);
            int vipTextColor = requireContext().getColor(R.color.app_vip_golden);
            if (vip) {
                vipLayout.setBackgroundResource(R.drawable.bg_card_vip_gradient);
                upgradeText.setText(R.string.account_upgrade);
                long expiresAt = AppUtils2.getMembershipExpiresAt(requireContext());
                String expiryDateText;
                // The stored expiry is in seconds; zero or negative means no date and shows a
                // fixed label.
                if (expiresAt <= 0L) {
                    expiryDateText = "\u672a\u5f00\u901a";
                } else {
                    // Seconds become milliseconds for Calendar and Date, so 1700000000 becomes
                    // 1700000000000.
                    long expiresAtMillis = expiresAt * 1000L;
                    Calendar expiryCalendar = Calendar.getInstance(Locale.CHINA);
                    expiryCalendar.setTimeInMillis(expiresAtMillis);
                    // Expiry dates this far in the future mean a permanent membership
                    if (expiryCalendar.get(Calendar.YEAR) >= 2090) {
                        expiryDateText = "\u6c38\u4e45\u4f1a\u5458";
                    } else {
                        expiryDateText = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(expiresAtMillis));
                        // An expiry at or before the current time is wrapped in fixed text around
                        // the formatted date.
                        if (expiresAtMillis <= System.currentTimeMillis()) {
                            expiryDateText = "已于 " + expiryDateText + " 到期";
                        }
                    }
                }
                // The permanent label is shown alone; every other text, including the no-date
                // label, goes through account_expiry_format.
                if ("永久会员".equals(expiryDateText)) {
                    expiryText.setText(expiryDateText);
                } else {
                    expiryText.setText(getString(R.string.account_expiry_format, expiryDateText));
                }
            } else {
                vipLayout.setBackgroundResource(R.drawable.bg_vip_card_ripple);
                upgradeText.setText(R.string.account_member_center);
                expiryText.setText(R.string.account_member_center_current_version);
            }
            // The card responds to taps only for non-members, so the listener set in onViewCreated
            // fires only in that state.
            vipLayout.setClickable(!vip);
            upgradeText.setTextColor(accentColor);
            expiryText.setTextColor(vipTextColor);

            // Both icons may be absent from the card layout, hence the null checks.
            ImageView vipIcon = vipLayout.findViewById(R.id.icon_card_vip);
            ImageView vipArrow = vipLayout.findViewById(R.id.icon_card_arrow);
            if (vipIcon != null) {
                vipIcon.setColorFilter(accentColor);
            }
            if (vipArrow != null) {
                vipArrow.setColorFilter(vipTextColor);
                vipArrow.setVisibility(vip ? View.GONE : View.VISIBLE);
            }
        }

        // post defers the crop until after layout, when getWidth and getHeight are set; before
        // that applyCenterCrop would see zero sizes and do nothing.
        ImageView logo = AppUtils2.isLoggedIn(requireContext()) ? loggedInLogo : loggedOutLogo;
        if (logo != null) {
            logo.post(() -> applyCenterCrop(logo));
        }
    }

    // Scales the drawable to cover the view, enlarged by a factor of 1.42, and centres it
    public static void applyCenterCrop(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1, so the current bounds are tried instead.
        if (width <= 0 || height <= 0) {
            width = drawable.getBounds().width();
            height = drawable.getBounds().height();
        }
        if (width <= 0 || height <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // For a 200x100 view and a 50x50 drawable, max(4, 2) * 1.42 gives 5.68, so the image is
        // 284 wide and shifted by -42 and -92 to centre it.
        float scale = Math.max((float) viewWidth / (float) width, (float) viewHeight / (float) height) * 1.42f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - width * scale) * 0.5f, (viewHeight - height * scale) * 0.5f);
        // setImageMatrix only takes effect with the MATRIX scale type.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
    }

    // Deletes a file or directory tree and returns how many entries were deleted
    public static int deleteRecursively(File file) {
        int deleted = 0;
        // Children go first because File.delete fails on a non-empty directory; a directory
        // holding two files yields 3.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleted += deleteRecursively(child);
                }
            }
        }
        // A failed delete is not counted and throws nothing, so the result can be lower than the
        // number of entries.
        return file.delete() ? deleted + 1 : deleted;
    }

    // Returns the total size in bytes of a file or directory tree
    public static long getTotalSize(File file) {
        // Directories add nothing themselves; a path that is neither file nor directory gives 0.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0L;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    size += getTotalSize(child);
                }
            }
        }
        return size;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Redraws the account state so changes made while the fragment was paused are shown.
        updateAccountView();
        try {
            // Errors here are printed and skipped, so the refresh above stays and the background
            // task below still runs.
            PowerManager powerManager = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
            boolean ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(requireContext().getPackageName());
            for (int i = 0; i < mItems.size(); i++) {
                SettingsItem item = (SettingsItem) mItems.get(i);
                // Type 5 is the battery row built in onViewCreated; only the first match is
                // updated.
                if (item.getFunctionType() == 5) {
                    item.setSwitchState(ignoringBatteryOptimizations);
                    // Rebinds every row so the switch reflects the new state.
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (AppUtils2.isLoggedIn(requireContext())) {
            // The task gets the application context rather than the activity's, plus this
            // fragment.
            Context appContext = requireContext().getApplicationContext();
            BackgroundExecutor.execute(new DispatchRunnable(25, this, appContext));
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        loggedOutView = view.findViewById(R.id.layout_logged_out);
        loggedInView = view.findViewById(R.id.layout_logged_in);
        nameText = view.findViewById(R.id.text_account_name);
        emailText = view.findViewById(R.id.text_account_email);
        upgradeText = view.findViewById(R.id.text_card_upgrade);
        expiryText = view.findViewById(R.id.text_card_expiry);
        vipLayout = view.findViewById(R.id.layout_vip_card);
        loggedOutLogo = view.findViewById(R.id.img_logo_logged_out);
        loggedInLogo = view.findViewById(R.id.img_logo_logged_in);
        settingsList = view.findViewById(R.id.rv_account_settings);
        // The four buttons and the card share HomeClickListener, each with its own integer code.
        view.findViewById(R.id.btn_login).setOnClickListener(new HomeClickListener(this, 1));
        view.findViewById(R.id.btn_register).setOnClickListener(new HomeClickListener(this, 0));
        vipLayout.setOnClickListener(new HomeClickListener(this, 2));
        view.findViewById(R.id.btn_logout).setOnClickListener(new HomeClickListener(this, 3));
        ((TextView) view.findViewById(R.id.txt_version)).setText(getString(R.string.account_version_format, "2.1.08"));
        view.findViewById(R.id.container_about).setOnClickListener(new HomeClickListener(this, 4));

        // Order here is display order: type 7, the battery switch row of type 5, then type 6.
        mItems = new ArrayList();
        mItems.add(new SettingsItem(getString(R.string.settings_home_default_path), R.drawable.ic_security_folder, 7, getString(R.string.password_manager_desc)));
        ArrayList arrayList = mItems;
        // Built field by field to mark it as a switch row; its state starts off and onResume sets
        // the real value.
        SettingsItem right = new SettingsItem();
        right.iconResId = R.drawable.ic_menu_battery_opt;
        right.title = getString(R.string.settings_battery_optimization);
        right.description = getString(R.string.settings_battery_optimization_desc);
        right.functionType = 5;
        right.hasSwitch = true;
        right.switchState = false;
        arrayList.add(right);
        mItems.add(new SettingsItem(getString(R.string.settings_diagnostics), R.drawable.ic_settings_diagnostics, 6, getString(R.string.settings_diagnostics_desc)));
        adapter = new MenuAdapter(requireContext(), mItems);
        settingsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        settingsList.setAdapter(adapter);
        // Clicks and switch changes each get their own OwnerHolder bound to this fragment.
        adapter.setOnItemClickListener(new OwnerHolder(this));
        adapter.setOnSwitchChangeListener(new OwnerHolder(this));
        // Renders once at view creation so the screen is filled before onResume runs.
        updateAccountView();
    }

}
