/*
 * Marks a range by start and end positions, each with a 16-bit offset that the getters read as
 * unsigned.
 */
package app.protocol;

public class PositionRange {
   private int endPos;
   private short endOffset;
   private int startPos;
   private short startOffset;

   public PositionRange(int startPos, short startOffset, int endPos, short endOffset) {
      this.startPos = startPos;
      this.startOffset = startOffset;
      this.endPos = endPos;
      this.endOffset = endOffset;
   }

   public int getEndOffset() {
      return this.endOffset & '\uffff';
   }

   public int getEndPos() {
      return this.endPos;
   }

   public int getStartOffset() {
      return this.startOffset & '\uffff';
   }

   public int getStartPos() {
      return this.startPos;
   }

   /**
    * True when both positions match and the end offset is at or past the start offset. Offsets
    * compare unsigned, so an end stored as (short)-1 counts as 65535 and passes against any start.
    */
   public boolean isEmptyRange() {
      boolean empty;
      if(this.startPos == this.endPos && this.getEndOffset() >= this.getStartOffset()) {
         empty = true;
      } else {
         empty = false;
      }

      return empty;
   }
}
