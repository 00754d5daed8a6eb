/*
 * Reacts to switch changes from two lists. Kind 0 matches a nav menu item's name against localized
 * strings, then opens permission screens, stores preferences or forwards to MainActivity. Any
 * other kind looks up a settings item by adapter position, opens battery optimization settings for
 * function type 5, and records the new switch state.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;

import java.util.Objects;

import app.account.AccountFragment;
import app.account.OwnerHolder;
import app.auth.ConfirmClickListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.panel.SettingsItem;
import app.panel.NavMenuItem;
import top.ralravex.script.MainActivity;
import top.ralravex.script.MyApplication;
import top.ralravex.script.func.PermissionHelper;
import top.ralravex.script.func.ScriptDb;
import top.ralravex.script.R;
import ui.MenuAdapter;
import ui.listener.EventHandlerAdapter;

/**
 * kind 0 handles nav menu switches (target is a MenuItemAdapter, extra is a NavMenuItem). Any
 * other kind handles function switches (target is a MenuAdapter, extra is a FileViewHolder).
 */
public final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {

	public final int kind;
	public final Object target;
	public final Object extra;

	public SwitchCheckListener(int kind, Object target, Object extra) {
		this.kind = kind;
		this.target = target;
		this.extra = extra;
	}

	@Override
	public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
		switch (kind) {
			case 0: {
				MenuItemAdapter _this = (MenuItemAdapter) target;
				// Only user presses count; checked changes made while binding rows leave isPressed
				// false and do nothing.
				if (view.isPressed()) {
					NavMenuItem navMenuItem = (NavMenuItem) this.extra;
					// Items are told apart by comparing names with the current string resources,
					// so a name that matches none of them is ignored.
					if (Objects.equals(navMenuItem.getName(), _this.getContext().getResources().getString(R.string.nav_accessibility))) {
						// Turning the switch on opens the settings page only when the service is
						// off. Turning it off always opens the system accessibility settings, and
						// the switch is not reverted here.
						if (isChecked) {
							Context context = _this.getContext();
							Log.d("debug", "openFloatWindow");
							// 检查权限并跳转到权限开启页
							if (!PermissionHelper.isAccessibilityServiceEnabled(context)) {
								PermissionHelper.openAccessibilitySettings(context);
							} else {
								Log.d("debug", "权限已开启");
							}
						} else {
							Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
							_this.getContext().startActivity(intent);
						}
					} else if (Objects.equals(navMenuItem.getName(), _this.getContext().getResources().getString(R.string.nav_accessibility_quick))) {
						Context context = _this.getContext();
						// The call is made only when the static field is non-null, but the
						// preference is written either way, so the stored value follows the
						// switch.
						SelectToSpeakService service = SelectToSpeakService.b;
						if (service != null) {
							service.a(isChecked, true);
						}
						ScriptDb ScriptDb = new ScriptDb(context);
						ScriptDb.putBoolean("isAccessibilityQuick",
							isChecked);
					} else if (Objects.equals(navMenuItem.getName(), _this.getContext().getResources().getString(R.string.nav_overlay))) {
						// Opens the overlay permission screen for both on and off, and needs the
						// adapter's context to be an Activity.
						PermissionHelper.openOverlayPermissionSettings((Activity) _this.getContext());
					} else if (Objects.equals(navMenuItem.getName(), _this.getContext().getResources().getString(R.string.nav_key_stop))) {
						// When switched on, only the dialog is shown here. When switched off,
						// false is stored under a key equal to the localized nav_key_stop text, so
						// the key depends on the app's language.
						if (isChecked) {
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(_this.getContext(), 0);
							builder.setMessage("需要开启无障碍才生效~");
							builder.setTitle("温馨提示");
							builder.setPositiveButton("确定", new ConfirmClickListener(_this, 1));
							builder.show();
						} else {
							ScriptDb scriptDb = new ScriptDb(_this.getContext());
							scriptDb.putBoolean(
								_this.getContext().getResources().getString(R.string.nav_key_stop),
								false);
						}
					} else if (Objects.equals(navMenuItem.getName(), _this.getContext().getResources().getString(R.string.nav_screen_capture))) {
						MainActivity activity = (MainActivity) _this.getContext();
						Log.d("debug", "isChecked:" + isChecked);
						// The context must be a MainActivity; pendingAction is replaced on every
						// press and set before the capture request is made.
						activity.pendingAction = new EventHandlerAdapter(view, activity);
						if (isChecked) {
							PermissionHelper.requestScreenCapture(activity);
						} else {
							MyApplication app = (MyApplication) activity.getApplication();
							// Switching off stops any live projection, and stops the service
							// started with projectionIntent when that intent exists.
							if (app.getMediaProjection() != null) {
								app.getMediaProjection().stop();
							}
							if (PermissionHelper.projectionIntent != null) {
								Log.d("debug", "关闭了mediaProjectionIntent");
								activity.stopService(PermissionHelper.projectionIntent);
							}
						}
					} else if (Objects.equals(navMenuItem.getName(), _this.getContext().getResources().getString(R.string.nav_float_ball))) {
						((MainActivity) _this.navListener).onSwitchChanged(view, navMenuItem.getName(), isChecked);
					} else if (Objects.equals(navMenuItem.getName(), _this.getContext().getResources().getString(R.string.nav_remote_debug))) {
						((MainActivity) _this.navListener).onSwitchChanged(view, navMenuItem.getName(), isChecked);
					}
				}
				break;
			}

			default: {
				MenuAdapter _this = (MenuAdapter) target;
				FileViewHolder holder = (FileViewHolder) extra;
				int position = holder.getAdapterPosition();

				// A position of -1 (NO_POSITION) means the holder is no longer bound, and a null
				// fragment leaves no list to read, so either case ignores the change.
				if (position == -1 || _this.fragment == null) return;

				AccountFragment acc = ((OwnerHolder) _this.fragment).owner;
				// The fragment must be an OwnerHolder whose owner's mItems follow the same order
				// as this adapter's positions.
				SettingsItem item = (SettingsItem) acc.mItems.get(position);

				// 功能类型 5：电池优化设置
				if (item.getFunctionType() == 5) {
					// Battery optimization settings open for both on and off; if the launch fails,
					// a toast shows the exception message.
					try {
						Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
						acc.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(acc.requireContext(), "无法设置电池优化: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
				// The new state is recorded for every item, including type 5 items and those whose
				// settings launch failed.
				item.setSwitchState(isChecked);
				break;
			}
		}
	}
}
