/*
 * Main script screen. onCreate inflates the main layout, checks that each required child view
 * exists, wires the toolbar, then builds the page area from the project configuration returned by
 * Project.info. With no bottom menus it shows one home PageFragment. With menus it fills a
 * BottomNavigationView and manages one tagged PageFragment per tab, capping hidden tabs at
 * STARTED. fragmentId holds the selected tab and survives recreation through onSaveInstanceState.
 * onResume binds FloatService through the connection in serviceHolder, and onDestroy undoes that
 * binding and ends an example session.
 */
package top.ralravex.script;

import Messages.ErrorFormatter;

import ui.listener.EventHandlerAdapter;

import app.state.ServiceHolder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.callbacks.MenuLongPressSetup;
import app.callbacks.PermissionActivity;

import app.util.ActivityUtils;
import app.util.ViewFinder;

import androidx.core.app.ActivityCompat;

import ui.FloatServiceConnection;

import java.util.List;

import databinding.MainLayoutBinding;
import databinding.ToolbarLayoutBinding;

import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.project.Project;
import top.ralravex.script.project.json.RalravexScriptJson;
import top.ralravex.script.project.json.RalravexScriptJsonBottomMenu;
import top.ralravex.script.service.ConsoleCode;
import top.ralravex.script.service.FloatService;
import top.ralravex.script.service.QueueService;
import top.ralravex.script.v2.PageFragment;
import top.ralravex.script.v2.V2Focus;
import top.ralravex.script.v2.V2ImagePick;
import top.ralravex.script.v2.V2TabBar;

public class ScriptActivity extends PermissionActivity {

    /** 首次进入时未恢复状态 → 默认显示第 0 个 tab。 */
    public static final int DEFAULT_TAB = 0;
    public FragmentManager fragmentManager;
    /**
     * Index of the selected tab. It is saved and restored under the key fragmentId and compared
     * with tab indexes when deciding which restored fragment stays visible.
     */
    public int fragmentId = DEFAULT_TAB;
    /** onResume 时绑定悬浮窗服务，onDestroy 时解绑；绑定与解绑共用同一实例。 */
    public final ServiceHolder serviceHolder;
    /** onResume 调用过 bindService 后为 true，onDestroy 据此解绑。 */
    private boolean floatBound;

    /**
     * The connection starts as null and is only created in onCreate, which runs before onResume
     * passes it to bindService.
     */
    public ScriptActivity() {
        ServiceHolder holder = new ServiceHolder();
        holder.floatConnection = null;
        serviceHolder = holder;
    }

    /**
     * tab 索引 → FragmentManager 里的固定 tag。
     */
    public static String tabTag(int index) {
        // The first add in onCreate and the restore loop both use this tag, so an index must map
        // to the same string every time.
        return ErrorFormatter.concat(index, "v2-tab-");
    }

