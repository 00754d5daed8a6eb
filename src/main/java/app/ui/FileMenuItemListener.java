/*
 * Carries out the popup choice for one file row. Id 1 opens the editor activity on the item's
 * path, and id 3 copies the path to the clipboard. Id 2 asks for confirmation before handing the
 * delete to DialogClickListener kind 0.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.panel.FileItem;
import top.ralravex.script.ui.editor.FileEditorActivity;

public final class FileMenuItemListener implements PopupMenu.OnMenuItemClickListener {

	public final FileListAdapter adapter;
	public final FileItem item;
	public final View anchorView;

	public FileMenuItemListener(FileListAdapter adapter, FileItem item, View anchorView) {
		this.adapter = adapter;
		this.item = item;
		this.anchorView = anchorView;
	}

	@Override
	public final boolean onMenuItemClick(android.view.MenuItem menuItem) {
		FileListAdapter _this = adapter;
		if (menuItem.getItemId() == 1) {
			Intent intent = new Intent(_this.getContext(), FileEditorActivity.class);
			// The activity is started from the adapter's context, with the path sent under the
			// filePath extra.
			intent.putExtra("filePath", item.getFile());
			_this.getContext().startActivity(intent);
			return true;
		} else if (menuItem.getItemId() == 3) {
			ClipboardManager _cipboard = (ClipboardManager) _this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			// The label only describes the clip; the clipboard text is the full path from getFile.
			ClipData _clip = ClipData.newPlainText("文件路径", item.getFile());
			_cipboard.setPrimaryClip(_clip);
			Toast.makeText(_this.getContext(), "路径已复制", Toast.LENGTH_SHORT).show();
			return true;
		} else if (menuItem.getItemId() == 2) {
			String type = item.getIsFile() ? "文件" : "文件夹";
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(_this.getContext(), 0);
			builder.setTitle("删除" + type);
			builder.setMessage(
					"确定删除“" + item.getName() + "”吗？此操作不可恢复。");
			builder.setNegativeButton("取消", null);
			// Nothing happens until the positive button is pressed; the negative button has a null
			// listener and only closes the dialog. The anchor view is passed on to the task.
			builder.setPositiveButton("删除", new DialogClickListener(0, _this, item, anchorView));
			builder.show();
			return true;
		}
		// Any other id returns false, which leaves the click unhandled.
		return false;
	}
}
