/*
 * detect asks collectCandidates for candidates on the source matrix and, while none are found, on
 * up to three rotated clones. collectCandidates walks down the image calling findPatterns.
 * findPatterns runs findPatternRun with the top width profile and then the bottom profile, merging
 * the two four-point runs into one eight-slot array. findPatternRun finds the first and last rows
 * of a vertical run that scanPattern matches. scanPattern slides a window of run-length counters
 * along one row and judges each window with patternVariance.
 */
package app.pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

/**
 * Locates start and stop patterns in a bit matrix, retrying on rotated copies when nothing is found.
 */
public final class PatternDetector {


    /**
     * Slots for each run's points: the top run's first-row start and end go to 0 and 4, its
     * last-row start and end to 1 and 5. The bottom run's first-row start and end go to 6 and 2,
     * its last-row start and end to 7 and 3.
     */
    private static final int[] leftIndexMap = {0, 4, 1, 5};
    private static final int[] rightIndexMap = {6, 2, 7, 3};

    /**
     * Relative widths of alternating bars starting with a set pixel run; the top profile sums to
     * 17 modules and the bottom to 18.
     */
    private static final int[] topPatternWidths = {8, 1, 1, 1, 1, 1, 1, 3};
    private static final int[] bottomPatternWidths = {7, 1, 1, 3, 1, 1, 1, 2, 1};

    private static void assignAt(ResultPoint[] result, ResultPoint[] points, int[] map) {
        for (int i = 0; i < map.length; i++) {
            result[map[i]] = points[i];
        }
    }

    private static List<ResultPoint[]> collectCandidates(boolean tryHarder, BitMatrix image) {

        List<ResultPoint[]> results = new ArrayList<ResultPoint[]>();

        int y = 0;
        int searchingOccurrenceIndex = 0;
        boolean foundInRow = false;

        while (y < image.getHeight()) {
            ResultPoint[] patternInfo = findPatterns(image, y, searchingOccurrenceIndex);
            // A run is filled in full or left all null, so slots 0 and 3 tell whether the top or
            // bottom pattern was found.
            if (patternInfo[0] == null && patternInfo[3] == null) {
                // A miss right after moving down ends the scan, so the loop stops once a full
                // advance finds nothing.
                if (!foundInRow) {
                    break;
                }
                // continue below the lowest pattern found so far
                foundInRow = false;
                for (ResultPoint[] aPatternInfo : results) {
                    if (aPatternInfo[1] != null) {
                        y = (int) Math.max(y, aPatternInfo[1].getY());
                    }
                    if (aPatternInfo[3] != null) {
                        y = Math.max(y, (int) aPatternInfo[3].getY());
                    }
                }
                y += 5;
                searchingOccurrenceIndex = 0;
                continue;
            }
            foundInRow = true;
            results.add(patternInfo);

            if (!tryHarder) {
                break;
            }
            // Resumes at the bottom run's first-row end, or the top run's when no bottom run
            // exists; one is present because slot 0 or 3 was set.
            if (patternInfo[2] != null) {
                searchingOccurrenceIndex = (int) patternInfo[2].getX();
                y = (int) patternInfo[2].getY();
            } else {
                searchingOccurrenceIndex = (int) patternInfo[4].getX();
                y = (int) patternInfo[4].getY();
            }

        }
        return results;
    }

    public static DetectionResult detect(BinaryBitmap source, Map<DecodeHintType, ?> hints,
                                         boolean tryHarder) throws NotFoundException {

        BitMatrix image = source.getBlackMatrix();
        List<ResultPoint[]> patternInfo = collectCandidates(tryHarder, image);
        int flip = 0;
        // Each rotation applies to the already rotated clone, so the tries cover 180, then 270
        // (180 plus 90), then 90 (270 plus 180) degrees in rotate90's direction.
        while (patternInfo.isEmpty() && flip < 3) {
            image = image.clone();
            if (flip == 1) {
                image.rotate90();
            } else {
                image.rotate180();
            }
            patternInfo = collectCandidates(tryHarder, image);
            flip++;
        }
        // Points are in the returned matrix's rotated coordinates; if every orientation fails, the
        // list is empty and no exception is thrown here.
        return new DetectionResult(image, patternInfo);
    }

    private static int[] scanPattern(BitMatrix matrix, int startColumn, int row, int width, int[] widths, int[] counters) {
        Arrays.fill(counters, 0, counters.length, 0);

        int patternStart = startColumn;
        int offset = 0;
        // Backs the start up by at most 3 pixels while it sits on a set pixel, so a pattern
        // beginning just left of the column is still caught.
        while (matrix.get(patternStart, row) && patternStart > 0 && offset++ < 3) {
            patternStart--;
        }
        int x = patternStart;
        int counterPosition = 0;
        int patternLength = widths.length;
        boolean isWhite = false;
        for (; x < width; x++) {
            if (matrix.get(x, row) != isWhite) {
                counters[counterPosition]++;
            } else {
                if (counterPosition == patternLength - 1) {
                    // With all slots filled, a match returns the window start and the column just
                    // past its last bar. Otherwise the window drops its first set/unset pair and
                    // patternStart moves past their width.
                    if (patternVariance(counters, widths) < 0.42f) {
                        return new int[]{patternStart, x};
                    }
                    patternStart += counters[0] + counters[1];
                    System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
                    counters[counterPosition - 1] = 0;
                    counters[counterPosition] = 0;
                    counterPosition--;
                } else {
                    counterPosition++;
                }
                counters[counterPosition] = 1;
                isWhite = !isWhite;
            }
        }
        // A window reaching the right edge is checked once more, ending at width - 1 because x has
        // run past the last column.
        if (counterPosition == patternLength - 1 && patternVariance(counters, widths) < 0.42f) {
            return new int[]{patternStart, x - 1};
        }
        return null;
    }

