/*
 * Adapts Android's focus callback to static handlers in V2PageRenderer. The constructor captures a
 * user listener, a host, two input fields and three JSON objects. Each focus change forwards all
 * of them, along with the view and the new focus flag, to one of two static methods chosen by
 * mode. Every field is final and set once, so the handler keeps no state that changes between
 * calls.
 */
package top.ralravex.script.v2;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

/**
 * 输入框的焦点监听：按 {@code mode} 把焦点变化分派给 {@link V2PageRenderer} 中对应的处理方法。
 */
public final class FocusChangeHandler implements View.OnFocusChangeListener
{
    /** 分派模式：0 走 onRangeClampFocusTwo，其余走 onRangeClampFocusOne。 */
    public final int mode;
    public final View.OnFocusChangeListener userListener;
    public final V2PageRenderer.Host host;
    public final EditText firstInput;
    public final EditText secondInput;
    public final JsonObject dataJson;
    public final JsonObject scopeJson;
    public final JsonObject stateJson;

    /**
     * Arguments are stored exactly as given, with no null checks. The handler never reads them
     * itself and only hands them on with each focus event.
     */
    public FocusChangeHandler(
            View.OnFocusChangeListener userListener,
            V2PageRenderer.Host host,
            EditText firstInput,
            EditText secondInput,
            JsonObject dataJson,
            JsonObject scopeJson,
            JsonObject stateJson,
            int mode)
    {
        this.mode = mode;
        this.userListener = userListener;
        this.host = host;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.dataJson = dataJson;
        this.scopeJson = scopeJson;
        this.stateJson = stateJson;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Mode is fixed at construction, so a given instance routes every focus event to the same
        // method for its whole life.
        switch (mode)
        {
            case 0:
                V2PageRenderer.onRangeClampFocusTwo(
                        userListener, host, firstInput, secondInput,
                        dataJson, scopeJson, stateJson, v, hasFocus
                );
                break;

            default:
                V2PageRenderer.onRangeClampFocusOne(
                        userListener, host, firstInput, secondInput,
                        dataJson, scopeJson, stateJson, v, hasFocus
                );
        }
    }
}
