/*
 * Builds a fresh popup each time a file row's menu button is clicked. It passes the chosen item id
 * to FileMenuItemListener, along with the same adapter and item and the clicked view as anchor.
 */
package app.ui;

import android.view.View;
import android.widget.PopupMenu;

import app.panel.FileItem;

public final class FileMenuClickListener implements View.OnClickListener {

	public final FileListAdapter adapter;
	public final FileItem item;
	public final boolean editable;

	public FileMenuClickListener(FileListAdapter adapter, FileItem item, boolean editable) {
		this.adapter = adapter;
		this.item = item;
		this.editable = editable;
	}

	@Override
	public final void onClick(View view) {
		FileListAdapter _this = adapter;
		PopupMenu popup = new PopupMenu(_this.getContext(), view);

		// Item ids 1, 3 and 2 must match the ids FileMenuItemListener tests, while the order
		// values 0, 1 and 2 list Edit, Copy path and Delete in that sequence. Edit is shown but
		// disabled unless the item is an editable file.
		android.view.MenuItem editItem = popup.getMenu().add(0, 1, 0, "编辑");
		editItem.setEnabled(item.getIsFile() && editable);

		popup.getMenu().add(0, 3, 1, "复制路径");
		popup.getMenu().add(0, 2, 2, "删除");

		popup.setOnMenuItemClickListener(new FileMenuItemListener(_this, item, view));
		popup.show();
	}
}
