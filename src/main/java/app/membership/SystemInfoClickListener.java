/*
 * Click handler for SystemInfoActivity chosen by type: 0 closes the screen, 1 copies the text of
 * packageNameText, and any other value copies buildText. Each copy passes its own fixed label
 * string to copyToClipboard.
 */
package app.membership;

import android.view.View;

import top.ralravex.script.ui.home.activity.SystemInfoActivity;

public final class SystemInfoClickListener implements View.OnClickListener {

    public final int type;
    public final SystemInfoActivity activity;

    public SystemInfoClickListener(SystemInfoActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SystemInfoActivity activity = this.activity;
        switch (type) {
            case 0:
                activity.finish();
                break;
            case 1:
                activity.copyToClipboard(activity.packageNameText.getText(), "\u5305\u540d");
                break;
            default:
                activity.copyToClipboard(activity.buildText.getText(), "\u6784\u5efa\u53f7");
                break;
        }
    }
}
