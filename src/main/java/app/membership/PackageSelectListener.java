/*
 * Makes the tapped package the adapter's selection and redraws only the rows whose state changed.
 * It then asks the activity to update its submit state and schedule a search.
 */
package app.membership;

import android.view.View;

import java.util.regex.Pattern;

import top.ralravex.script.ui.home.activity.MembershipPackPayActivity;

public final class PackageSelectListener implements View.OnClickListener {
	public final PackAdapter owner;
	public final int position;

	public PackageSelectListener(PackAdapter packAdapter, int i) {
		this.owner = packAdapter;
		this.position = i;
	}

	@Override
	public final void onClick(View view) {
		PackAdapter packAdapter = this.owner;
		int i = packAdapter.selectedIndex;
		int i2 = this.position;
		packAdapter.selectedIndex = i2;
		PackAdapter notifier = packAdapter;
		// -1 means nothing was selected before. Re-tapping the same row redraws it only once.
		if (i != -1 && i != i2) {
			notifier.notifyItemChanged(i);
		}
		notifier.notifyItemChanged(i2);
		Pattern pattern = MembershipPackPayActivity.ACTIVATION_CODE_PATTERN;
		MembershipPackPayActivity membershipPackPayActivity = packAdapter.activity;
		membershipPackPayActivity.updateSubmitState();
		membershipPackPayActivity.scheduleSearch();
	}

}
