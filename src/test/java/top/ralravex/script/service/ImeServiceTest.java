package top.ralravex.script.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The script input method types the text that the app broadcasts into the focused field. */
@RunWith(RobolectricTestRunner.class)
public class ImeServiceTest {
    private ServiceController<ImeService> controller;

    @After
    public void stop() {
        controller.destroy();
    }

    /** Creates the input method and connects it to a field, as the system does when a field gets focus. */
    private View keyboard;

    private EditText start() {
        controller = Robolectric.buildService(ImeService.class).create();
        ImeService ime = controller.get();
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        EditorInfo info = new EditorInfo();
        ((android.inputmethodservice.InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface())
                .bindInput(new InputBinding(field.onCreateInputConnection(info), null, 0, 0));
        keyboard = ime.onCreateInputView();
        ime.onStartInputView(info, false);
        return field;
    }

    private static void broadcast(String text) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ImeService.ACTION_INPUT)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra(ImeService.EXTRA_TEXT, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View key(View root, String label) {
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = key(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void typesTheBroadcastTextAndOffersItAgain() {
        EditText field = start();
        broadcast("hello");
        broadcast(" world");
        assertEquals("hello world", field.getText().toString());

        key(keyboard, "hello").performClick();
        assertEquals("hello worldhello", field.getText().toString());
        key(keyboard, "空格").performClick();
        assertEquals("hello worldhello ", field.getText().toString());
    }

    @Test
    public void aReleasedDeleteKeyStopsRepeating() {
        EditText field = start();
        // The system hands the keyboard's key events to the focused field.
        ((android.inputmethodservice.InputMethodService.InputMethodImpl) controller.get().onCreateInputMethodInterface())
                .bindInput(new InputBinding(new InputConnectionWrapper(field.onCreateInputConnection(new EditorInfo()), false) {
                    @Override
                    public boolean sendKeyEvent(KeyEvent event) {
                        return field.dispatchKeyEvent(event);
                    }
                }, null, 0, 0));
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(keyboard);
        field.setText("abcdefgh");
        field.setSelection(8);
        View delete = key(keyboard, "⌫");
        // Pressed, released after 100 ms and pressed again 200 ms later: the first press's repeat
        // (due 400 ms after it) must not fire while the second press is held.
        touch(delete, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(delete, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        touch(delete, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("abcdef", field.getText().toString());
        touch(delete, MotionEvent.ACTION_UP);
    }

    private static void touch(View key, int action) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
