/*
 * Serves two uses, picked by which interface method is called: apply stores an Integer preference
 * through Storage.putIntegerFrom, and run invokes an Events listener callback inside a Rhino
 * Context. The subject and payload fields change meaning with the use.
 */
package top.ralravex.script.js;

import androidx.datastore.preferences.core.Preferences;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;

import java.io.Serializable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;

public final class EventContextAction implements ContextAction, Function<Preferences, Single<Preferences>> {
    public final Object subject;
    public final Serializable payload;

    public EventContextAction(Object obj, Serializable obj2) {
        this.subject = obj;
        this.payload = obj2;
    }

    @Override
    public Single<Preferences> apply(Preferences obj) {
        // Here subject must be the String key and payload the Integer value.
        return Storage.putIntegerFrom((String)this.subject, (Integer)this.payload, obj);
    }

    @Override
    public Object run(Context context) {
        Events.Listener listener = (Events.Listener) this.subject;
        // The listener's own scope serves as both scope and this, payload is the argument array,
        // and the result is discarded.
        listener.callback.call(context, listener.scope, listener.scope, (Object[]) this.payload);
        return null;
    }
}
