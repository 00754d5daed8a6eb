/*
 * Opens a directory when its row in the fragment's file list is tapped; taps on files are ignored.
 */
package app.account;

import android.view.View;
import android.widget.AdapterView;

import app.panel.FileItem;

public final class FileItemClickListener implements AdapterView.OnItemClickListener {

    public final HomeFragment owner;

    public FileItemClickListener(HomeFragment homeFragment) {

        this.owner = homeFragment;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {

        HomeFragment fragment = this.owner;

        // position indexes fragment.items, so the adapter must be backed by that same list for the
        // lookup to match the tapped row.
        if (!((FileItem) fragment.items.get(position)).getIsFile()) {

            fragment.showDirectory(((FileItem) fragment.items.get(position)).getFile());
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
