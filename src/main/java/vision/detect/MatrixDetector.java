/*
 * Finds a rectangular two-dimensional symbol in a black-and-white BitMatrix and samples it into a
 * grid of module bits. detect drives the steps: WhiteRectangleDetector gives four rough points,
 * orderCorners and orderPoints rotate them into a fixed cyclic order, findFourthCorner
 * re-estimates the last one, and expandCorners shifts all four toward module centres. Module
 * counts come from countTransitions along the edges, rounded up to even, and sampleGrid maps the
 * quad onto that grid.
 */
package vision.detect;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.WhiteRectangleDetector;

public final class MatrixDetector {

  private final BitMatrix matrix;
  private final WhiteRectangleDetector sampler;

  public MatrixDetector(BitMatrix image) throws NotFoundException {
    this.matrix = image;
    sampler = new WhiteRectangleDetector(image);
  }

  // Estimates the fourth corner from the other three; null if no candidate lies inside the image.
  private ResultPoint findFourthCorner(ResultPoint[] c) {
    ResultPoint a = c[0];
    ResultPoint b = c[1];
    ResultPoint d = c[2];
    ResultPoint e = c[3];

    int lenAB = countTransitions(a, e);
    ResultPoint mid1 = extrapolate(a, b, (countTransitions(b, e) + 1) * 4);
    ResultPoint mid2 = extrapolate(d, b, (lenAB + 1) * 4);

    int t1 = countTransitions(mid1, e);
    int t2 = countTransitions(mid2, e);

    // Steps from e parallel to the b-to-d side by one (t1+1)-th of its length: with b (0,0), d
    // (10,0), e (10,10) and t1 = 4, f1 is (12,10).
    ResultPoint f1 = new ResultPoint(e.getX() + (d.getX() - b.getX()) / (t1 + 1),
                                     e.getY() + (d.getY() - b.getY()) / (t1 + 1));
    ResultPoint f2 = new ResultPoint(e.getX() + (a.getX() - b.getX()) / (t2 + 1),
                                     e.getY() + (a.getY() - b.getY()) / (t2 + 1));

    if (!isInside(f1)) {
      if (isInside(f2)) return f2;
      return null;
    }
    if (!isInside(f2)) return f1;

    // With both candidates inside, the one crossing more colour changes from the two probe points
    // wins; a tie goes to f2.
    int score1 = countTransitions(mid1, f1) + countTransitions(mid2, f1);
    int score2 = countTransitions(mid1, f2) + countTransitions(mid2, f2);
    return score1 > score2 ? f1 : f2;
  }

  // Rotates the corners so that the side with the fewest transitions comes first.
  private ResultPoint[] orderCorners(ResultPoint[] pts) {
    ResultPoint p0 = pts[0];
    ResultPoint p1 = pts[1];
    ResultPoint p3 = pts[3];
    ResultPoint p2 = pts[2];

    // The sides follow the cycle p0, p1, p3, p2, so index 3 comes before index 2 when walking
    // round the quad.
    int d01 = countTransitions(p0, p1);
    int d12 = countTransitions(p1, p3);
    int d23 = countTransitions(p3, p2);
    int d30 = countTransitions(p2, p0);

    ResultPoint[] ordered = new ResultPoint[4];

    int minDim = d01;
    ordered[0] = p2;
    ordered[1] = p0;
    ordered[2] = p1;
    ordered[3] = p3;

    // Strict comparisons keep the earliest side on ties; whichever side wins lands between
    // ordered[1] and ordered[2], and the four stay in cyclic order.
    if (minDim > d12) {
      minDim = d12;
      ordered[0] = p0;
      ordered[1] = p1;
      ordered[2] = p3;
      ordered[3] = p2;
    }

    if (minDim > d23) {
      minDim = d23;
      ordered[0] = p1;
      ordered[1] = p3;
      ordered[2] = p2;
      ordered[3] = p0;
    }

    if (minDim > d30) {
      ordered[0] = p3;
      ordered[1] = p2;
      ordered[2] = p0;
      ordered[3] = p1;
    }

    return ordered;
  }

