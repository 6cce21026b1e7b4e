/*
 * Turns a bit array into text, reading it in three encodings and switching among them on latch
 * patterns: an alphanumeric one, a punctuation one that also has lower-case letters, and a
 * packed-digit one. decodeText calls decodeSegment from a bit position, passes each segment's text
 * through TextTable.lookup and carries any shift value into the next segment as a text prefix. It
 * stops once a segment no longer advances the position. decodeSegment resets the shared cursor and
 * builder, then decodeSegments hands control to the run method for the cursor's mode.
 */
package codec.decoder;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

final class TextBitStreamDecoder {
   /**
    * Carries the read position and the current mode between run methods; decodeSegment sets its
    * position before each segment.
    */
   private final BitCursor cursor = new BitCursor();
   private final BitArray bits;
   /**
    * Text of the segment being decoded. It is shared state cleared by decodeSegment, so one
    * instance serves one caller at a time.
    */
   private final StringBuilder result = new StringBuilder();

   TextBitStreamDecoder(BitArray bits) {
      this.bits = bits;
   }

   /**
    * Reads 5 bits first: 15 gives '$', and 5 to 14 give digits at value plus 43, so 7 yields '2'.
    * Otherwise it rereads the same start as 6 bits, where 32 to 57 give 'A' to 'Z' (32 plus 33 is
    * 65) and 58 to 62 give five punctuation marks. Any other value throws an unchecked exception.
    */
   private DecodedChar decodeAlpha(int position) {
      int value = this.readBits(position, 5);
      if(value == 15) {
         return new DecodedChar(position + 5, '$');
      } else if(value >= 5 && value < 15) {
         return new DecodedChar(position + 5, (char)(value + 48 - 5));
      } else {
         value = this.readBits(position, 6);
         short symbol;
         if(value >= 32 && value < 58) {
            symbol = (short)(value + 33);
         } else {
            switch(value) {
            case 58:
               symbol = '*';
               break;
            case 59:
               symbol = ',';
               break;
            case 60:
               symbol = '-';
               break;
            case 61:
               symbol = '.';
               break;
            case 62:
               symbol = '/';
               break;
            default:
               throw new IllegalStateException("Decoding invalid alphanumeric value: " + value);
            }
         }

         return new DecodedChar(position + 6, (char)symbol);
      }
   }

   /**
    * Shares the 5-bit digits and '$' with decodeAlpha. It then tries 7 bits, where 64 to 89 add 1
    * to give 'A' to 'Z' and 90 to 115 add 7 to give 'a' to 'z' (90 becomes 97). Last it tries 8
    * bits, where 232 to 252 map to ASCII punctuation and 252 to a space. Other values raise
    * FormatException.
    */
   private DecodedChar decodePunct(int position) throws FormatException {
      int value = this.readBits(position, 5);
      if(value == 15) {
         return new DecodedChar(position + 5, '$');
      } else if(value >= 5 && value < 15) {
         return new DecodedChar(position + 5, (char)(value + 48 - 5));
      } else {
         value = this.readBits(position, 7);
         if(value >= 64 && value < 90) {
            return new DecodedChar(position + 7, (char)(value + 1));
         } else if(value >= 90 && value < 116) {
            return new DecodedChar(position + 7, (char)(value + 7));
         } else {
            value = this.readBits(position, 8);
            short symbol;
            switch(value) {
            case 232:
               symbol = 33;
               break;
            case 233:
               symbol = 34;
               break;
            case 234:
               symbol = 37;
               break;
            case 235:
               symbol = 38;
               break;
            case 236:
               symbol = 39;
               break;
            case 237:
               symbol = 40;
               break;
            case 238:
               symbol = 41;
               break;
            case 239:
               symbol = 42;
               break;
            case 240:
               symbol = 43;
               break;
            case 241:
               symbol = 44;
               break;
            case 242:
               symbol = 45;
               break;
            case 243:
               symbol = 46;
               break;
            case 244:
               symbol = 47;
               break;
            case 245:
               symbol = 58;
               break;
            case 246:
               symbol = 59;
               break;
            case 247:
               symbol = 60;
               break;
            case 248:
               symbol = 61;
               break;
            case 249:
               symbol = 62;
               break;
            case 250:
               symbol = 63;
               break;
            case 251:
               symbol = 95;
               break;
            case 252:
               symbol = 32;
               break;
            default:
               throw FormatException.getFormatInstance();
            }

            return new DecodedChar(position + 8, (char)symbol);
         }
      }
   }

   /**
    * Normally reads 7 bits, subtracts 8 and splits the rest into two base-11 digits: 45 gives 37,
    * which splits into 3 and 4. The subtraction never goes negative because isDigitMode refuses a
    * leading 0000.
    */
   private DigitSegment decodeDigit(int position) throws FormatException {
      int end = position + 7;
      if(end > this.bits.getSize()) {
         // Fewer than 7 bits left: a single 4-bit digit, 10 meaning none
         int digit = this.readBits(position, 4);
         // A zero nibble yields two 10s, while nibble 5 yields 4 then 10; in both cases the
         // position jumps to the end of the array.
         if(digit == 0) {
            return new DigitSegment(this.bits.getSize(), 10, 10);
         }

         return new DigitSegment(this.bits.getSize(), digit - 1, 10);
      } else {
         int pair = this.readBits(position, 7) - 8;
         return new DigitSegment(end, pair / 11, pair % 11);
      }
   }

