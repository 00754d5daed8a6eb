package codec;

import Messages.ErrorFormatter;

import java.io.ByteArrayOutputStream;

/**
 * Provides Base64 encoding functionality.
 */
public abstract class Base642 {

    /**
     * The Base64 encoder.
     */
    public static final BaseCodec ENCODER = new BaseCodec(0);

    /**
     * Encodes binary data to a Base64 string.
     *
     * @param data The data to encode.
     * @return The encoded Base64 string as byte array.
     */
    public static byte[] encode(byte[] data) {
        int dataLen = data.length;
        BaseCodec encoder = ENCODER;
        
        // Four output characters per started group of three input bytes, so the stream is sized
        // once; for example 10 bytes give (12 / 3) * 4 = 16.
        int outLen = (dataLen + 2) / 3 * 4;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(outLen);
        try {
            encoder.encodeTo(data, dataLen, bos);
        } catch (Exception e) {
            throw new Base64EncodeException(ErrorFormatter.appendMessage(e, new StringBuilder("exception encoding base64 string: ")), e);
        }
        return bos.toByteArray();
    }
}
