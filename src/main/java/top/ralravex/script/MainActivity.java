package top.ralravex.script;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Objects;

import app.account.AccountFragment;
import app.account.HomeFragment;
import app.auth.AuthApi;
import app.auth.StatusResult;
import app.callbacks.PermissionActivity;
import app.dispatch.DispatchRunnable;
import app.drawer.PanelHolder;
import app.menu.MorePopup;
import app.nav.NavListener;
import app.panel.NavMenuItem;
import app.state.ServiceHolder;
import app.ui.MenuItemAdapter;
import app.util3.AppUtils2;
import editor.event.ListenerAdapter;
import executor.BackgroundExecutor;
import top.ralravex.script.func.PermissionHelper;
import top.ralravex.script.func.ScriptDb;
import top.ralravex.script.service.FloatService;
import top.ralravex.script.service.SocketServerService;
import ui.ActionClickListener;
import ui.FloatServiceConnection;
import ui.HidingAnimatorListener;
import ui.SocketServiceConnection;
import ui.listener.EventHandlerAdapter;

/**
 * The pro home screen: bottom navigation (project files, the example project, account), a side
 * panel with the device id, the LAN IP and the permission and service switches, the top-right
 * menu, and the floating-ball and PC-debug socket service bindings.
 */
public class MainActivity extends PermissionActivity implements NavListener {

    /** The bottom item whose page is shown in content_main. */
    public int selectedItemId;
    /** The manager that holds the pages of content_main. */
    public FragmentManager mainFragmentManager;
    /**
     * The screen-capture switch waiting for the consent screen's answer; told (and cleared) when
     * the capture is granted, unchecked when it is refused.
     */
    public EventHandlerAdapter pendingAction;
    /** The bound services and their connections. */
    public final ServiceHolder serviceHolder = new ServiceHolder();
    public PanelHolder panelHolder;
    public MenuItemAdapter switchAdapter;
    private SocketServiceConnection socketConnection;
    private boolean floatBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainFragmentManager = getSupportFragmentManager();
        serviceHolder.floatConnection = new FloatServiceConnection(serviceHolder, this);

        BottomNavigationView navigation = findViewById(R.id.main_bottom_nav);
        if (savedInstanceState == null) {
            selectedItemId = R.id.menu_home;
            FragmentTransaction tx = mainFragmentManager.beginTransaction();
            tx.setReorderingAllowed(true);
            tx.replace(R.id.content_main, HomeFragment.class, null);
            tx.commit();
        } else {
            selectedItemId = savedInstanceState.getInt("selectedItemId", R.id.menu_home);
        }
        navigation.setSelectedItemId(selectedItemId);
        navigation.setOnItemSelectedListener(new ListenerAdapter(this, 3));

        View panel = findViewById(R.id.side_panel);
        View overlay = findViewById(R.id.panel_overlay);
        panelHolder = new PanelHolder(panel, overlay);
        findViewById(R.id.panel_open_button).setOnClickListener(new ActionClickListener(0, this, panelHolder));
        overlay.setOnClickListener(v -> closePanel());
        switchAdapter = new MenuItemAdapter(this, R.layout.item_nav_switch, new ArrayList<>());
        switchAdapter.setOnNavMenuItemClickListener(this);
        ((ListView) findViewById(R.id.nav_switch_list)).setAdapter(switchAdapter);

