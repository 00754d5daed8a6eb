package codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/** The Base64 encoder and the hex decoder. */
public class CodecTest {
    @Test
    public void base64EncodesBlocksAndPadding() {
        // 100 bytes run as a 54-byte block and a 46-byte one that ends in padding.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 37);
        }
        assertEquals(Base64.getEncoder().encodeToString(data),
                new String(Base642.encode(data), StandardCharsets.US_ASCII));
        assertEquals("YWI=", new String(Base642.encode("ab".getBytes()), StandardCharsets.US_ASCII));
        assertEquals("YQ==", new String(Base642.encode("a".getBytes()), StandardCharsets.US_ASCII));
        assertEquals(0, Base642.encode(new byte[0]).length);
    }

    @Test
    public void hexDecodesEitherCase() {
        assertArrayEquals(new byte[] {0x00, (byte) 0xab, (byte) 0xCD, 0x7f}, Hex.decode("00abCD7f"));
    }

    @Test
    public void hexRejectsOddLengthAndBadCharacters() {
        for (String bad : new String[] {"abc", "0g", "\u00e90"}) {
            try {
                Hex.decode(bad);
                fail(bad);
            } catch (HexDecodeException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("exception decoding Hex string: "));
                assertTrue(e.getCause() instanceof IOException || e.getCause() instanceof IndexOutOfBoundsException);
            }
        }
    }
}
