package codec.decoder;

/**
 * Where TextBitStreamDecoder stands in the bit stream, and its mode: digit (the start), alpha or
 * punct.
 */
final class BitCursor {
   private static final int DIGIT = 0;
   private static final int ALPHA = 1;
   private static final int PUNCT = 2;

   private int position;
   private int mode = DIGIT;

   int getPosition() {
      return this.position;
   }

   void setPosition(int position) {
      this.position = position;
   }

   void skip(int count) {
      this.position += count;
   }

   boolean isAlphaMode() {
      return this.mode == ALPHA;
   }

   boolean isPunctMode() {
      return this.mode == PUNCT;
   }

   /**
    * Back to digit mode, after the 000 latch of alpha or punct mode.
    */
   void endText() {
      this.mode = DIGIT;
   }

   /**
    * To punct mode, after the 00100 latch of alpha mode.
    */
   void latchDigitFromAlpha() {
      this.mode = PUNCT;
   }

   /**
    * To alpha mode, after the 00100 latch of punct mode or the 0000 latch of digit mode.
    */
   void switchMode() {
      this.mode = ALPHA;
   }
}
