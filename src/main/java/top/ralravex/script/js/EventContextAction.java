package top.ralravex.script.js;

import functions.ScriptFunction;

import java.io.Serializable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;

/**
 * This one class serves two roles. apply() reads subject as a String and payload as an Integer,
 * while run() reads subject as a listener and payload as an argument array.
 */
public final class EventContextAction implements ContextAction, ScriptFunction {
    public final Object subject;
    public final Serializable payload;

    public EventContextAction(Object obj, Serializable obj2) {
        this.subject = obj;
        this.payload = obj2;
    }

    @Override
    public Object apply(Object obj) {
        return Storage.putIntegerFrom((String)this.subject, (Integer)this.payload, (preferences.PreferencesSnapshot)obj);
    }

    @Override
    public Object run(Context context) {
        return Events.invokeCallback((Events.Listener)this.subject, (Object[])this.payload, context);
    }
}
