package app.callbacks;

import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Posted once the bottom bar is laid out. Kind 1 makes a long press on a tab do nothing, so the
 * bar shows no tooltip with the tab title over the page.
 */
public class MenuLongPressSetup implements Runnable {

    private final BottomNavigationView navigationView;
    private final int kind;

    public MenuLongPressSetup(BottomNavigationView navigationView, int kind) {
        this.navigationView = navigationView;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 1) {
            return;
        }
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            View item = navigationView.findViewById(menu.getItem(i).getItemId());
            if (item != null) {
                item.setOnLongClickListener(v -> true);
            }
        }
    }
}
