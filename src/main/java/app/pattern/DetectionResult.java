/*
 * Immutable pair from PatternDetector.detect: the last matrix searched, possibly rotated, and the
 * eight-point candidate arrays found in it, possibly an empty list.
 */
package app.pattern;

import java.util.List;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.ResultPoint;

/**
 * data result
 */
public final class DetectionResult {

    private final BitMatrix bits;
    private final List<ResultPoint[]> points;

    public DetectionResult(BitMatrix bits, List<ResultPoint[]> points) {
        this.bits = bits;
        this.points = points;
    }

    public BitMatrix getBits() {
        return bits;
    }

    public List<ResultPoint[]> getPoints() {
        return points;
    }
}
