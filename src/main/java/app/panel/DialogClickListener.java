/*
 * Handles a dialog button click in one of three ways, chosen by mode. It can copy a string to the
 * clipboard and show a toast, or open a string through an ACTION_VIEW intent. Otherwise it starts
 * MembershipPackPayActivity through a HomeFragment's pickFileLauncher. The payload field holds
 * either the string or the fragment, so its cast in onClick must match the mode the constructor
 * set.
 */
package app.panel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import app.account.HomeFragment;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.ui.home.activity.MembershipPackPayActivity;
import top.ralravex.script.R;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Context context;
    /**
     * Holds a String in modes 0 and 1 and a HomeFragment in mode 2. onClick casts it without a
     * check, so a payload that does not match the mode throws ClassCastException.
     */
    public final Object payload;

    public DialogClickListener(Context context, int mode, String str) {
        this.mode = mode;
        this.context = context;
        this.payload = str;
    }

    /**
     * Fixes mode to 2, so every click on this listener launches the membership pay screen for the
     * given fragment.
     */
    public DialogClickListener(HomeFragment homeFragment, Context context) {
        this.mode = 2;
        this.payload = homeFragment;
        this.context = context;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Context context = this.context;
        Object payload = this.payload;
        // Any mode other than 0 or 1 falls through to the fragment branch, not only mode 2.
        switch (this.mode) {
            case 0:
                ScriptUtils.copyToClipboard(context, (String) payload);
                Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
                return;
            case 1:
                // Mode 1 casts context to AppCompatActivity, so it must be built with that type.
                androidx.appcompat.app.AppCompatActivity hostActivity = (androidx.appcompat.app.AppCompatActivity) context;
                try {
                    Intent intent2 = new Intent("android.intent.action.VIEW");
                    intent2.setData(Uri.parse((String) payload));
                    hostActivity.startActivity(intent2);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(hostActivity, "无法打开下载链接: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                SimpleDateFormat dateFormat = HomeFragment.dateFormat;
                HomeFragment homeFragment = (HomeFragment) payload;
                Intent intent = new Intent(context, MembershipPackPayActivity.class);
                homeFragment.pickFileLauncher.launch(intent);
                return;
        }
    }
}
