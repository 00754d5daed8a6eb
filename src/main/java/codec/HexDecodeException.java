package codec;

/**
 * Exception thrown when Hex decoding fails.
 */
public final class HexDecodeException extends IllegalStateException {
    public Exception cause;

    /**
     * cause is a public field assigned after construction; it stays null until set.
     */
    @Override
    public Throwable getCause() {
        return this.cause;
    }

    public HexDecodeException(String s) {
        super(s);
    }
}
