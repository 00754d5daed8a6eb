package listener;

import android.widget.CompoundButton;

import top.ralravex.script.ui.home.LogActivity;

/**
 * The log screen's follow switch (kind 1): turning it on loads the newest rows and jumps to the
 * last one; turning it off leaves the list where it is.
 */
public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final LogActivity activity;
    public final int kind;

    public SwitchListener(LogActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (isChecked && !activity.destroyed) {
            activity.reload();
        }
    }
}
