package codec;

import Messages.ErrorFormatter;

/**
 * Provides Hex decoding functionality.
 */
public abstract class Hex {
    public static final BaseCodec DECODER = new BaseCodec(1);

    /**
     * Decodes a Hex string to byte array.
     *
     * @param hex The hex string to decode.
     * @return The decoded byte array.
     */
    public static byte[] decode(String hex) {
        try {
            // Odd length, bad characters and a null argument all throw inside this try and end up
            // as HexDecodeException.
            return DECODER.decodeHex(hex.length(), hex);
        } catch (Exception e) {
            HexDecodeException hexDecodeException = new HexDecodeException(
                ErrorFormatter.appendMessage(e, new StringBuilder("exception decoding Hex string: "))
            );
            // The constructor takes only a message, so the cause is attached here.
            hexDecodeException.cause = e;
            throw hexDecodeException;
        }
    }
}
