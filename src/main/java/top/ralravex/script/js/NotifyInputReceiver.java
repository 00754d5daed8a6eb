/*
 * Handles the submit and cancel broadcasts of the input notification. On submit it reads the typed
 * reply from the RemoteInput results; in either case it removes the notification and passes the
 * text to App.completeNotifyInput.
 */
package top.ralravex.script.js;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * 处理用户在输入通知中提交的内联回复（RemoteInput），撤回通知后把结果交给脚本。
 */
public class NotifyInputReceiver extends BroadcastReceiver {

    static final String ACTION_SUBMIT = "top.ralravex.script.action.NOTIFY_INPUT_SUBMIT";
    static final String ACTION_CANCEL = "top.ralravex.script.action.NOTIFY_INPUT_CANCEL";
    static final String EXTRA_TEXT = "ralravex_notify_input_text";
    static final int NOTIFICATION_ID = 71001;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // Stays empty for cancel, for any other action, and when the reply bundle or its text is
        // missing, so the script always receives a non-null string.
        String raw = "";
        if (ACTION_SUBMIT.equals(intent.getAction())) {
            Bundle ri = RemoteInput.getResultsFromIntent(intent);
            if (ri != null) {
                CharSequence cs = ri.getCharSequence(EXTRA_TEXT);
                if (cs != null) raw = cs.toString();
            }
        }

        // A failed cancel is only logged, so the result still reaches the script.
        try {
            androidx.core.app.NotificationManagerCompat.from(context).cancel(null, NOTIFICATION_ID);
        } catch (Exception e) {
            Log.w("NotifyInput", "cancel notification failed", e);
        }
        App.completeNotifyInput(raw);
    }
}
