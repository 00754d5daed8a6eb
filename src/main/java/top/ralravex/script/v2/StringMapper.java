package top.ralravex.script.v2;

import java.util.function.Function;

/**
 * Maps a string to an index group; {@code kind} picks the factory.
 */
public final class StringMapper implements Function {
    /**
     * The input must be a String or apply throws ClassCastException. Kind 0 uses the primary
     * factory; any other kind uses the fallback.
     */
    public final int kind;

    public StringMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object initial) {
        switch (kind) {
            case 0: return V2Widgets.createIndexGroup(((String) initial));
            default: return V2Widgets.createIndexGroupFallback(((String) initial));
        }
    }
}
