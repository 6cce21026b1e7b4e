/*
 * Checks that CodewordReader recovers exactly the codewords zxing placed in a rendered Data
 * Matrix, for one rectangular and one square symbol. The expected codewords are rebuilt separately
 * with zxing's high-level encoder and ECC200 error correction. A 12 by 11 matrix must be rejected
 * when the reader is constructed.
 */
package app.telvetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodewordReaderTest {

    @Test
    public void readsTheCodewordsPlacedInSquareAndRectangularSymbols() throws Exception {
        // 12x36 has two data regions side by side; 32x32 has four.
        String[] texts = {"codewords 12x36", "codewords in a square of four regions, 32x32"};
        SymbolShapeHint[] shapes = {SymbolShapeHint.FORCE_RECTANGLE, SymbolShapeHint.FORCE_SQUARE};
        for (int i = 0; i < texts.length; i++) {
            BitMatrix symbol = new DataMatrixWriter().encode(texts[i], BarcodeFormat.DATA_MATRIX, 0, 0,
                Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, shapes[i]));
            String data = HighLevelEncoder.encodeHighLevel(texts[i], shapes[i], null, null);
            // lookup picks the symbol size the writer also used, and encodeECC200 appends the
            // error-correction codewords to the data codewords.
            String codewords = ErrorCorrection.encodeECC200(data,
                SymbolInfo.lookup(data.length(), shapes[i], null, null, true));
            // ISO-8859-1 turns each char, a codeword from 0 to 255, into one byte of the same
            // value.
            assertArrayEquals(texts[i], codewords.getBytes(StandardCharsets.ISO_8859_1),
                new CodewordReader(symbol).readCodewords());
        }
        assertThrows(FormatException.class, () -> new CodewordReader(new BitMatrix(12, 11)));
    }
}