  private ResultPoint[] orderPoints(ResultPoint[] c) {
    ResultPoint p0 = c[0];
    ResultPoint p1 = c[1];
    ResultPoint p2 = c[2];
    ResultPoint p3 = c[3];

    // Probes sit 1/(borderSpan+1) of the way along the c1-c2 side from each end; with 9
    // transitions on the c0-c3 side, borderSpan is 40 and the fraction 1/41.
    int borderSpan = 4 * (countTransitions(p0, p3) + 1);

    ResultPoint midP1P2 = extrapolate(p1, p2, borderSpan);
    ResultPoint midP2P1 = extrapolate(p2, p1, borderSpan);

    int scoreA = countTransitions(midP1P2, p0);
    int scoreB = countTransitions(midP2P1, p3);

    // Keeps the order when the probe near p1 crosses fewer changes to p0 than the probe near p2
    // does to p3; otherwise rotates left by one, which preserves cyclic order. The array passed in
    // is overwritten and returned.
    if (scoreA < scoreB) {
      c[0] = p0;
      c[1] = p1;
      c[2] = p2;
      c[3] = p3;
    } else {
      c[0] = p1;
      c[1] = p2;
      c[2] = p3;
      c[3] = p0;
    }

    return c;
  }

  private boolean isInside(ResultPoint pt) {
    float x = pt.getX();
    float y = pt.getY();
    // x may be 0 but y must be greater than 0, so a point on the top row counts as outside.
    return x >= 0.0f &&
           x <= matrix.getWidth() - 1 &&
           y > 0.0f &&
           y <= matrix.getHeight() - 1;
  }

  // Moves a point one pixel further away from the given centre.
  private static ResultPoint extendPoint(ResultPoint pt, float centerX, float centerY) {
    float dx = pt.getX() < centerX ? pt.getX() - 1.0f : pt.getX() + 1.0f;
    float dy = pt.getY() < centerY ? pt.getY() - 1.0f : pt.getY() + 1.0f;
    return new ResultPoint(dx, dy);
  }

  private static BitMatrix sampleGrid(BitMatrix image,
                                      ResultPoint topLeft,
                                      ResultPoint topRight,
                                      ResultPoint bottomRight,
                                      ResultPoint bottomLeft,
                                      int xDim,
                                      int yDim) throws NotFoundException {
    GridSampler sampler = GridSampler.getInstance();
    float maxX = xDim - 0.5f;
    float maxY = yDim - 0.5f;
    float x0 = 0.5f, y0 = 0.5f;

    // Module centres sit at 0.5 to dim-0.5 in grid space. Destination points pair with topLeft,
    // bottomLeft, bottomRight, topRight in that order, so the grid's x axis runs from topLeft
    // toward bottomLeft and xDim counts modules along that edge.
    return sampler.sampleGrid(image,
                              xDim, yDim,
                              x0, x0,
                              maxX, x0,
                              maxX, maxY,
                              x0, maxY,
                              topLeft.getX(), topLeft.getY(),
                              bottomLeft.getX(), bottomLeft.getY(),
                              bottomRight.getX(), bottomRight.getY(),
                              topRight.getX(), topRight.getY());
  }


    // Moves from a point one (steps + 1)-th of the way towards another.
    private static ResultPoint extrapolate(ResultPoint from, ResultPoint to, int steps) {

    // Example: from (0,0) to (10,20) with steps 4 gives (2,4); every caller passes a positive
    // steps, so the divisor is never zero.
    float dx = to.getX() - from.getX();
    float dy = (to.getY() - from.getY()) / (steps + 1);

      float x = from.getX() + dx / (steps + 1);
      float y = from.getY() + dy;

      return new ResultPoint(x, y);
  }

