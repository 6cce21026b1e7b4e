package codec.decoder;

/**
 * One character read in alpha or punct mode, and the position after it.
 */
final class DecodedChar {
   /**
    * Stands for FNC1, which ends a segment.
    */
   private static final char END_OF_TEXT = '$';

   private final int nextPosition;
   private final char value;

   DecodedChar(int nextPosition, char value) {
      this.nextPosition = nextPosition;
      this.value = value;
   }

   int getNextPosition() {
      return this.nextPosition;
   }

   char getChar() {
      return this.value;
   }

   boolean isEndOfText() {
      return this.value == END_OF_TEXT;
   }
}
