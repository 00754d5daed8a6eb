package top.ralravex.script.v2;

import java.util.function.Function;

/**
 * Maps a string to an index group; {@code kind} picks the factory.
 */
public final class StringMapper implements Function {
    /**
     * The input (the group key) is not read; every kind gives a new empty group.
     */
    public final int kind;

    public StringMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object initial) {
        switch (kind) {
            // Both kinds start an empty index group for a new key.
            default: return new java.util.ArrayList<>();
        }
    }
}
