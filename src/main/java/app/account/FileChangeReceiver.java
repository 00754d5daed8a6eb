package app.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import top.ralravex.script.project.Project;

/**
 * Receives top.ralravex.script.PROJECT_FILE_CHANGED, which the PC-debug socket service sends after
 * it changed project files, and shows the new state: project info, update time and the current
 * directory.
 */
public final class FileChangeReceiver extends BroadcastReceiver {
    public final HomeFragment fragment;

    public FileChangeReceiver(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while the fragment has no view change nothing.
        if (!fragment.isAdded() || fragment.getView() == null) {
            return;
        }
        Project.clear();
        fragment.showDirectory(fragment.currentPath);
        fragment.refreshProjectInfo();
        fragment.updateLastUpdateTime();
    }
}
