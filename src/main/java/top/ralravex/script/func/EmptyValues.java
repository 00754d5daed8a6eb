package top.ralravex.script.func;

import b0.e_2;

import b0.g_2;

import java.util.Map;

/**
 * 空的偏好值，用作写入结果的对照值。
 */
public final class EmptyValues extends g_2 {

    /**
     * Holds nothing. ScriptDb uses one instance as a sentinel and compares against it by identity.
     */
    @Override
    public final boolean contains(e_2 prefKey) {
        return false;
    }

    @Override
    public final Object get(e_2 prefKey) {
        return null;
    }

    @Override
    public final Map asMap() {
        return null;
    }
}
