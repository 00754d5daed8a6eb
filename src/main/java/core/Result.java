package core;

/**
 * The raw outcome of one HTTP call: the parsed value, or an error text, with the HTTP status
 * (0 when none was read).
 */
public final class Result {
    public final Object value;
    public final Object error;
    public final int code;

    public Result(Object value, Object error, int code) {
        this.value = value;
        this.error = error;
        this.code = code;
    }
}
