/*
 * Dialog button listener that restarts packaging on the owning HomeFragment.
 * PackagerResultCallback uses it with mode 0 as the retry action of its permission-denied dialog.
 */
package app.account;

import android.content.DialogInterface;

import java.text.SimpleDateFormat;

public final class FragmentDialogListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final HomeFragment owner;

    public FragmentDialogListener(HomeFragment homeFragment, int i) {

        this.mode = i;
        this.owner = homeFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // Mode 0 and every other mode both call buildPackager, so neither mode nor the which
        // argument changes the outcome.
        switch (mode) {
            case 0:
            {
                HomeFragment fragment = this.owner;
                SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;

                fragment.buildPackager();

                return;
            }
            default:
            {
                HomeFragment fragment = this.owner;
                SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;

                fragment.buildPackager();

                return;
            }
        }
    }
}
