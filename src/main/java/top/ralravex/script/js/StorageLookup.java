package top.ralravex.script.js;

import function.ScriptFunction;
import preferences.PreferencesSnapshot;

public final class StorageLookup implements ScriptFunction {
    @Override
    public final Object apply(Object snapshot) {
        return Storage.clearStore((PreferencesSnapshot) snapshot);
    }
}
