package codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lombok.SneakyThrows;

/**
 * Provides Base64 encoding and Hex decoding functionality.
 */
public final class BaseCodec {
    //define "alphabet"--that is, set of values for character encoding
    //either for base 64 or for hex
    public final byte[] alphabet;
    //define "decoding table" for decoding
    public final byte[] decodeTable;

    //constructor--expects 1 for Hex, any other value selects Base64
    public BaseCodec(int kind) {
        // Only 1 picks hex; every other value, including 0 as used by Base642, takes the default
        // Base64 branch.
        switch (kind) {
            default:
                //generate alphabet--basically,
                //	creates a 64-byte array of the ASCII values of all
                //  characters allowed in Base64 encoding
                this.alphabet = new byte[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78,
                        79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102,
                        103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117,
                        118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};
                //gen decodeTable--
                //	creates a 128-byte array where each index spot corresponds to a character
                //  and each value is its position in the earlier alphabet
                //initially fill "decodeTable" with all the same negative constant value
                //	to signify that no character is yet assigned
                this.decodeTable = new byte[128];
                for (int i = 0; i < this.decodeTable.length; i++) {
                    this.decodeTable[i] = -1;
                }
                //cycle through alphabet and
                //	add the index position represented by that character in the alphabet
                //	to the decodeTable
                for (int i = 0; i < this.alphabet.length; i++) {
                    // Each character's ASCII value is the index, so both tables only ever cover
                    // characters below 128.
                    this.decodeTable[this.alphabet[i]] = (byte) i;
                }
                return;
            case 1:
                //generate alphabet--basically,
                //	creates a 16-byte array of the ASCII values of all
                //  characters allowed in Hex encoding
                this.alphabet =
                        new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101,
                                102};
                //gen decodeTable--
                //	creates a 128-byte array where each index spot corresponds to a character
                //  and each value is its position in the earlier alphabet
                //initially fill "decodeTable" with all the same negative constant value
                //	to signify that no character is yet assigned
                this.decodeTable = new byte[128];
                for (int i = 0; i < this.decodeTable.length; i++) {
                    this.decodeTable[i] = -1;
                }
                //cycle through alphabet and
                //	add the index position represented by that character in the alphabet
                //	to the decodeTable
                for (int i = 0; i < this.alphabet.length; i++) {
                    this.decodeTable[this.alphabet[i]] = (byte) i;
                }
                // also accept the upper-case hex digits A-F
                this.decodeTable[65] = this.decodeTable[97];
                this.decodeTable[66] = this.decodeTable[98];
                this.decodeTable[67] = this.decodeTable[99];
                this.decodeTable[68] = this.decodeTable[100];
                this.decodeTable[69] = this.decodeTable[101];
                this.decodeTable[70] = this.decodeTable[102];
                return;
        }
    }

    //decoding for Hex
    @SneakyThrows
    public byte[] decodeHex(int length, String str) {
        // The string is read from index 0, so length acts as a character count and may not exceed the
        // string length.
        if (length < 0 || str.length() - length < 0) {
            throw new IndexOutOfBoundsException("invalid offset and/or length specified");
        }
        //if length is not even, throw an error
        if ((length & 1) != 0) {
            throw new IOException("a hexadecimal encoding must have an even number of characters");
        }

        //otherwise, decode each pair of characters into one byte
        int byteCount = length >>> 1;
        byte[] bytes = new byte[byteCount];
        int charIndex = 0;
        // A character at or above 128 indexes past the 128-entry table and throws
        // ArrayIndexOutOfBoundsException before the check below.
        for (int byteIndex = 0; byteIndex < byteCount; byteIndex++) {
            //decodeTable[str.charAt(charIndex)] gets the int value at the decodeTable index of the
            //  char at the index charIndex in str
            int value = (this.decodeTable[str.charAt(charIndex)] << 4) | this.decodeTable[str.charAt(
                    charIndex + 1)];
            charIndex += 2;
            // A -1 entry from either character makes value negative, because -1 shifted left or ORed
            // into a value stays negative; valid pairs give 0 to 255.
            if (value < 0) {
                throw new IOException("invalid characters encountered in Hex string");
            }
            // The cast keeps the low 8 bits, so values 128 to 255 are stored as negative bytes.
            bytes[byteIndex] = (byte) value;
        }
        return bytes;
    }

    //encode
    /**
     * Encodes binary data using Base64 algorithm.
     *
     * @param data The data to encode.
     * @param length Number of bytes to encode.
     * @param output Stream to write encoded data.
     * @return Number of bytes written.
     * @throws IOException If writing to output stream fails.
     */
    public int encodeTo(byte[] data, int length, ByteArrayOutputStream output) throws IOException {
        // A negative length writes nothing; a zero length skips the loop and returns 0 through the
        // final formula.
        if (length < 0) {
            return 0;
        }
        // 54 input bytes are 18 groups of three, giving 72 characters, so one block always fits
        // this buffer.
        byte[] buffer = new byte[72];
        int remaining = length;
        int pos = 0;
        int inputIdx = 0;

        while (remaining > 0) {
            // 54 is a multiple of 3, so only the last block can leave bytes over; for example 100
            // bytes run as 54, then 46 (15 groups plus 1).
            int blockSize = Math.min(54, remaining);
            inputIdx += blockSize;
            // Stopping two short means a group is taken only while three bytes of this block
            // remain.
            int inputLimit = inputIdx - 2;

            int outputPos = 0;
            while (pos < inputLimit) {
                int byte0 = data[pos++] & 0xff;
                int byte1 = data[pos++] & 0xff;
                int byte2 = data[pos++] & 0xff;

                // Encode 3 bytes into 4 Base64 characters
                buffer[outputPos++] = alphabet[(byte0 >>> 2) & 0x3f];
                buffer[outputPos++] = alphabet[((byte0 << 4) | (byte1 >>> 4)) & 0x3f];
                buffer[outputPos++] = alphabet[((byte1 << 2) | (byte2 >>> 6)) & 0x3f];
                buffer[outputPos++] = alphabet[byte2 & 0x3f];
            }

            // Handle remaining bytes (padding)
            switch (inputIdx - pos) {
                case 1:
                    int lastByte = data[pos++] & 0xff;
                    buffer[outputPos++] = alphabet[(lastByte >>> 2) & 0x3f];
                    buffer[outputPos++] = alphabet[(lastByte << 4) & 0x3f];
                    buffer[outputPos++] = '=';
                    buffer[outputPos++] = '=';
                    break;
                case 2:
                    int byte1 = data[pos++] & 0xff;
                    int byte2 = data[pos++] & 0xff;
                    buffer[outputPos++] = alphabet[(byte1 >>> 2) & 0x3f];
                    buffer[outputPos++] = alphabet[((byte1 << 4) | (byte2 >>> 4)) & 0x3f];
                    buffer[outputPos++] = alphabet[(byte2 << 2) & 0x3f];
                    buffer[outputPos++] = '=';
                    break;
            }

            output.write(buffer, 0, outputPos);
            remaining -= blockSize;
        }
        // The count comes from the length, not from bytes written; 4 bytes report 8.
        return ((length + 2) / 3) * 4;
    }
}
