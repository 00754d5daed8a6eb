package app.nav;

import android.widget.CompoundButton;

/** Handles the side-panel switches that the hosting screen itself runs, by switch name. */
public interface NavListener {
    void onSwitchChanged(CompoundButton button, String name, boolean isChecked);
}
