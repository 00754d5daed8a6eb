/*
 * Copies a stored string to the clipboard through ScriptUtils, then shows a short 复制成功 toast on
 * the application context. Type 0 passes the text as it is, while any other type replaces null
 * with an empty string first. ActionClickListener creates one of these for the device ID (type 0)
 * and one for the LAN IP (type 1).
 */
package ui;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import top.ralravex.script.MainActivity;
import top.ralravex.script.func.ScriptUtils;

public final class CopyClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String text;
    public final int type;

    public CopyClickListener(MainActivity mainActivity, String str, int i) {
        this.type = i;
        this.activity = mainActivity;
        this.text = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (type) {
            case 0:
                Context context = this.activity;
                ScriptUtils.copyToClipboard(context, this.text);
                Toast.makeText(context.getApplicationContext(), "复制成功", Toast.LENGTH_SHORT).show();
                return;
            default:
                String value = this.text == null ? "" : this.text;
                Context context2 = this.activity;
                ScriptUtils.copyToClipboard(context2, value);
                Toast.makeText(context2.getApplicationContext(), "复制成功", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
