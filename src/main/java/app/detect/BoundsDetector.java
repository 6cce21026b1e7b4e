/*
 * Finds the four corners of a region of set pixels in a binary image. Starting from a small square
 * around a chosen point, detect pushes each side outward until it rests on a line with no set
 * pixels, and repeats the four sides until a whole pass grows nothing. From each corner of that
 * box it then scans diagonals inward for the nearest set pixel, and computeCorners nudges those
 * four points by one pixel before returning them. A side reaching the image edge, or a corner with
 * no set pixel, ends in NotFoundException.
 */
package app.detect;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

public final class BoundsDetector {
    private final BitMatrix image;

    private final int left;

    private final int right;

    private final int top;

    private final int bottom;

    private final int imageWidth;

    private final int imageHeight;

    /**
     * @param image barcode image to find bounding box in
     * @throws NotFoundException if the initial box does not fit in the image
     */
    public BoundsDetector(BitMatrix image) throws NotFoundException {
        // Defaults to a 10-pixel box centred on the image; in a 100 by 80 image that spans x 45 to
        // 55 and y 35 to 45.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    /**
     * @param image barcode image to find bounding box in
     * @param initSize size of initial box
     * @param x X position of search centre
     * @param y Y position of search centre
     * @throws NotFoundException if image is too small to accommodate {@code initSize}
     */
    public BoundsDetector(BitMatrix image, int initSize, int x, int y)
            throws NotFoundException {
        this.image = image;
        this.imageHeight = image.getHeight();
        this.imageWidth = image.getWidth();
        // Integer halving means initSize 10 and 11 both give halfSize 5.
        int halfSize = initSize / 2;
        this.left = x - halfSize;
        this.right = x + halfSize;
        this.top = y - halfSize;
        this.bottom = y + halfSize;

        // bottom and right are pixel indices, so they must stay strictly below the height and the
        // width.
        if (top < 0 || left < 0 || bottom >= imageHeight || right >= imageWidth) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * detect passes the bottom-right, bottom-left, top-right and top-left points in that order.
     * They are returned as top-left, bottom-left, top-right, bottom-right, each moved one pixel on
     * both axes. The direction of each move depends on whether the first point lies in the left
     * half of the image.
     */
    private ResultPoint[] computeCorners(ResultPoint p1, ResultPoint p2, ResultPoint p3,
            ResultPoint p4) {
        float x1 = p1.getX();
        float y1 = p1.getY();

        float x2 = p2.getX();
        float y2 = p2.getY();

        float x3 = p3.getX();
        float y3 = p3.getY();

        float x4 = p4.getX();
        float y4 = p4.getY();

        // Shift points to add a margin
        if (x1 < imageWidth / 2f) {
            ResultPoint[] corners = new ResultPoint[] {
                    new ResultPoint(x4 - 1, y4 + 1),
                    new ResultPoint(x2 + 1, y2 + 1),
                    new ResultPoint(x3 - 1, y3 - 1),
                    new ResultPoint(x1 + 1, y1 - 1),
            };
            return corners;
        } else {
            ResultPoint[] corners = new ResultPoint[] {
                    new ResultPoint(x4 + 1, y4 + 1),
                    new ResultPoint(x2 + 1, y2 - 1),
                    new ResultPoint(x3 - 1, y3 + 1),
                    new ResultPoint(x1 - 1, y1 - 1),
            };
            return corners;
        }
    }

    /**
     * Checks the pixels from..to inclusive along row fixed when horizontal, or along column fixed
     * otherwise, and stops at the first set pixel.
     */
    private boolean hasSetPixelOnLine(int from, int to, int fixed, boolean horizontal) {
        int k = from;
        if (horizontal) { // fix Y
            while (k <= to) {
                if (image.get(k, fixed))
                    return true;
                k++;
            }
        } else { // fix X
            while (k <= to) {
                if (image.get(fixed, k))
                    return true;
                k++;
            }
        }
        return false;
    }

    private ResultPoint findSetPixelAlong(float x1, float y1, float x2, float y2) {
        // Samples steps points starting at (x1, y1), excluding the end point; from (0,1) to (1,0)
        // the distance 1.41 rounds to one step, so only the start pixel is tested.
        int steps = MathUtils.round(MathUtils.distance(x1, y1, x2, y2));

        float dx = (x2 - x1) / steps;
        float dy = (y2 - y1) / steps;
        int k = 0;
        while (k < steps) {
            int x = MathUtils.round(x1 + k * dx);
            int y = MathUtils.round(y1 + k * dy);
            if (image.get(x, y))
                return new ResultPoint(x, y);
            k++;
        }
        return null;
    }

    /**
     * Detects the bounding box of the Matrix
     */
    public ResultPoint[] detect() throws NotFoundException {
        // Works on local copies, so the constructor's box stays unchanged and detect starts from
        // the same box each time it is called.
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;

        boolean err = false;

        boolean atLeastOneActionPerformed;
        boolean leftMoved = false;
        boolean rightMoved = false;
        boolean topMoved = false;
        boolean bottomMoved = false;
        atLeastOneActionPerformed = true;

        // Each pass grows right, bottom, left, then top, and later sides scan the span set by
        // earlier ones. Growth on one side can therefore put new pixels on another side's line, so
        // passes repeat until none of them grows.
        do {

            atLeastOneActionPerformed = false;

            // Move each side of the box outwards until it no longer touches set pixels.
            boolean rowSetPixelFound = true;
            // Until this side first meets set pixels, it also steps outward over empty columns;
            // after that it stops at the first empty column, and the moved flag persists across
            // passes. For example, starting at 55 with columns 60 to 70 set, right walks to 60
            // without counting a move, grows through 70 and stops at 71.
            while ((rowSetPixelFound || !rightMoved) && right < imageWidth) {
                rowSetPixelFound = hasSetPixelOnLine(top, bottom, right, false);
                if (rowSetPixelFound) {
                    right++;
                    atLeastOneActionPerformed = true;
                    rightMoved = true;
                } else if (!rightMoved) {
                    right++;
                }
            }
            // A side that runs to the image edge stops all growth and makes detect throw
            // NotFoundException.
            if (right >= imageWidth) {
                err = true;
                break;
            }

            rowSetPixelFound = true;
            while ((rowSetPixelFound || !bottomMoved) && bottom < imageHeight) {
                rowSetPixelFound = hasSetPixelOnLine(left, right, bottom, true);
                if (rowSetPixelFound) {
                    bottom++;
                    atLeastOneActionPerformed = true;
                    bottomMoved = true;
                } else if (!bottomMoved) {
                    bottom++;
                }
            }
            if (bottom >= imageHeight) {
                err = true;
                break;
            }

            rowSetPixelFound = true;
            while ((rowSetPixelFound || !leftMoved) && left >= 0) {
                rowSetPixelFound = hasSetPixelOnLine(top, bottom, left, false);
                if (rowSetPixelFound) {
                    left--;
                    atLeastOneActionPerformed = true;
                    leftMoved = true;
                } else if (!leftMoved) {
                    left--;
                }
            }
            if (left < 0) {
                err = true;
                break;
            }

            rowSetPixelFound = true;
            while ((rowSetPixelFound || !topMoved) && top >= 0) {
                rowSetPixelFound = hasSetPixelOnLine(left, right, top, true);
                if (rowSetPixelFound) {
                    top--;
                    atLeastOneActionPerformed = true;
                    topMoved = true;
                } else if (!topMoved) {
                    top--;
                }
            }
            if (top < 0) {
                err = true;
                break;
            }
        } while (atLeastOneActionPerformed);

        if (err) {
            throw NotFoundException.getNotFoundInstance();
        }

        // maxSize, the box width, limits how far each of the four corner scans may move inward.
        int maxSize = right - left;

        ResultPoint z = null;
        // Diagonal i runs from i pixels above the bottom-left corner to i pixels right of it; the
        // first diagonal holding a set pixel gives the bottom-left point.
        for (int i = 1; i < maxSize; i++) {
            z = findSetPixelAlong(left, bottom - i, left + i, bottom);
            if (z != null) {
                break;
            }
        }

        if (z == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint t = null;

        for (int i = 1; i < maxSize; i++) {
            // The same diagonal search runs from the top-left corner, moving down and right.
            t = findSetPixelAlong(left, top + i, left + i, top);
            if (t != null) {
                break;
            }
        }

        if (t == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint x = null;
        for (int i = 1; i < maxSize; i++) {
            // The same diagonal search runs from the top-right corner, moving down and left.
            x = findSetPixelAlong(right, top + i, right - i, top);
            if (x != null) {
                break;
            }
        }

        if (x == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint y = null;
        for (int i = 1; i < maxSize; i++) {
            // The same diagonal search runs from the bottom-right corner, moving up and left.
            y = findSetPixelAlong(right, bottom - i, right - i, bottom);
            if (y != null) {
                break;
            }
        }

        if (y == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        return computeCorners(y, z, x, t);
    }
}
