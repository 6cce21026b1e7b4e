package codec.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextBitStreamDecoderTest {

    private static String decode(String bits) throws Exception {
        BitArray array = new BitArray(bits.length());
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') {
                array.set(i);
            }
        }
        return new TextBitStreamDecoder(array).decodeText(new StringBuilder(), 0);
    }

    @Test
    public void decodesGeneralPurposeFieldsIntoElementStrings() throws Exception {
        // Digits 01 09 50 11 01 53 00 03 10, latch 0000 to alpha: A B C 1, latch 00100 to punct:
        // a %, FNC1, latch 000 to digits: 17 26 01 01.
        assertEquals("(01)09501101530003(10)ABC1a%(17)260101", decode("0001001001000101111110010100000100110000100001"
            + "00000010110010011000010000010000110001000110001001011010111010100111100000110100100100000100100010"
            + "01"));
        // Digits 10 12, then FNC1 with 1 carried to the next field, 72 60 10, and a last 4-bit digit 1.
        assertEquals("(10)12(17)260101", decode("0010011001010111101111010111100101000100110010"));
        // 23 is no application identifier.
        assertThrows(NotFoundException.class, () -> decode("0100001"));
    }
}
