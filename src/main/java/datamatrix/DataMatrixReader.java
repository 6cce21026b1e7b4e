package datamatrix;

import app.telvetro.d_2;

import java.util.List;
import java.util.Map;

import q3.a_2;
import q3.c_2;
import q3.e_2;
import q3.f_2;
import q3.i_2;
import q3.k_2;
import q3.m_2;
import q3.n_2;
import q3.o_2;

import scan.b_2;
import scan.g_2;

/**
 * With the PURE_BARCODE hint the grid is sampled directly from the image with no detector pass,
 * and the result then carries no points.
 */
public final class DataMatrixReader implements k_2 {

    private static final o_2[] NO_POINTS = new o_2[0];

    private final d_2 decoder = new d_2();

    @Override
    public m_2 a(c_2 image, Map<e_2,?> hints)
            throws q3.d_2, f_2, i_2 {
        w3.e_2 decoderResult;
        o_2[] points;
        if (hints != null && hints.containsKey(e_2.PURE_BARCODE)) {
            b_2 bits = sampleMatrix(image.a());
            decoderResult = decoder.b(bits);
            points = NO_POINTS;
        } else {
            g_2 detectorResult = new b4.a_2(image.a()).b();
            decoderResult = decoder.b(detectorResult.a());
            points = detectorResult.b();
        }

        m_2 result = new m_2(decoderResult.i(), decoderResult.e(), points,
            a_2.DATA_MATRIX);
        List<byte[]> byteSegments = decoderResult.a();
        if (byteSegments != null) {
            result.h(n_2.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.b();
        if (ecLevel != null) {
            result.h(n_2.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        // The symbology identifier is always set: "]d" followed by decoderResult.h().
        result.h(n_2.SYMBOLOGY_IDENTIFIER, "]d" + decoderResult.h());
        return result;
    }

    @Override
    public void reset() {
        // do nothing
    }

    /**
     * Treats the image as holding only the symbol, axis-aligned. The grid size is the span between
     * the corner points divided by the module size. Example: left 10, right 49, module 4 gives (49
     * - 10 + 1) / 4 = 10 columns.
     */
    private static b_2 sampleMatrix(b_2 image) throws i_2 {
        int[] leftTopBlack = image.j();
        int[] rightBottomBlack = image.f();

        // Without both corner points there is nothing to sample, so i_2.a() is thrown.
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw i_2.a();
        }

        int moduleSize = findModuleSize(leftTopBlack, image);

        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];

        // Integer division drops any partial module at the far edge.
        int matrixWidth = (rightBottomBlack[0] - left + 1)/moduleSize;
        int matrixHeight = (bottom - top + 1)/moduleSize;
        // Catches spans smaller than one module, which would otherwise give an empty matrix.
        if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw i_2.a();
        }

        // Push in the "border" by half the module width so that we start
        // sampling in the middle of the module. Just in case the image is a
        // little off, this will help recover.
        int nudge = moduleSize >> 1;
        top += nudge;
        left += nudge;

        // Now just read off the bits
        b_2 bits = new b_2(matrixWidth, matrixHeight);
        for (int y = 0; y < matrixHeight; y++) {
            int iOffset = top + y * moduleSize;
            for (int x = 0; x < matrixWidth; x++) {
                if (image.e(left + x * moduleSize, iOffset)) {
                    bits.n(x, y);
                }
            }
        }
        return bits;
    }

    /**
     * The module size is how far image.e stays true along the row, starting from the top-left
     * point.
     */
    private static int findModuleSize(int[] leftTopBlack, b_2 image) throws i_2 {
        int width = image.k();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        while (x < width && image.e(x, y)) {
            x++;
        }
        // If the run reaches the right edge, the module size cannot be known.
        if (x == width) {
            throw i_2.a();
        }

        int moduleSize = x - leftTopBlack[0];
        // This is zero when image.e is false at the start point itself.
        if (moduleSize == 0) {
            throw i_2.a();
        }
        return moduleSize;
    }

}
