package codec.decoder;

/**
 * The text of one segment and the position after it. A segment cut by FNC1 between two digits
 * carries the second digit on as its shift value.
 */
final class SegmentResult {
   private final int nextPosition;
   private final String text;
   private final int shiftValue;
   private final boolean shift;

   SegmentResult(int nextPosition, String text) {
      this.nextPosition = nextPosition;
      this.text = text;
      this.shiftValue = 0;
      this.shift = false;
   }

   SegmentResult(int nextPosition, String text, int shiftValue) {
      this.nextPosition = nextPosition;
      this.text = text;
      this.shiftValue = shiftValue;
      this.shift = true;
   }

   int getNextPosition() {
      return this.nextPosition;
   }

   String getText() {
      return this.text;
   }

   boolean hasShift() {
      return this.shift;
   }

   int getShiftValue() {
      return this.shiftValue;
   }
}
