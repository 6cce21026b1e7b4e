/*
 * Exercises the byte helpers: big-endian conversion, 0xFE/0xFD escaping and its inverse, LZW
 * expansion of a 9-bit code stream, and MD5 over bytes or a prefix plus a file.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

public class UtilCodecTest {

    @Test
    public void bigEndianConversions() {
        assertEquals(0x0102, ByteUtils.bytesToInt(new byte[]{1, 2}));
        assertEquals((short) -1, ByteUtils.bytesToShort(new byte[]{(byte) 0xFF, (byte) 0xFF}));
        assertEquals(0x0102030405060708L, ByteUtils.bytesToLong(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        assertEquals(0xFF00000000000000L, ByteUtils.bytesToLong(new byte[]{(byte) 0xFF, 0, 0, 0, 0, 0, 0, 0}));
    }

    @Test
    public void linkFrameEscapingRoundTrips() {
        byte[] raw = {(byte) 0xFE, 0x41, (byte) 0xFD, 0x42};
        byte[] escaped = EscapeCodec.escapeBytes(raw, 0, raw.length);
        // 0xFE becomes 0xFD 1 and 0xFD becomes 0xFD 0, so the four bytes grow to six.
        assertArrayEquals(new byte[]{(byte) 0xFD, 1, 0x41, (byte) 0xFD, 0, 0x42}, escaped);
        assertArrayEquals(raw, EscapeCodec.unescapeBytes(escaped, 0, escaped.length));
        // Bytes outside the window stay as they are.
        assertArrayEquals(raw, EscapeCodec.escapeBytes(raw, 1, 1));
    }

    @Test
    public void lzwExpandsCodesIncludingOneNotYetInTheTable() throws Exception {
        // 65 and 66 give A and B and add 258 for AB; 258 repeats AB and 257 closes the list
        // without adding text.
        assertEquals("ABAB", lzw(65, 66, 258, 257));
        // 258 is read before it exists, so the decoder builds it from the last string plus its own
        // first letter, A + A, giving A then AA.
        assertEquals("AAA", lzw(65, 258, 257));
        // A clear code restarts the table: the next code is a literal again.
        assertEquals("ABAB", lzw(65, 66, 256, 65, 66, 257));
    }

    private static String lzw(int... codes) throws Exception {
        long bits = 0;
        int n = 0;
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        for (int code : codes) {
            // Each code is shifted in as 9 bits and every full byte is written most significant
            // first; write keeps only the low eight bits.
            bits = bits << 9 | code;
            for (n += 9; n >= 8; n -= 8) packed.write((int) (bits >> (n - 8)));
        }
        // Leftover bits go to the top of a zero-padded last byte: four codes are 36 bits, four
        // full bytes plus 4 bits, so five bytes.
        if (n > 0) packed.write((int) (bits << (8 - n)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedOutputStream buffered = new BufferedOutputStream(out);
        assertTrue(new LzwDecompressor().decompress(new BufferedInputStream(new ByteArrayInputStream(packed.toByteArray())), buffered));
        buffered.flush();
        return out.toString("ISO-8859-1");
    }

    @Test
    public void digests() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Digests.md5Hex("abc".getBytes(StandardCharsets.US_ASCII)));
        File file = File.createTempFile("digest", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), "bc".getBytes(StandardCharsets.US_ASCII));
        // md5OfFile hashes the prefix followed by the file's bytes, so 'a' plus the file's 'bc'
        // must hash like 'abc'.
        assertEquals(Digests.md5Hex("abc".getBytes(StandardCharsets.US_ASCII)), Digests.md5OfFile(new byte[]{'a'}, file.getPath()));
        assertArrayEquals(new byte[]{(byte) 0xFD}, Digests.unscramble(new byte[]{0}, new byte[]{1, 2, 3, 4}));
        assertEquals(0, Digests.unscramble(new byte[]{0}, new byte[]{1, 2, 3}).length);
    }
}
