/*
 * Locates PDF417 symbols with the library Detector and decodes each one with
 * PDF417ScanningDecoder. Each symbol's text, raw bytes and corner points go into a Result tagged
 * with the error-correction level, optional PDF417 metadata and a symbology identifier. The public
 * decode methods call the private decode with multiple set to false and return its first entry,
 * and no state is kept between calls.
 */
package barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 */
public final class Pdf417Reader implements Reader  {

  /**
   * Passed to toArray only to fix the element type; when no symbols are decoded, this same
   * instance is returned.
   */
  private static final Result[] EMPTY_RESULT_ARRAY = new Result[0];

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException, ChecksumException {
    return decode(image, null);
  }

  /**
   * Locates and decodes a PDF417 code in an image.
   *
   * @return a Result representing the content encoded by the PDF417 code
   * @throws NotFoundException if a PDF417 code cannot be found,
   * @throws FormatException if a PDF417 cannot be decoded
   */
  @Override
  public Result decode(BinaryBitmap source, Map<DecodeHintType,?> hints)
      throws NotFoundException, FormatException, ChecksumException {
    // An empty array or a null first entry becomes NotFoundException instead of a null return.
    Result[] result = decode(source, hints, false);
    if (result.length == 0 ||
        result[0] == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    return result[0];
  }

  @Override
  public void reset() {
    // nothing needs to be reset
  }

  private static Result[] decode(BinaryBitmap source, Map<DecodeHintType,?> hints, boolean multiple)
      throws NotFoundException, FormatException, ChecksumException {
    List<Result> results = new ArrayList<>();
    PDF417DetectorResult detectorResult = Detector.detect(source, hints, multiple);
    // Each entry of getPoints is one symbol's eight corner points, some possibly null; a decoder
    // exception for any symbol ends the whole call.
    for (ResultPoint[] points : detectorResult.getPoints()) {
      DecoderResult scanResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], minWidth(points), maxWidth(points));
      Result result = new Result(scanResult.getText(), scanResult.getRawBytes(), points, BarcodeFormat.PDF_417);
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, scanResult.getECLevel());
      // Null metadata is allowed and simply adds no extra entry.
      PDF417ResultMetadata pdf417ResultMetadata = (PDF417ResultMetadata) scanResult.getOther();
      if (pdf417ResultMetadata != null) {
        result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
      }
      // A modifier of 2, for example, gives the identifier ]L2.
      result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]L" + scanResult.getSymbologyModifier());
      results.add(result);
    }
    return results.toArray(EMPTY_RESULT_ARRAY);
  }

  /**
   * Picks the widest horizontal span among pairs (0,4), (1,5), (6,2) and (7,3), scaling the last
   * two by 17/18 with integer division, so a span of 36 counts as 34; a missing point makes its
   * pair count as 0.
   */
  private static int maxWidth(ResultPoint[] p) {
    return Math.max(Math.max(xDifference(p[0], p[4]), xDifference(p[6], p[2]) * 17 / 18),
                    Math.max(xDifference(p[1], p[5]), xDifference(p[7], p[3]) * 17 / 18));
  }

  private static int xDifference(ResultPoint p1, ResultPoint p2) {
    if (p1 == null || p2 == null) {
      return 0;
    }
    // Truncates toward zero, so a distance of 12.9 becomes 12.
    return (int)(Math.abs(p1.getX() - p2.getX()));
  }

  private static int minWidth(ResultPoint[] p) {
    return Math.min(Math.min(minXDifference(p[0], p[4]), minXDifference(p[6], p[2]) * 17 / 18),
        Math.min(minXDifference(p[1], p[5]), minXDifference(p[7], p[3]) * 17 / 18));
  }

  /**
   * Returns Integer.MAX_VALUE for a missing point, the neutral start for a minimum, where
   * xDifference uses 0 for a maximum.
   */
  private static int minXDifference(ResultPoint p1, ResultPoint p2) {
    if (p1 == null || p2 == null) {
      return Integer.MAX_VALUE;
    }
    return (int)(Math.abs(p1.getX() - p2.getX()));
  }

}
