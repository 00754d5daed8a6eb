/*
 * Handles a positive dialog button in one of two ways, chosen by kind. Kind 0 starts a background
 * task for a file row, and any other kind installs an APK either from a content Uri or from a file
 * path.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;

import app.account.HomeFragment;
import app.panel.FileItem;
import app.report.BackgroundTask;
import top.ralravex.script.func.ScriptUtils;

public final class DialogClickListener implements DialogInterface.OnClickListener {

	/**
	 * kind picks the branch and decides how source, subject and extra are cast: adapter, FileItem
	 * and anchor View for 0; Uri, Context and path String otherwise.
	 */
	public final int kind;
	public final Object source;
	public final Object subject;
	public final Object extra;

	public DialogClickListener(int kind, Object source, Object subject, Object extra) {
		this.kind = kind;
		this.source = source;
		this.subject = subject;
		this.extra = extra;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 0: {
				FileListAdapter _this = (FileListAdapter) source;
				FileItem item = (FileItem) subject;
				View anchorView = (View) extra;

				// The task runs on its own thread, so the click callback returns on the UI thread
				// without waiting for it.
				new Thread(new BackgroundTask(4, _this, item, anchorView), "project-file-delete").start();
				break;
			}

			default: {
				SimpleDateFormat dateFormat = HomeFragment.dateFormat;
				Uri apkUri = (Uri) source;
				Context context = (Context) subject;
				String apkPath = (String) extra;

				// A Uri whose scheme is content, matched case-insensitively, goes to installApk. A
				// null Uri or any other scheme falls back to a File built from apkPath, which must
				// then be non-null.
				if (apkUri != null && "content".equalsIgnoreCase(apkUri.getScheme())) {
					ScriptUtils.installApk(context, apkUri);
				} else {
					ScriptUtils.installApkFile(context, new File(apkPath));
				}
				break;
			}
		}
	}
}
