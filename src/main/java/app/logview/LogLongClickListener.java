package app.logview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import top.ralravex.script.R;
import top.ralravex.script.database.LogEntry;

/**
 * A long press on a log row copies its time and message.
 */
public final class LogLongClickListener implements View.OnLongClickListener {
    public final String time;
    public final String text;
    public final LogEntry entry;

    public LogLongClickListener(String time, String text, LogEntry entry) {
        this.time = time;
        this.text = text;
        this.entry = entry;
    }

    @Override
    public boolean onLongClick(View view) {
        Context context = view.getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("log#" + entry.id, time + " " + text));
        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
        return true;
    }
}