    private static ResultPoint[] findPatternRun(BitMatrix matrix, int maxY, int maxX, int startY, int startX, int[] widths) {
        ResultPoint[] result = new ResultPoint[4];
        int[] counters = new int[widths.length];

        int requiredMinimumSize = 10;
        boolean found = false;
        int rowStepSize = 5;
        while (startY < maxY) {
            int[] scanned = scanPattern(matrix, startX, startY, maxX, widths, counters);
            if (scanned != null) {
                // step back up to the first row that still matches
                while (startY > 0) {
                    startY--;
                    int[] previous = scanPattern(matrix, startX, startY, maxX, widths, counters);
                    if (previous == null) {
                        startY++;
                        break;
                    }
                    scanned = previous;
                }
                result[0] = new ResultPoint(scanned[0], startY);
                result[1] = new ResultPoint(scanned[1], startY);
                found = true;
                break;
            }
            startY += rowStepSize;
        }

        int patternY = startY + 1;

        if (found) {
            int[] vector = {(int) result[0].getX(), (int) result[1].getX()};
            int onlyRowOffset = rowStepSize;
            int consecutiveMisses = 0;
            // Tracks the run down row by row. A row counts only if both ends moved less than 5
            // pixels from the last accepted row. The loop tolerates 26 consecutive misses and ends
            // on the 27th.
            while (patternY < maxY) {
                int[] scanned = scanPattern(matrix, vector[0], patternY, maxX, widths, counters);
                if (scanned == null
                        || Math.abs(vector[0] - scanned[0]) >= onlyRowOffset
                        || Math.abs(vector[1] - scanned[1]) >= onlyRowOffset) {
                    if (consecutiveMisses > 25) {
                        break;
                    }
                    consecutiveMisses++;
                    patternY++;
                    continue;
                }
                vector = scanned;
                patternY++;
                consecutiveMisses = 0;
            }

            // Rewinds to the last accepted row: after an accept at row r and 27 misses, patternY
            // is r + 27 and consecutiveMisses is 26, giving r.
            patternY -= consecutiveMisses + 1;

            result[2] = new ResultPoint(vector[0], patternY);
            result[3] = new ResultPoint(vector[1], patternY);
        }

        // Runs spanning fewer than 10 rows are dropped; when nothing was found, patternY is startY
        // + 1, so the result is cleared then too.
        if (patternY - startY < requiredMinimumSize) {
            Arrays.fill(result, null);
        }

        return result;
    }


    private static ResultPoint[] findPatterns(BitMatrix image, int startRow, int occurrenceIndex) {

        int maxY = image.getHeight();
        int maxX = image.getWidth();

        ResultPoint[] result = new ResultPoint[8];

        ResultPoint[] topRunInfo = findPatternRun(image, maxY, maxX, startRow, occurrenceIndex, topPatternWidths);
        assignAt(result, topRunInfo, leftIndexMap);

        // The bottom search starts at the top run's first-row end column and row; without a top
        // run it starts from the caller's position.
        if (result[4] != null) {
            occurrenceIndex = (int) result[4].getX();
            startRow = (int) result[4].getY();
        }

        ResultPoint[] bottomRunInfo = findPatternRun(image, maxY, maxX, startRow, occurrenceIndex, bottomPatternWidths);
        assignAt(result, bottomRunInfo, rightIndexMap);

        return result;
    }

    private static float patternVariance(int[] counters, int[] widths) {
        int total = 0;
        int patternLength = counters.length;
        int unitBarWidth = 0;
        for (int i = 0; i < patternLength; i++) {
            total += counters[i];
            unitBarWidth += widths[i];
        }
        if (total < unitBarWidth) {
            return Float.POSITIVE_INFINITY;
        }

        // Top-profile counters 16,2,2,2,2,2,2,6 total 34, so unitSize is 2 and the result is 0.
        // Any bar off by more than 0.8 units rejects the window, and fewer pixels than modules is
        // rejected above.
        float unitSize = (float) total / unitBarWidth;
        float maxIndividualVariance = .8f * unitSize;

        float totalVariance = 0.0f;
        for (int i = 0; i < patternLength; i++) {
            int counter = counters[i];
            float scaledBarWidth = widths[i] * unitSize;
            float variance = counter > scaledBarWidth ? counter - scaledBarWidth : scaledBarWidth - counter;
            if (variance > maxIndividualVariance) {
                return Float.POSITIVE_INFINITY;
            }
            totalVariance += variance;
        }
        return totalVariance / total;
    }
}
