/*
 * Binds navigation menu rows, each with an icon, a title and a switch. Switch changes are routed
 * to SwitchCheckListener kind 0, which reads navListener for some items.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;

import app.nav.NavListener;
import app.panel.NavMenuItem;

import top.ralravex.script.R;

public final class MenuItemAdapter extends ArrayAdapter<NavMenuItem> {

	/**
	 * Set through setOnNavMenuItemClickListener and null until then. SwitchCheckListener casts it
	 * to MainActivity for the float ball and remote debug items.
	 */
	public NavListener navListener;

	public MenuItemAdapter(Context context, int itemId, List<NavMenuItem> items) {
		super(context, itemId, items);
	}

	@Override
	public final View getView(int position, View itemView, ViewGroup recyclerView) {
		NavMenuItem info = getItem(position);

		// Recycled rows are reused here, unlike in FileListAdapter, so every field must be rebound
		// below.
		if (itemView == null) {
			itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_nav_switch, recyclerView, false);
		}

		ImageView iconView = (ImageView) itemView.findViewById(R.id.nav_item_icon);
		SwitchMaterial switchView = (SwitchMaterial) itemView.findViewById(R.id.nav_item_switch);
		TextView titleView = (TextView) itemView.findViewById(R.id.nav_item_title);

		if (info == null) return itemView;

		iconView.setImageResource(info.getImageID());
		titleView.setText(info.getName());
		switchView.setChecked(info.getChecked());
		// setChecked runs before the new listener is attached, so a recycled row's old listener
		// sees that change. SwitchCheckListener acts only on pressed switches, which keeps binding
		// changes from triggering actions.
		switchView.setOnCheckedChangeListener(new SwitchCheckListener(0, this, info));
		return itemView;
	}

	public void setOnNavMenuItemClickListener(NavListener navListener) {
		this.navListener = navListener;
	}
}
