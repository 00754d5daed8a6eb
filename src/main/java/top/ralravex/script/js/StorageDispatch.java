/*
 * Maps an op code to one Storage call on a Preferences snapshot, so a single Rx function type can
 * serve several reads and the remove.
 */
package top.ralravex.script.js;

import androidx.datastore.preferences.core.Preferences;
import io.reactivex.rxjava3.functions.Function;

/**
 * 按 op 选择要调用的 Storage 方法。
 */
public final class StorageDispatch implements Function<Preferences, Object> {
    public final int op;
    public final String key;

    public StorageDispatch(String key, int op) {
        this.op = op;
        this.key = key;
    }

    @Override
    public final Object apply(Preferences snapshot) {
        // Codes: 0 contains, 1 integer, 2 JSON, 3 string, 4 string value, 5 remove, 6 boolean. Any
        // other code, negative ones included, falls to the double getter.
        switch (op) {
            case 0:
                return Storage.containsFrom(key, snapshot);
            case 1:
                return Storage.getIntegerFrom(key, snapshot);
            case 2:
                return Storage.getJsonFrom(key, snapshot);
            case 3:
                return Storage.getStringFrom(key, snapshot);
            case 4:
                return Storage.getStringValueFrom(key, snapshot);
            case 5:
                return Storage.removeFrom(key, snapshot);
            case 6:
                return Storage.getBooleanFrom(key, snapshot);
            default:
                return Storage.getDoubleFrom(key, snapshot);
        }
    }
}
