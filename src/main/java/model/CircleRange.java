package model;

/**
 * One address range of a fleet table that FleetCircleManager re-reads when its counter changes:
 * the first address and the number of addresses. Equal ranges are one entry in a pending list.
 */
public class CircleRange {
    public final int start;
    public final int count;

    public CircleRange(int start, int count) {
        this.start = start;
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CircleRange)) {
            return false;
        }
        CircleRange other = (CircleRange) o;
        return start == other.start && count == other.count;
    }

    @Override
    public int hashCode() {
        return 31 * start + count;
    }
}
