package text;

/** Substring helpers for key=value tokens. */
public final class StringExtractor {
    private StringExtractor() {
    }

    /**
     * The value of a token such as trade_token="abc": drops the first start characters (the key,
     * "=" and opening quote) and the last trimEnd characters (the closing quote).
     */
    public static String extractQuoted(String token, int trimEnd, int start) {
        return token.substring(start, token.length() - trimEnd);
    }
}
