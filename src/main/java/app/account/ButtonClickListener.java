/*
 * Dispatches clicks from several HomeFragment views through one listener class, choosing the
 * action by the mode fixed at construction. Modes 0 and 1 only show an info dialog or hand a URL
 * to another app, mode 2 moves the fragment's directory listing up one level, mode 3 starts a
 * project import, and any other value opens a screen through ActivityUtils. The context-dependent
 * branches rely on the fragment being attached, since requireContext throws otherwise.
 */
package app.account;

import top.ralravex.script.R;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.util.ActivityUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public final class ButtonClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick; any value other than 0 to 3 falls to the default branch.
     */
    public final int mode;

    public final HomeFragment owner;

    public ButtonClickListener(HomeFragment homeFragment, int i) {

        this.mode = i;
        this.owner = homeFragment;
    }

    @Override
    public final void onClick(View view) {

        HomeFragment fragment = this.owner;

        switch (mode) {
            case 0:
            {
                SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;
                Context context = fragment.requireContext();

                // Only informs the user; the OK button has no listener, so it just closes the
                // dialog and no project is created.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, 0);
                builder.setTitle(R.string.new_project);
                builder.setMessage(R.string.coming_soon);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();

                return;
            }
            case 1:
            {
                SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;

                String url = fragment.getString(R.string.app_url);

                // The configured URL is handed to whichever app handles ACTION_VIEW for it.
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                return;
            }
            case 2:
            {
                String currentPath = fragment.currentPath;

                // Stays null unless every check below passes, in which case the listing is left
                // untouched.
                String target = null;

                // Go up one level unless the parent resolves to the current directory
                if (currentPath != null && !HomeFragment.isStorageRoot(currentPath)) {

                    File parent = new File(currentPath).getParentFile();

                    if (parent != null) {

                        // The parent goes through resolveWorkDir before comparison, so the target
                        // may differ from the raw getParentFile path.
                        String parentPath = HomeFragment.resolveWorkDir(parent.getPath());

                        String canonicalParent;

                        try {
                            canonicalParent = HomeFragment.canonicalPath(parentPath);
                        } catch (IOException caught) {
                            // If canonicalization fails the raw path is used, so the check falls
                            // back to a plain string comparison.
                            canonicalParent = parentPath;
                        }

                        String canonicalCurrent = currentPath;

                        try {
                            canonicalCurrent = HomeFragment.canonicalPath(currentPath);
                        } catch (IOException caught) {
                            // keep the path as given
                        }

                        // Example: for /a/b the parent /a differs and becomes the target; if both
                        // sides canonicalize to the same directory, target stays null.
                        if (!canonicalParent.equals(canonicalCurrent))
                            target = parentPath;
                    }
                }

                if (target != null) {

                    fragment.showDirectory(target);

                    // The adapter is refreshed after showDirectory so the list reflects the new
                    // directory; the refresh is skipped while the adapter is null.
                    BaseAdapter baseAdapter = fragment.adapter;

                    if (baseAdapter != null)
                        baseAdapter.notifyDataSetChanged();
                }

                return;
            }
            case 3:
            {
                SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;

                fragment.importProject();

                return;
            }
            default:
            {
                SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;

                FragmentActivity activity = fragment.getActivity();

                // getActivity returns null once the fragment is detached, so the click then does
                // nothing.
                if (activity != null)
                    ActivityUtils.open(activity);

                return;
            }
        }
    }
}
