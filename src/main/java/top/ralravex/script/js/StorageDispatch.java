package top.ralravex.script.js;

import function.ScriptFunction;
import preferences.PreferencesSnapshot;

/**
 * 按 op 选择要调用的 Storage 方法。
 */
public final class StorageDispatch implements ScriptFunction {
    public final int op;
    public final String key;

    public StorageDispatch(String key, int op) {
        this.op = op;
        this.key = key;
    }

    @Override
    public final Object apply(Object snapshot) {
        switch (op) {
            case 0:
                return Storage.containsFrom(key, (PreferencesSnapshot) snapshot);
            case 1:
                return Storage.getIntegerFrom(key, (PreferencesSnapshot) snapshot);
            case 2:
                return Storage.getJsonFrom(key, (PreferencesSnapshot) snapshot);
            case 3:
                return Storage.getStringFrom(key, (PreferencesSnapshot) snapshot);
            case 4:
                return Storage.getStringValueFrom(key, (PreferencesSnapshot) snapshot);
            case 5:
                return Storage.removeFrom(key, (PreferencesSnapshot) snapshot);
            case 6:
                return Storage.getBooleanFrom(key, (PreferencesSnapshot) snapshot);
            default:
                return Storage.getDoubleFrom(key, (PreferencesSnapshot) snapshot);
        }
    }
}