   // Reads the given number of bits as a big-endian integer
   static int readBitsFrom(BitArray source, int position, int count) {
      int value = 0;

      // The bit at offset 0 lands highest: bits 1,0,1 with count 3 set 4 and 1, giving 5.
      for(int offset = 0; offset < count; ++offset) {
         if(source.get(position + offset)) {
            value |= 1 << count - offset - 1;
         }
      }

      return value;
   }

   /**
    * True only when at least 3 bits remain and all three are clear.
    */
   private boolean isTerminator(int position) {
      int end = position + 3;
      if(end > this.bits.getSize()) {
         return false;
      } else {
         while(position < end) {
            if(this.bits.get(position)) {
               return false;
            }

            ++position;
         }

         return true;
      }
   }

   /**
    * Matches the five bits 0,0,1,0,0. If the array ends part-way, the prefix read so far counts as
    * a match, so two trailing clear bits return true; at least one bit must remain.
    */
   private boolean isLatchToDigit(int position) {
      if(position + 1 > this.bits.getSize()) {
         return false;
      } else {
         for(int offset = 0; offset < 5; ++offset) {
            if(offset + position >= this.bits.getSize()) {
               return true;
            }

            if(offset == 2) {
               if(!this.bits.get(position + 2)) {
                  return false;
               }
            } else if(this.bits.get(position + offset)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Matches four clear bits and accepts a shorter all-clear tail at the end of the array, like
    * isLatchToDigit.
    */
   private boolean isLatchToPunct(int position) {
      if(position + 1 > this.bits.getSize()) {
         return false;
      } else {
         for(int offset = 0; offset < 4; ++offset) {
            if(offset + position >= this.bits.getSize()) {
               return true;
            }

            if(this.bits.get(position + offset)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Accepts 5-bit values 5 to 15, then 6-bit values 16 to 62. After a failed 5-bit test, the
    * 6-bit value is either below 10 or at least 32. So only 32 to 62 pass, exactly the codes
    * decodeAlpha maps.
    */
   private boolean isAlphaMode(int position) {
      if(position + 5 > this.bits.getSize()) {
         return false;
      } else {
         int value = this.readBits(position, 5);
         if(value >= 5 && value < 16) {
            return true;
         } else if(position + 6 > this.bits.getSize()) {
            return false;
         } else {
            value = this.readBits(position, 6);
            return value >= 16 && value < 63;
         }
      }
   }

   /**
    * Follows the same reasoning with 7-bit and 8-bit tiers. The prefix rule means 7-bit passes
    * fall in 64 to 115 and 8-bit passes in 232 to 252, the codes decodePunct maps, and each tier
    * is read only when enough bits remain.
    */
   private boolean isPunctMode(int position) {
      if(position + 5 > this.bits.getSize()) {
         return false;
      } else {
         int value = this.readBits(position, 5);
         if(value >= 5 && value < 16) {
            return true;
         } else if(position + 7 > this.bits.getSize()) {
            return false;
         } else {
            value = this.readBits(position, 7);
            if(value >= 64 && value < 116) {
               return true;
            } else if(position + 8 > this.bits.getSize()) {
               return false;
            } else {
               value = this.readBits(position, 8);
               return value >= 232 && value < 253;
            }
         }
      }
   }

   /**
    * With fewer than 7 bits left, it accepts when at least 4 remain, for decodeDigit's
    * single-nibble case. Otherwise it returns true if any of the first three bits is set, and else
    * returns the fourth bit. It therefore refuses only a leading 0000, which is a 7-bit value
    * below 8.
    */
   private boolean isDigitMode(int position) {
      if(position + 7 > this.bits.getSize()) {
         return position + 4 <= this.bits.getSize();
      } else {
         int index = position;

         while(true) {
            int end = position + 3;
            if(index >= end) {
               return this.bits.get(end);
            }

            if(this.bits.get(index)) {
               break;
            }

            ++index;
         }

         return true;
      }
   }

   /**
    * Decodes characters while the next bits fit an alphanumeric code. A character reporting end of
    * text finishes the block at once and is not appended.
    */
   private DecodeStep decodeAlphaRun() {
      while(this.isAlphaMode(this.cursor.getPosition())) {
         DecodedChar decoded = this.decodeAlpha(this.cursor.getPosition());
         this.cursor.setPosition(decoded.getNextPosition());
         if(decoded.isEndOfText()) {
            SegmentResult segment = new SegmentResult(this.cursor.getPosition(), this.result.toString());
            return new DecodeStep(segment, true);
         }

         this.result.append(decoded.getChar());
      }

      // Three clear bits end the text; otherwise the 0,0,1,0,0 latch switches the cursor to
      // digits.
      if(this.isTerminator(this.cursor.getPosition())) {
         this.cursor.skip(3);
         this.cursor.endText();
      } else if(this.isLatchToDigit(this.cursor.getPosition())) {
         // The latch can be cut short at the end of the array, so the position is clamped to the
         // bit count instead of skipping past it.
         if(this.cursor.getPosition() + 5 < this.bits.getSize()) {
            this.cursor.skip(5);
         } else {
            this.cursor.setPosition(this.bits.getSize());
         }

         this.cursor.latchDigitFromAlpha();
      }

      return new DecodeStep();
   }

   /**
    * Has the same shape as decodeAlphaRun over punctuation codes, but on the digit latch it calls
    * the cursor's switchMode.
    */
   private DecodeStep decodePunctRun() throws FormatException {
      while(this.isPunctMode(this.cursor.getPosition())) {
         DecodedChar decoded = this.decodePunct(this.cursor.getPosition());
         this.cursor.setPosition(decoded.getNextPosition());
         if(decoded.isEndOfText()) {
            SegmentResult segment = new SegmentResult(this.cursor.getPosition(), this.result.toString());
            return new DecodeStep(segment, true);
         }

         this.result.append(decoded.getChar());
      }

      if(this.isTerminator(this.cursor.getPosition())) {
         this.cursor.skip(3);
         this.cursor.endText();
      } else if(this.isLatchToDigit(this.cursor.getPosition())) {
         if(this.cursor.getPosition() + 5 < this.bits.getSize()) {
            this.cursor.skip(5);
         } else {
            this.cursor.setPosition(this.bits.getSize());
         }

         this.cursor.switchMode();
      }

      return new DecodeStep();
   }

   /**
    * A terminal pair ends the block. Unless it reports a latch-out, its second value travels as
    * the shift value, which decodeText prepends to the next segment.
    */
   private DecodeStep decodeDigitRun() throws FormatException {
      while(this.isDigitMode(this.cursor.getPosition())) {
         SegmentResult segment;
         DigitSegment digits = this.decodeDigit(this.cursor.getPosition());
         this.cursor.setPosition(digits.getNextPosition());
         if(digits.isTerminal()) {
            if(digits.isLatchOut()) {
               segment = new SegmentResult(this.cursor.getPosition(), this.result.toString());
            } else {
               segment = new SegmentResult(this.cursor.getPosition(), this.result.toString(), digits.getValue());
            }

            return new DecodeStep(segment, true);
         }

         // The first digit is written before the latch-out test, so a pair that latches out still
         // keeps that digit.
         this.result.append(digits.getText());
         if(digits.isLatchOut()) {
            segment = new SegmentResult(this.cursor.getPosition(), this.result.toString());
            return new DecodeStep(segment, true);
         }

         this.result.append(digits.getValue());
      }

      // Four clear bits after the digits change mode and are skipped.
      if(this.isLatchToPunct(this.cursor.getPosition())) {
         this.cursor.switchMode();
         this.cursor.skip(4);
      }

      return new DecodeStep();
   }

   /**
    * Picks the run for the cursor's mode, alphanumeric first, then punctuation, else digits, and
    * returns the last step's result.
    */
   private SegmentResult decodeSegments() throws FormatException {
      int start;
      DecodeStep step;
      boolean done;
      // Keeps decoding while the position advances and no block has finished
      do {
         start = this.cursor.getPosition();
         if(this.cursor.isAlphaMode()) {
            step = this.decodeAlphaRun();
         } else if(this.cursor.isPunctMode()) {
            step = this.decodePunctRun();
         } else {
            step = this.decodeDigitRun();
         }

         done = step.isDone();
      } while(start != this.cursor.getPosition() && !done);

      return step.getResult();
   }

   /**
    * Appends each segment's looked-up text to builder, skipping null lookups, and returns all of
    * builder, including anything it held on entry. The loop ends when a segment finishes where it
    * started.
    */
   String decodeText(StringBuilder builder, int position) throws FormatException, NotFoundException {
      String remaining = null;

      while(true) {
         SegmentResult segment = this.decodeSegment(position, remaining);
         String parsed = TextTable.lookup(segment.getText());
         if(parsed != null) {
            builder.append(parsed);
         }

         if(segment.hasShift()) {
            remaining = String.valueOf(segment.getShiftValue());
         } else {
            remaining = null;
         }

         if(position != segment.getNextPosition()) {
            position = segment.getNextPosition();
         } else {
            return builder.toString();
         }
      }
   }

   /**
    * The answer takes its position from the cursor and its text from the builder, so it includes
    * the prefix and every run's text; only the shift value comes from the step result.
    */
   SegmentResult decodeSegment(int position, String prefix) throws FormatException {
      this.result.setLength(0);
      if(prefix != null) {
         this.result.append(prefix);
      }

      this.cursor.setPosition(position);
      SegmentResult decoded = this.decodeSegments();
      if(decoded != null && decoded.hasShift()) {
         return new SegmentResult(this.cursor.getPosition(), this.result.toString(), decoded.getShiftValue());
      } else {
         return new SegmentResult(this.cursor.getPosition(), this.result.toString());
      }
   }

   int readBits(int position, int count) {
      return readBitsFrom(this.bits, position, count);
   }
}
