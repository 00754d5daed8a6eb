/*
 * Deferred HomeFragment work posted as a Runnable: mode 0 starts a project import, and any other
 * mode reloads the directory the fragment currently shows.
 */
package app.account;

import java.text.SimpleDateFormat;

public final class DelayedRunnable implements Runnable {

    public final int mode;

    public final HomeFragment owner;

    public DelayedRunnable(HomeFragment homeFragment, int i) {

        this.mode = i;
        this.owner = homeFragment;
    }

    @Override
    public final void run() {

        HomeFragment fragment = this.owner;

        switch (mode) {
            case 0:
            {
                SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;

                fragment.importProject();

                return;
            }
            default:
                // Re-lists currentPath as it stands when run, not when the runnable was created.
                fragment.showDirectory(fragment.currentPath);

                return;
        }
    }
}
