/*
 * Loads and shows the membership packs a user can buy, and needs a stored login token and a PRO
 * activation code. onCreate finishes at once if there is no token. Otherwise it attaches a
 * PackAdapter to the list, calls refreshLoginState and starts a background PackageLoadTask.
 * refreshLoginState either uses the saved code straight away or waits for a typed code through a
 * text watcher. scheduleSearch debounces the code-driven load on the main handler, and onDestroy
 * removes any pending post. getActivationCode is where the code comes from: the saved value first,
 * then the visible input, both held to the PRO-plus-eight-digits form.
 */
package top.ralravex.script.ui.home.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import executor.BackgroundExecutor;

import editor.event.ListenerAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import app.membership.PackAdapter;
import app.membership.PackPayClickListener;
import app.membership.PackageLoadTask;

import app.util3.AppUtils2;

import top.ralravex.script.R;

import app.panel.SearchTextWatcher;

public class MembershipPackPayActivity extends AppCompatActivity {

    /**
     * Matches only "PRO" followed by exactly eight digits, after callers trim and upper-case:
     * "pro12345678" becomes "PRO12345678" and matches, while "PRO1234567" does not.
     */
    public static final Pattern ACTIVATION_CODE_PATTERN = Pattern.compile("^PRO\\d{8}$");

    /**
     * Main-thread handler for the debounced search, so posting and removing searchRunnable always
     * act on the same queue.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicInteger pendingCount = new AtomicInteger(0);

    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public TextView emptyText;
    public MaterialButton submitButton;
    public TextInputLayout codeInputLayout;
    public TextInputEditText codeInput;
    public TextView loginInfoText;

    public PackAdapter packageAdapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership_pack_pay);

        // Checked before any view lookup, so without a token the activity finishes with every view
        // field still null.
        if (TextUtils.isEmpty(AppUtils2.getJwt(this))) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar_pack_pay);
        toolbar.setNavigationOnClickListener(new PackPayClickListener(this, 0));

        recyclerView = findViewById(R.id.recycler_pack_prices);
        progressBar = findViewById(R.id.progress_pack_loading);
        emptyText = findViewById(R.id.text_pack_empty);
        submitButton = findViewById(R.id.button_submit_pack);
        codeInputLayout = findViewById(R.id.field_pack_code_input);
        codeInput = findViewById(R.id.input_pack_code);
        loginInfoText = findViewById(R.id.text_activation_login);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        packageAdapter = new PackAdapter(this);
        recyclerView.setAdapter(packageAdapter);
        submitButton.setOnClickListener(new PackPayClickListener(this, 1));

        // Runs only after every view and the adapter exist, so a saved code can schedule a search
        // right away, while the spinner covers the initial background load.
        refreshLoginState();
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        BackgroundExecutor.execute(new PackageLoadTask(this, 1));
    }

    /**
     * Created during construction, before onCreate, so scheduleSearch and onDestroy post and
     * remove the same instance.
     */
    public final PackageLoadTask searchRunnable = new PackageLoadTask(this, 0);

    /**
     * Keeps refreshLoginState from attaching a second watcher when it runs more than once without
     * a saved code.
     */
    public boolean textWatcherAdded = false;

    public final HashMap queryCache = new HashMap<>();

    public final HashMap resultCache = new HashMap<>();


