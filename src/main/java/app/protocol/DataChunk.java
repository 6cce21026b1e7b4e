/*
 * Pairs a byte array with a separate size count and returns both unchanged.
 */
package app.protocol;

public class DataChunk {
   private byte[] data;
   private int size;

   public DataChunk(byte[] data, int size) {
      this.data = data;
      this.size = size;
   }

   public byte[] getData() {
      return this.data;
   }

   public int getSize() {
      return this.size;
   }

   /**
    * Looks only at the array's length and not at size, so a chunk with size 0 and a non-empty
    * array still has data.
    */
   public boolean hasData() {
      boolean hasData;
      if(this.data.length != 0) {
         hasData = true;
      } else {
         hasData = false;
      }

      return hasData;
   }
}
