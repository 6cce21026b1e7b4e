package codec.decoder;

import com.google.zxing.FormatException;

/**
 * Two digits read in digit mode, and the position after them. The value 10 stands for FNC1.
 */
final class DigitSegment {
   private static final int FNC1 = 10;

   private final int nextPosition;
   private final int first;
   private final int second;

   DigitSegment(int nextPosition, int first, int second) throws FormatException {
      if(first < 0 || first > FNC1 || second < 0 || second > FNC1) {
         throw FormatException.getFormatInstance();
      }

      this.nextPosition = nextPosition;
      this.first = first;
      this.second = second;
   }

   int getNextPosition() {
      return this.nextPosition;
   }

   /**
    * The first digit, as text.
    */
   String getText() {
      return String.valueOf(this.first);
   }

   /**
    * The second digit.
    */
   int getValue() {
      return this.second;
   }

   /**
    * The first digit is FNC1.
    */
   boolean isTerminal() {
      return this.first == FNC1;
   }

   /**
    * The second digit is FNC1.
    */
   boolean isLatchOut() {
      return this.second == FNC1;
   }
}
