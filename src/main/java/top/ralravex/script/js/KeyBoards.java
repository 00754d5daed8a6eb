package top.ralravex.script.js;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import top.ralravex.script.func.ScriptContexts;

/**
 * The script's KeyBoards global: shows, hides or toggles the soft keyboard of the app's current
 * activity, moves input focus there, and tells whether the keyboard is shown. The work is posted
 * to the main thread.
 */
public class KeyBoards {
    private static final String TAG = "KeyBoards";

    protected final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public KeyBoards(Context context) {
        this.context = context;
    }

    public void show() {
        mainHandler.post(new KeyBoardRunnable(this, 0));
    }

    public void hide() {
        mainHandler.post(new KeyBoardRunnable(this, 1));
    }

    public void toggle() {
        mainHandler.post(new KeyBoardRunnable(this, 2));
    }

    public void requestFocus() {
        mainHandler.post(new KeyBoardRunnable(this, 3));
    }

    /** Waits up to 2 s for the main thread's answer; false when there is no activity. */
    public boolean isShown() throws InterruptedException {
        boolean[] shown = new boolean[1];
        CountDownLatch latch = new CountDownLatch(1);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            checkShownAndCountDown(this, shown, latch);
        } else {
            mainHandler.post(new DialogKeyBoardRunnable(this, shown, latch, 1));
            latch.await(2, TimeUnit.SECONDS);
        }
        return shown[0];
    }

    private InputMethodManager imm() {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** The focused view of the current activity, else its decor view; null without an activity. */
    private View targetView() {
        Activity activity = ScriptContexts.findActivity(context);
        if (activity == null) {
            Log.w(TAG, "没有前台界面，无法操作键盘");
            return null;
        }
        View focused = activity.getCurrentFocus();
        return focused != null ? focused : activity.getWindow().getDecorView();
    }

    public static void showSoftInput(KeyBoards boards) {
        View view = boards.targetView();
        if (view != null) {
            view.requestFocus();
            boards.imm().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInput(KeyBoards boards) {
        View view = boards.targetView();
        if (view != null) {
            boards.imm().hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void toggleSoftInput(KeyBoards boards) {
        boolean[] shown = new boolean[1];
        checkShownAndCountDown(boards, shown, new CountDownLatch(1));
        if (shown[0]) {
            hideSoftInput(boards);
        } else {
            showSoftInput(boards);
        }
    }

    public static void requestInputFocus(KeyBoards boards) {
        View view = boards.targetView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
    }

    public static void checkShownAndCountDown(KeyBoards boards, boolean[] shown, CountDownLatch latch) {
        try {
            View view = boards.targetView();
            if (view == null) {
                shown[0] = false;
            } else if (Build.VERSION.SDK_INT >= 30 && view.getRootWindowInsets() != null) {
                shown[0] = view.getRootWindowInsets().isVisible(WindowInsets.Type.ime());
            } else {
                shown[0] = boards.imm().isAcceptingText();
            }
        } finally {
            latch.countDown();
        }
    }
}
