package app.logview;

import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import app.recycler.RecyclerViewHolder;

/**
 * One row of the log screen: the time and the message.
 */
public final class LogViewHolder extends RecyclerViewHolder {
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public TextView timeView;
    public TextView messageView;

    public LogViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The text laid out as indented JSON, or null when it is not a JSON object or array.
     */
    public static String formatJson(String text) {
        if (text == null || !(text.startsWith("{") || text.startsWith("["))) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() || element.isJsonArray() ? PRETTY.toJson(element) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
