/*
 * Provides a Preferences with no entries: contains always answers false and get returns null.
 * ScriptDb holds one instance and compares write results against it by identity to tell when a
 * write failed.
 */
package top.ralravex.script.func;

import androidx.datastore.preferences.core.Preferences;

import java.util.Map;

/**
 * 空的偏好值，用作写入结果的对照值。
 */
public final class EmptyValues extends Preferences {

    @Override
    public final <T> boolean contains(Preferences.Key<T> prefKey) {
        return false;
    }

    @Override
    public final <T> T get(Preferences.Key<T> prefKey) {
        return null;
    }

    @Override
    public final Map<Preferences.Key<?>, Object> asMap() {
        return null;
    }
}
