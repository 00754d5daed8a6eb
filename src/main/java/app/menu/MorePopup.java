package app.menu;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.panel.MenuClickListener;
import top.ralravex.script.R;

/**
 * The home screen's top-right menu: system info, open-source licences, update check and the log
 * screen, each handled by MenuClickListener in that order (modes 0 to 3).
 */
public final class MorePopup extends PopupWindow {

    public MorePopup(AppCompatActivity host) {
        super(new LinearLayout(host), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout list = (LinearLayout) getContentView();
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        int[] titles = {R.string.popup_system_info, R.string.popup_open_source, R.string.popup_update, R.string.popup_logs};
        int padH = dp(host, 20);
        int padV = dp(host, 12);
        for (int mode = 0; mode < titles.length; mode++) {
            TextView item = new TextView(host);
            item.setText(titles[mode]);
            item.setTextColor(Color.parseColor("#212121"));
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(padH, padV, padH, padV);
            item.setOnClickListener(new MenuClickListener(this, host, mode));
            list.addView(item);
        }
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setElevation(dp(host, 8));
        setOutsideTouchable(true);
    }

    /** Opens the menu below anchor, right-aligned to it. */
    public void show(View anchor) {
        showAsDropDown(anchor, 0, 0, Gravity.END);
    }

    private static int dp(AppCompatActivity host, int value) {
        return (int) (value * host.getResources().getDisplayMetrics().density);
    }
}