        View more = findViewById(R.id.popup_more_button);
        more.setOnClickListener(v -> new MorePopup(this).show(v));

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (panelHolder.overlay.getVisibility() == View.VISIBLE) {
                    closePanel();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // A signed-in account is checked against the server once per start; a refused session
        // is handled by DispatchRunnable 3.
        if (AppUtils2.isLoggedIn(this)) {
            final Context appContext = getApplicationContext();
            BackgroundExecutor.execute(() -> {
                StatusResult result = AuthApi.fetchAccount(appContext);
                runOnUiThread(new DispatchRunnable(3, this, result));
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FloatService service = serviceHolder.floatService;
        if (service != null) {
            service.attachHost(this);
        } else if (Settings.canDrawOverlays(this)) {
            bindFloatService();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedItemId", selectedItemId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (floatBound || serviceHolder.floatService != null) {
            unbindService(serviceHolder.floatConnection);
            floatBound = false;
            serviceHolder.floatService = null;
        }
        if (socketConnection != null) {
            unbindService(socketConnection);
            socketConnection = null;
        }
    }

    /** Called after the bottom navigation switched pages. */
    public void onPageChanged() {
        closePanel();
        Log.d("debug", "页面切换：" + getResources().getResourceEntryName(selectedItemId));
    }

    /** Shows the account page's current login state again, when it is the page on screen. */
    public void refreshAccountState() {
        Fragment page = mainFragmentManager.findFragmentById(R.id.content_main);
        if (page == null) {
            page = getSupportFragmentManager().findFragmentById(R.id.content_main);
        }
        if (page instanceof AccountFragment && page.getView() != null) {
            ((AccountFragment) page).updateAccountView();
        }
    }

    /** Refills the side panel's switches with the current state of each permission and service. */
    public void preparePanel() {
        MyApplication app = (MyApplication) getApplication();
        ScriptDb db = new ScriptDb(this);
        String keyStop = getString(R.string.nav_key_stop);
        ArrayList<NavMenuItem> items = new ArrayList<>();
        items.add(new NavMenuItem(getString(R.string.nav_accessibility), R.drawable.ic_switch_accessibility, PermissionHelper.isAccessibilityServiceEnabled(this)));
        items.add(new NavMenuItem(getString(R.string.nav_accessibility_quick), R.drawable.ic_switch_quick, PermissionHelper.isAccessibilityQuickOn(this)));
        items.add(new NavMenuItem(getString(R.string.nav_overlay), R.drawable.ic_switch_overlay, Settings.canDrawOverlays(this)));
        items.add(new NavMenuItem(getString(R.string.nav_float_ball), R.drawable.ic_switch_float, serviceHolder.floatService != null));
        items.add(new NavMenuItem(getString(R.string.nav_screen_capture), R.drawable.ic_switch_capture, app.getMediaProjection() != null));
        items.add(new NavMenuItem(getString(R.string.nav_remote_debug), R.drawable.ic_switch_remote, serviceHolder.socketService != null));
        items.add(new NavMenuItem(keyStop, R.drawable.ic_switch_key, Boolean.TRUE.equals(db.getBoolean(keyStop))));
        switchAdapter.clear();
        switchAdapter.addAll(items);
        switchAdapter.notifyDataSetChanged();
    }

    /** Slides the side panel out and hides the overlay when the slide ends. */
    public void closePanel() {
        if (panelHolder == null || panelHolder.overlay.getVisibility() != View.VISIBLE) {
            return;
        }
        View panel = panelHolder.panel;
        ObjectAnimator animator = ObjectAnimator.ofFloat(panel, "translationX", 0.0f, -panel.getWidth());
        animator.setDuration(300L);
        animator.addListener(new HidingAnimatorListener(panelHolder));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                panel.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /** The floating ball and the PC-debug switches, which this screen runs itself. */
    @Override
    public void onSwitchChanged(CompoundButton button, String name, boolean isChecked) {
        if (Objects.equals(name, getString(R.string.nav_float_ball))) {
            FloatService service = serviceHolder.floatService;
            if (isChecked) {
                if (!Settings.canDrawOverlays(this)) {
                    // The ball needs the overlay permission first.
                    button.setChecked(false);
                    PermissionHelper.openOverlayPermissionSettings(this);
                } else if (service != null) {
                    service.setFloatWindowVisible(true);
                } else {
                    bindFloatService();
                }
            } else if (service != null) {
                service.setFloatWindowVisible(false);
            }
        } else if (Objects.equals(name, getString(R.string.nav_remote_debug))) {
            serviceHolder.toggle = button;
            if (isChecked) {
                if (socketConnection == null) {
                    // Starting runs the WebSocket server; binding registers this screen for its
                    // connection address and error reports.
                    Intent socket = new Intent(this, SocketServerService.class);
                    startService(socket);
                    socketConnection = new SocketServiceConnection(serviceHolder, this);
                    bindService(socket, socketConnection, Context.BIND_AUTO_CREATE);
                }
            } else if (socketConnection != null) {
                unbindService(socketConnection);
                stopService(new Intent(this, SocketServerService.class));
                socketConnection = null;
                serviceHolder.socketService = null;
            }
        }
    }

    @Override
    protected void onScreenCaptureResult(ActivityResult result) {
        super.onScreenCaptureResult(result);
        EventHandlerAdapter waiting = pendingAction;
        if (waiting == null) {
            return;
        }
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            waiting.onDismiss();
        } else {
            ((CompoundButton) waiting.target).setChecked(false);
            pendingAction = null;
        }
    }

    private void bindFloatService() {
        floatBound = true;
        bindService(new Intent(this, FloatService.class), serviceHolder.floatConnection, Context.BIND_AUTO_CREATE);
    }
}
