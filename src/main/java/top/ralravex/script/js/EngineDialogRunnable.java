/*
 * Runs one of two deferred jobs chosen by mode. Mode 0, set by the Engines constructor, executes a
 * script file through Engines.executeScriptFile with the remote flag, type string and parent
 * scope. Mode 1, set by the HomeFragment constructor, first dismisses the progress dialog if it is
 * showing. It then installs the APK file when the flag is true, or otherwise shows a message
 * dialog. Mode 1 does nothing once the fragment is no longer added, and any other mode value does
 * nothing at all.
 */
package top.ralravex.script.js;

import android.content.Context;

import app.account.HomeFragment;

import java.io.File;
import java.text.SimpleDateFormat;

import androidx.appcompat.app.AlertDialog;

import org.mozilla.javascript.Scriptable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import top.ralravex.script.R;
import top.ralravex.script.func.ScriptUtils;

public final class EngineDialogRunnable implements Runnable
{
    public final Object owner;
    public final File file;
    public final boolean flag;
    public final Object arg;
    /**
     * Holds an Android Context in mode 1 but the parent Scriptable in mode 0.
     */
    public final Object context;
    // Selects the handler that run() forwards to.
    public final int mode;


    public EngineDialogRunnable(HomeFragment homeFragment, AlertDialog appDialog, boolean z, Context context, File tempApk)
    {
        this.mode = 1;
        this.owner = homeFragment;
        this.arg = appDialog;
        this.flag = z;
        this.context = context;
        this.file = tempApk;
    }


    public EngineDialogRunnable(Engines engines, File file, boolean isRemote, String type, Scriptable parent)
    {
        this.mode = 0;
        this.owner = engines;
        this.file = file;
        this.flag = isRemote;
        this.arg = type;
        this.context = parent;
    }


    @Override
    public final void run()
    {
        File file = this.file;
        boolean z = this.flag;
        Object obj = this.context;
        Object obj2 = this.arg;
        Object obj3 = this.owner;
        switch (this.mode) {
            case 0: {
                ((Engines)obj3).executeScriptFile(file, z, (String)obj2, (Scriptable)obj);
                return;
            }
            case 1: {
                SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;
                HomeFragment homeFragment = (HomeFragment)obj3;
                // Skips all UI work when the fragment is detached, so neither the dialog nor the
                // installer is touched from a fragment that has left its activity.
                if (homeFragment.isAdded()) {
                    AlertDialog betterProgressDialog = (AlertDialog)obj2;
                    if (betterProgressDialog.isShowing()) {
                        betterProgressDialog.dismiss();
                    }
                    Context context = (Context)obj;
                    // True hands the file to ScriptUtils.installApkFile; false leaves the file
                    // alone and only informs the user.
                    if (z) {
                        ScriptUtils.installApkFile(context, file);
                        return;
                    }
                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context, 0);
                    alertDialogBuilder.setTitle(R.string.updateTitle);
                    alertDialogBuilder.setMessage(R.string.updateMsg);
                    // With a null listener, the OK button simply closes the dialog.
                    alertDialogBuilder.setPositiveButton(R.string.okStr, null);
                    alertDialogBuilder.show();
                    return;
                }
            }
        }
    }
}