    /** 按 id 查找必需的子视图，缺失时抛出异常。 */
    private static View requireChild(View parent, int id) {
        // Instead of returning null this throws with the id's resource name, so a layout lacking a
        // checked view fails before any cast or binding uses it.
        View child = ViewFinder.findChild(id, parent);
        if (child == null) {
            String resourceName = parent.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        return child;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // V2Focus sees every touch before normal dispatch. The result still comes from super, so
        // no touch is consumed here.
        V2Focus.onTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When V2ImagePick claims the result, super is skipped and no other handler receives it.
        if (V2ImagePick.deliver(requestCode, resultCode, data, this)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.d("debug", "开始启动");
        super.onCreate(savedInstanceState);
        final View root = getLayoutInflater().inflate(R.layout.main_layout, null, false);

        // 逐个校验布局中必需的子视图
        requireChild(root, R.id.main_part_1);
        requireChild(root, R.id.main_part_2);
        requireChild(root, R.id.main_part_3);
        requireChild(root, R.id.main_part_4);
        requireChild(root, R.id.main_part_5);
        final DrawerLayout LeftDrawer = (DrawerLayout) requireChild(root, R.id.drawer_layout);
        final LinearLayout imageSetting = (LinearLayout) requireChild(root, R.id.image_setting);
        final RelativeLayout buttonSetting = (RelativeLayout) requireChild(root, R.id.button_setting);
        final View toolbarLayout = requireChild(root, R.id.toolbar_layout);
        requireChild(toolbarLayout, R.id.nav_view);
        requireChild(toolbarLayout, R.id.fragment_container);
        final Toolbar toolbar = (Toolbar) requireChild(toolbarLayout, R.id.toolbar);
        requireChild(toolbarLayout, R.id.toolbar_divider);
        final ToolbarLayoutBinding toolbarBinding = new ToolbarLayoutBinding((CoordinatorLayout) toolbarLayout, toolbar);
        requireChild(root, R.id.main_content);
        final MainLayoutBinding binding = new MainLayoutBinding((FrameLayout) root, LeftDrawer, imageSetting, buttonSetting, toolbarBinding);
        setContentView(binding.getRoot());

        setSupportActionBar(toolbar);
        // The navigation icon and listener are cleared and the home-up flags disabled, so the
        // toolbar has no navigation button. The drawer is also locked closed below.
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationOnClickListener(null);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        RalravexScriptJson ralravexScriptJson = Project.info(this);
        toolbar.setTitle(ralravexScriptJson == null ? "" : ralravexScriptJson.getName());

        imageSetting.setVisibility(View.GONE);
        buttonSetting.setVisibility(View.GONE);
        LeftDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Created here so it exists before onResume binds with it; onDestroy unbinds that same
        // instance.
        serviceHolder.floatConnection = new FloatServiceConnection(serviceHolder, this);

        Log.d("debug","fragment内容");
        BottomNavigationView bottomNavigationView = findViewById(R.id.nav_view);
        final RalravexScriptJson configuration = Project.info(getApplicationContext());

        // With no project config nothing is added to fragment_container and the bottom navigation
        // is left as inflated.
        if (configuration != null) {
            final List<RalravexScriptJsonBottomMenu> bottomMenus = configuration.getButtonMenus();
            if (bottomMenus == null || bottomMenus.isEmpty()) {
                // V2项目无底部菜单，隐藏底部导航栏
                bottomNavigationView.setVisibility(View.GONE);
                fragmentManager = getSupportFragmentManager();
                // Fragments are only added on a fresh start. After recreation the FragmentManager
                // restores the page it had, so adding here would stack a second one. This page has
                // no tag, so tab lookups never find it.
                if (savedInstanceState == null) {
                    fragmentId = 0;
                    FragmentTransaction tx = fragmentManager.beginTransaction();
                    tx.setReorderingAllowed(true);
                    tx.add(R.id.fragment_container, PageFragment.newInstance(configuration.resolveHomePage()), null);
                    tx.commit();
                } else {
                    fragmentId = savedInstanceState.getInt("fragmentId");
                }
            } else {
                // Items are rebuilt from the configuration, with both item id and order equal to
                // the tab index: the first menu gets id 0, the second id 1.
                bottomNavigationView.getMenu().clear();
                V2TabBar.pin(bottomNavigationView);
                int i = 0;
                for (RalravexScriptJsonBottomMenu bottomMenu : bottomMenus) {
                    Log.d("debug", bottomMenu.getTitle());
                    // {NAME} becomes the project name, e.g. "{NAME} Home" with name "Demo" gives
                    // "Demo Home".
                    MenuItem menuItem = bottomNavigationView.getMenu().add(0, i, i, bottomMenu.getTitle().replace("{NAME}", configuration.getName()));
                    Drawable icon = V2TabBar.icon(this, bottomMenu.getIcon());
                    if (icon != null) {
                        menuItem.setIcon(icon);
                    } else {
                        // A missing icon is reported to the console queue, but the item is kept
                        // without an icon.
                        QueueService.queueOffer(this, ConsoleCode.CONSOLE, "底部图标不存在：" + bottomMenu.getIcon());
                    }
                    i++;
                }
                V2TabBar.bind(this, bottomNavigationView, configuration);
                bottomNavigationView.post(new MenuLongPressSetup(bottomNavigationView, 1));

                fragmentManager = getSupportFragmentManager();
                if (savedInstanceState == null) {
                    fragmentId = DEFAULT_TAB;
                    // 首次进入：只添加第一个 tab
                    final RalravexScriptJsonBottomMenu firstMenu = bottomMenus.get(0);
                    final RalravexScriptJson homeCfg = Project.info(this);
                    final String pageName = firstMenu != null ? firstMenu.getPage() : "";
                    final PageFragment first = PageFragment.newInstance(pageName.isEmpty() && homeCfg != null ? homeCfg.resolveHomePage() : pageName);
                    FragmentTransaction tx = fragmentManager.beginTransaction();
                    tx.setReorderingAllowed(true);
                    tx.add(R.id.fragment_container, first, tabTag(DEFAULT_TAB));
                    tx.setMaxLifecycle(first, Lifecycle.State.RESUMED);
                    tx.commit();
                } else {
                    // A missing key makes getInt return 0, the same as DEFAULT_TAB.
                    fragmentId = savedInstanceState.getInt("fragmentId");
                    // 恢复时：显示当前 tab，隐藏其余已创建的 PageFragment，并设置 maxLifecycle
                    if (fragmentManager != null) {
                        FragmentTransaction tx = fragmentManager.beginTransaction();
                        tx.setReorderingAllowed(true);
                        boolean anyRestored = false;
                        // Only tabs whose fragments were restored are touched. With three tabs,
                        // fragmentId 2 and fragments for tabs 0 and 2, tab 0 is hidden at STARTED,
                        // tab 2 is shown at RESUMED, and tab 1 is skipped.
                        for (int tabIndex = 0; tabIndex < bottomMenus.size(); tabIndex++) {
                            Fragment f = fragmentManager.findFragmentByTag(tabTag(tabIndex));
                            if (f != null) {
                                if (tabIndex == fragmentId) {
                                    tx.show(f);
                                    tx.setMaxLifecycle(f, Lifecycle.State.RESUMED);
                                } else {
                                    tx.hide(f);
                                    tx.setMaxLifecycle(f, Lifecycle.State.STARTED);
                                }
                                anyRestored = true;
                            }
                        }
                        // Nothing is committed when no fragment was found. Otherwise
                        // commitTransaction commits synchronously, unless the activity is
                        // finishing, so visibility is settled before onCreate returns.
                        if (anyRestored) {
                            commitTransaction(tx);
                        }
                    }
                }
                // The listener is set after the first tab is added or restored and gets the same
                // list whose indexes became item ids.
                bottomNavigationView.setOnItemSelectedListener(new EventHandlerAdapter(this, bottomMenus));

                // Hiding comes last, so items, icons and listener are all set up even when the bar
                // is not shown.
                if (configuration.getBottomMenusHidden()) {
                    bottomNavigationView.setVisibility(View.GONE);
                }
            }
        }
        Log.d("debug","启动结束");
    }


    /**
     * Activity 未结束时立即提交事务；状态已保存时允许状态丢失。
     */
    public final void commitTransaction(FragmentTransaction tx) {
        // A finishing or destroyed activity gets no commit, so the transaction is dropped.
        if (!isFinishing() && !isDestroyed()) {
            // Both branches throw for a transaction already added to the back stack; they differ
            // only in allowing state loss, which depends on the activity's fragmentManager.
            if (fragmentManager != null && fragmentManager.isStateSaved()) {
                tx.commitNowAllowingStateLoss();
                return;
            }
            tx.commitNow();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // 顶部栏不添加菜单项
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.d("debug","ScriptActivity界面销毁");
        // Unbinds whenever onResume has bound, whether or not the connection reported a service.
        if (floatBound) {
            // The flag is cleared first so that each bind is matched by exactly one unbind.
            floatBound = false;
            unbindService((FloatServiceConnection) serviceHolder.floatConnection);
        }
        // Cleanup needs both the intent extra and the global exampleMode flag. It resets the flag,
        // calls setStorageDir again and clears the loaded Project.
        if (getIntent() != null && getIntent().getBooleanExtra("example_session", false)) {
            if (ActivityUtils.exampleMode) {
                ActivityUtils.exampleMode = false;
                ScriptUtils.setStorageDir(this);
                Project.clear();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        V2TabBar.onHostResumed();
        // A service already held in serviceHolder is just re-attached to this activity. Binding
        // only happens while none is held and overlay permission is granted, so without that
        // permission nothing is bound from here.
        FloatService service = (FloatService) serviceHolder.floatService;
        if (service != null) {
            service.attachHost(this);
        } else if (Settings.canDrawOverlays(this)) {
            // On Android 13 and later the notification permission is requested when not granted (0
            // is PERMISSION_GRANTED). The bind below goes ahead whatever the answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != 0) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 12802);
            }
            // BIND_AUTO_CREATE starts the service if it is not running, and floatBound records the
            // bind for onDestroy.
            bindService(new Intent(this, FloatService.class), (FloatServiceConnection) serviceHolder.floatConnection, Context.BIND_AUTO_CREATE);
            floatBound = true;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is saved under the same key that onCreate reads back when the activity is
        // recreated.
        outState.putInt("fragmentId", fragmentId);
    }

}
