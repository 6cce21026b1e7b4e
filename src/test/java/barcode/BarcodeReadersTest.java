/*
 * Renders symbols from zxing writers into bitmaps and checks that the app's Data Matrix and PDF417
 * readers decode them, with and without the pure-barcode hint, and throw NotFoundException on a
 * blank image. It also compares BoundsDetector with zxing's WhiteRectangleDetector and
 * PatternDetector with zxing's PDF417 Detector on the same images, one turned a quarter.
 */
package barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.detect.BoundsDetector;
import app.pattern.DetectionResult;
import app.pattern.PatternDetector;
import barcode.pdf417.Pdf417Reader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.detector.WhiteRectangleDetector;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;
import datamatrix.DataMatrixReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReadersTest {

    /** Draws a symbol black on white, each module scale pixels wide, inside a white margin. */
    static BinaryBitmap image(BitMatrix symbol, int scale, int quarterTurns) {
        for (int i = 0; i < quarterTurns; i++) {
            // rotate90 turns the matrix in place, so the caller's BitMatrix changes too.
            symbol.rotate90();
        }
        // Five modules of white on each side: at scale 4 a 10-module-wide symbol gives 20 + 40 +
        // 20 = 80 pixels of width.
        int margin = 5 * scale;
        int width = symbol.getWidth() * scale + 2 * margin;
        int height = symbol.getHeight() * scale + 2 * margin;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < symbol.getHeight() * scale; y++) {
            for (int x = 0; x < symbol.getWidth() * scale; x++) {
                // Dividing by scale maps each pixel back to its module, so every module becomes a
                // scale by scale square.
                if (symbol.get(x / scale, y / scale)) {
                    pixels[(y + margin) * width + x + margin] = 0xFF000000;
                }
            }
        }
        // HybridBinarizer turns the luminance back into black and white bits for the readers and
        // detectors.
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    static BitMatrix dataMatrix(String text, SymbolShapeHint shape) {
        // A size of 0 by 0 leaves one bit per module, and image does the scaling.
        return new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0,
            Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, shape));
    }

    static BitMatrix pdf417(String text) throws Exception {
        // Margin 0 drops the writer's own quiet zone, so the only white border is the one image
        // adds.
        return new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 0, 0,
            Collections.singletonMap(EncodeHintType.MARGIN, 0));
    }

    @Test
    public void decodesDataMatrixSquareAndRectangularWithAndWithoutPureBarcode() throws Exception {
        Map<DecodeHintType, ?> pure = Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        for (SymbolShapeHint shape : new SymbolShapeHint[] {SymbolShapeHint.FORCE_SQUARE, SymbolShapeHint.FORCE_RECTANGLE}) {
            String text = "Middleware " + shape;
            Result detected = new DataMatrixReader().decode(image(dataMatrix(text, shape), 4, 0));
            assertEquals(text, detected.getText());
            assertEquals(BarcodeFormat.DATA_MATRIX, detected.getBarcodeFormat());
            assertEquals(4, detected.getResultPoints().length);
            assertEquals("]d1", detected.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
            // With the pure-barcode hint the text must still come out, but with no result points.
            Result sampled = new DataMatrixReader().decode(image(dataMatrix(text, shape), 4, 0), pure);
            assertEquals(text, sampled.getText());
            assertEquals(0, sampled.getResultPoints().length);
        }
    }

    @Test
    public void decodesPdf417() throws Exception {
        Result result = new Pdf417Reader().decode(image(pdf417("PDF417 from the middleware"), 2, 0));
        assertEquals("PDF417 from the middleware", result.getText());
        assertEquals(BarcodeFormat.PDF_417, result.getBarcodeFormat());
        assertTrue(result.getResultMetadata().get(ResultMetadataType.PDF417_EXTRA_METADATA) instanceof PDF417ResultMetadata);
    }

    @Test
    public void blankImageIsNotFound() {
        // An all-white 40 by 40 matrix at scale 2 gives 100 by 100 pixels with its margin and
        // nothing to find.
        BinaryBitmap blank = image(new BitMatrix(40, 40), 2, 0);
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(blank));
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(blank,
            Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)));
        assertThrows(NotFoundException.class, () -> new Pdf417Reader().decode(blank));
    }

    @Test
    public void detectorsFindRenderedSymbols() throws Exception {
        BitMatrix black = image(dataMatrix("bounds", SymbolShapeHint.FORCE_NONE), 4, 0).getBlackMatrix();
        // Both detectors run on the same black matrix and must return the same corner points.
        assertArrayEquals(new WhiteRectangleDetector(black).detect(), new BoundsDetector(black).detect());

        // Turned a quarter, the symbol is found only on a rotated copy.
        BinaryBitmap turned = image(pdf417("patterns"), 2, 1);
        // No hints and multiple set to false, matching the zxing call it is compared with.
        DetectionResult found = PatternDetector.detect(turned, null, false);
        PDF417DetectorResult expected = Detector.detect(turned, null, false);
        assertEquals(expected.getBits(), found.getBits());
        // One symbol is found, and its points match zxing's point for point.
        assertEquals(1, found.getPoints().size());
        assertArrayEquals(expected.getPoints().get(0), found.getPoints().get(0));
    }
}