  private ResultPoint[] expandCorners(ResultPoint[] corners) {
    ResultPoint p0 = corners[0];
    ResultPoint p1 = corners[1];
    ResultPoint p2 = corners[2];
    ResultPoint p3 = corners[3];

    int baseSize = countTransitions(p0, p3) + 1;

    ResultPoint mid1 = extrapolate(p0, p1, 4 * (countTransitions(p2, p3) + 1));
    ResultPoint mid2 = extrapolate(p2, p1, 4 * baseSize);

    int size1 = countTransitions(mid1, p3) + 1;
    int size2 = countTransitions(mid2, p3) + 1;

    // An odd count is bumped to the next even one, so 7 becomes 8.
    int dim1 = size1 % 2 == 1 ? size1 + 1 : size1;
    int dim2 = size2 % 2 == 1 ? size2 + 1 : size2;

    float centerX = (p0.getX() + p1.getX() + p2.getX() + p3.getX()) / 4.0f;
    float centerY = (p0.getY() + p1.getY() + p2.getY() + p3.getY()) / 4.0f;

    p0 = extendPoint(p0, centerX, centerY);
    p1 = extendPoint(p1, centerX, centerY);
    p2 = extendPoint(p2, centerX, centerY);
    p3 = extendPoint(p3, centerX, centerY);

    // Each corner, already pushed one pixel out, moves 1/(4*dim2+1) of the way toward one
    // neighbour and then 1/(4*dim1+1) toward the other; with dim2 = 10 on a 200-pixel side that is
    // about 4.9 pixels, near a quarter of a 20-pixel module.
    ResultPoint corner0 = extrapolate(extrapolate(p0, p1, 4 * dim2), p3, 4 * dim1);
    ResultPoint corner1 = extrapolate(extrapolate(p1, p0, 4 * dim2), p2, 4 * dim1);
    ResultPoint corner2 = extrapolate(extrapolate(p2, p3, 4 * dim2), p1, 4 * dim1);
    ResultPoint corner3 = extrapolate(extrapolate(p3, p2, 4 * dim2), p0, 4 * dim1);

    return new ResultPoint[] { corner0, corner1, corner2, corner3 };
  }

  // Counts black/white changes along the line between two points (Bresenham walk).
  private int countTransitions(ResultPoint from, ResultPoint to) {
    int fromX = (int) from.getX();
    int fromY = (int) from.getY();
    int toX = (int) to.getX();
    // Only toY is clamped to the last row; the other coordinates are used as given.
    int toY = Math.min(matrix.getHeight() - 1, (int) to.getY());

    // Steep lines swap x and y so the loop steps one pixel at a time along the longer axis; each
    // read swaps them back for matrix.get.
    boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
    if (steep) {
      int temp = fromX;
      fromX = fromY;
      fromY = temp;
      temp = toX;
      toX = toY;
      toY = temp;
    }

    int dx = Math.abs(toX - fromX);
    int dy = Math.abs(toY - fromY);
    int error = -dx / 2;
    int ystep = fromY < toY ? 1 : -1;
    int xstep = fromX < toX ? 1 : -1;
    int transitions = 0;
    // The first pixel sets the starting colour and never counts, and the loop stops before toX, so
    // the last pixel is not read: a row B B W W B from x 0 to 4 gives 1.
    boolean inBlack = matrix.get(steep ? fromY : fromX, steep ? fromX : fromY);

    for (int x = fromX, y = fromY; x != toX; x += xstep) {
      boolean isBlack = matrix.get(steep ? y : x, steep ? x : y);
      if (isBlack != inBlack) {
        transitions++;
        inBlack = isBlack;
      }

      error += dy;
      if (error > 0) {
        if (y == toY) break;

        y += ystep;
        error -= dx;
      }
    }

    return transitions;
  }

  public DetectorResult detect() throws NotFoundException {
    ResultPoint[] rawCorners = sampler.detect();
    ResultPoint[] ordered = orderPoints(orderCorners(rawCorners));
    // Overwrites the detector's fourth point with the estimate; findFourthCorner has already read
    // the old one as e.
    ordered[3] = findFourthCorner(ordered);
    if (ordered[3] == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    ResultPoint[] corners = expandCorners(ordered);
    ResultPoint tl = corners[0];
    ResultPoint tr = corners[1];
    ResultPoint br = corners[2];
    ResultPoint bl = corners[3];

    // The tl-bl edge sets the x module count and the br-bl edge the y count, matching how
    // sampleGrid assigns its axes.
    int dimTop = countTransitions(tl, bl) + 1;
    int dimRight = countTransitions(br, bl) + 1;

    if (dimTop % 2 == 1) {
      dimTop++;
    }
    if (dimRight % 2 == 1) {
      dimRight++;
    }

    // Nearly square symbols are sampled as squares.
    if (4 * dimTop < 6 * dimRight && 4 * dimRight < 6 * dimTop) {
      // Example: 16 and 20 give 64 < 120 and 80 < 96, so both become 20; 12 and 26 fail 104 < 72
      // and stay as they are.
      dimTop = dimRight = Math.max(dimTop, dimRight);
    }

    BitMatrix bits = sampleGrid(matrix, tl, tr, br, bl, dimTop, dimRight);
    return new DetectorResult(bits, new ResultPoint[] { tl, tr, br, bl });
  }

}