    /**
     * 根据是否已保存激活码刷新该页面：
     * - 已保存：隐藏输入框，不需要输入，直接加载 PRO 套餐
     * - 未保存：显示输入框，需要输入 PRO code
     */
    public final void refreshLoginState() {
        String closeKey = AppUtils2.getActivationCode(this);
        // With a saved code the input is hidden and emptied, so getActivationCode, which reads the
        // input only while it is visible, falls back on the saved value alone.
        boolean hasCloseKey = !TextUtils.isEmpty(closeKey);

        if (loginInfoText != null) {
            if (hasCloseKey) {
                loginInfoText.setVisibility(View.VISIBLE);
                loginInfoText.setText(getString(R.string.hint_activation_login, closeKey));
            } else {
                loginInfoText.setVisibility(View.GONE);
                loginInfoText.setText("");
            }
        }

        if (codeInputLayout != null) {
            codeInputLayout.setVisibility(hasCloseKey ? View.GONE : View.VISIBLE);
            if (hasCloseKey && codeInput != null) {
                codeInput.setText(null);
            }
        }

        if (hasCloseKey) {
            // 已保存激活码：直接加载 PRO 套餐
            scheduleSearch();
        } else {
            // 未保存激活码：等待用户输入 PRO code
            if (codeInput != null && !textWatcherAdded) {
                // Set before the watcher is added, so later calls skip this block.
                textWatcherAdded = true;
                codeInput.addTextChangedListener(new SearchTextWatcher(this, 1));
            }
        }
    }

    /**
     * 获取当前 PRO 激活码
     */
    public final String getActivationCode() {
        // 优先使用已保存的 closeKey
        String closeKey = AppUtils2.getActivationCode(this);
        // A saved code wins only if it fits the pattern once normalised; an invalid saved code is
        // ignored and the input is tried next.
        if (!TextUtils.isEmpty(closeKey) && ACTIVATION_CODE_PATTERN.matcher(closeKey.trim().toUpperCase()).matches()) {
            return closeKey.trim().toUpperCase();
        }
        // 没有 closeKey → 从输入框获取
        if (codeInputLayout != null && codeInputLayout.getVisibility() == View.VISIBLE && codeInput != null) {
            // Partial input such as "pro123" becomes "PRO123", fails the pattern and yields null.
            CharSequence input = codeInput.getText();
            if (input == null) return null;
            String code = input.toString().trim().toUpperCase();
            if (ACTIVATION_CODE_PATTERN.matcher(code).matches()) return code;
        }
        return null;
    }

    /* ---- 防抖搜索 ---- */
    public final void scheduleSearch() {
        // Without a valid code nothing is scheduled; otherwise the earlier pending post is removed
        // first, so several calls within 350 ms give a single run, 350 ms after the last call.
        String code = getActivationCode();
        if (code == null) return;
        mainHandler.removeCallbacks(searchRunnable);
        mainHandler.postDelayed(searchRunnable, 350);
    }

    @Override
    public final void onDestroy() {
        // Drops a pending search so it cannot run against a destroyed activity.
        mainHandler.removeCallbacks(searchRunnable);
        super.onDestroy();
    }


    public final void updateSubmitState() {
        // Submit is enabled only while the adapter reports a selected item.
        boolean hasSelection = packageAdapter != null && packageAdapter.getSelectedItem() != null;
        submitButton.setEnabled(hasSelection);
    }

    public final void clearCache() {
        // The list is redrawn only if something was actually cleared and the adapter has rows.
        boolean had = !queryCache.isEmpty() || !resultCache.isEmpty();
        queryCache.clear();
        resultCache.clear();
        if (had && packageAdapter != null && !packageAdapter.items.isEmpty()) {
            packageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Registered as a field initializer, during construction, which meets the rule that result
     * launchers be registered before the activity starts.
     */
    public final ActivityResultLauncher loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ListenerAdapter(this, 13));

    public final String getDurationText(int baseDays, int extraDays) {
        int totalDays;
        try {
            // addExact throws on overflow in either direction, and the total is then clamped to
            // Integer.MAX_VALUE, which gets the days format.
            totalDays = Math.addExact(baseDays, extraDays);
        } catch (ArithmeticException e) {
            totalDays = Integer.MAX_VALUE;
        }
        // Only exact totals get the special labels: 99999 gives the lifetime text and 365 (e.g.
        // 300 + 65) the one-year text, while 30 + 5 is formatted as 35 days.
        if (totalDays == 99999) {
            return getString(R.string.pack_duration_lifetime);
        }
        if (totalDays == 365) {
            return getString(R.string.pack_duration_one_year);
        }
        return getString(R.string.pack_duration_days, totalDays);
    }

}
