/*
 * Keeps the underlying exception in its own field and returns it from getCause, since the
 * constructor passes only a message to the superclass.
 */
package codec;

/**
 * Exception thrown when Base64 encoding fails.
 */
public final class Base64EncodeException extends IllegalStateException {
    public final Exception cause;

    public Base64EncodeException(String s, Exception _cause) {
        super(s);
        this.cause = _cause;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
