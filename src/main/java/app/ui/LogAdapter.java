/*
 * Shows log entries in a RecyclerView through the RecyclerAdapter base. setData replaces the list,
 * onCreateViewHolder prepares a row, and onBindViewHolder formats the timestamp and pretty-prints
 * JSON found in the message. getOldestId and getLatestId read the two ends of the list, treating
 * the first entry as the oldest.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.logview.LogLongClickListener;
import app.logview.LogViewHolder;
import app.recycler.RecyclerAdapter;
import app.recycler.RecyclerViewHolder;
import Messages.ErrorFormatter;
import top.ralravex.script.database.LogEntry;
import top.ralravex.script.R;

public final class LogAdapter extends RecyclerAdapter {

	public final ArrayList<LogEntry> items = new ArrayList<>();

	@SuppressLint("NotifyDataSetChanged")
	public void setData(List<LogEntry> data) {
		// The data is copied into the adapter's own list, and the whole view is refreshed because
		// no per-item change is worked out.
		items.clear();
		items.addAll(data);
		notifyDataSetChanged();
	}

	/**
	 * With no items this returns Long.MAX_VALUE, which is above every other id; otherwise it
	 * returns the first entry's id.
	 */
	public long getOldestId() {
		return items.isEmpty()
			? Long.MAX_VALUE
			: items.get(0).id;
	}

	public long getLatestId() {
		// With no items this returns 0; otherwise it returns the last entry's id.
		return items.isEmpty()
			? 0L
			: items.get(items.size() - 1).id;
	}

	@Override
	public final RecyclerViewHolder onCreateViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.item_log_row, parent, false);
		LogViewHolder top = new LogViewHolder(view);
		top.timeView = (TextView) view.findViewById(R.id.log_row_time);
		TextView m = (TextView) view.findViewById(R.id.log_row_message);
		top.messageView = m;
		// The simple break strategy, with no hyphenation, lays long messages out greedily, line by
		// line.
		m.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
		m.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
		return top;
	}

	@Override
	public final void onBindViewHolder(RecyclerViewHolder rawHolder, int pos) {
		LogViewHolder holder = (LogViewHolder) rawHolder;
		LogEntry log = items.get(pos);

		long timestamp = log.timestamp;
		String text = log.message;

		Date date = new Date(timestamp);
		SimpleDateFormat formater = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());

		String time = formater.format(date);

		if (text == null || text.isEmpty()) {
			text = "";
		} else if (text.length() <= 8000) {
			String trimmed = text.trim();
			// A null result from formatJson counts as not formatted, and the search for an
			// embedded JSON start follows.
			String pretty = LogViewHolder.formatJson(trimmed);
			if (pretty != null) {
				text = pretty;
			} else {
				int s1 = trimmed.indexOf('{');
				int s2 = trimmed.indexOf('[');
				// idx is the earlier of the first { and the first [, or -1 when neither exists.
				// Example: resp: {"a":[1]} gives s1 = 6 and s2 = 11, so idx = 6.
				int idx = s1 < 0 ? s2 : (s2 < 0 ? s1 : Math.min(s1, s2));
				// An idx of 0 means the whole trimmed text was already tried, and -1 means there
				// is no JSON start; both leave the text unchanged. Otherwise the prefix and the
				// formatted tail are joined with a newline.
				if (idx > 0) {
					String head = trimmed.substring(0, idx).trim();
					String tail = trimmed.substring(idx).trim();
					String p2 = LogViewHolder.formatJson(tail);
					if (p2 != null) {
						text = head.isEmpty() ? p2 : ErrorFormatter.concat(head, "\n", p2);
					}
				}
			}
		}

		holder.timeView.setText(time);
		holder.messageView.setText(text);

		// The long-click handler gets the displayed time and text, not the raw message.
		LogLongClickListener listener = new LogLongClickListener(time, text, log);
		holder.itemView.setOnLongClickListener(listener);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
