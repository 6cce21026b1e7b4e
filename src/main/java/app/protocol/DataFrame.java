/*
 * Base frame holding an id, a 16-bit length and a payload, plus a flag that the subclasses set to
 * mark the payload encrypted or plain.
 */
package app.protocol;

public class DataFrame {
   private boolean encrypted;
   private int id;
   private short length;
   private byte[] payload;

   public DataFrame(int id, short length, byte[] payload) {
      this.id = id;
      this.length = length;
      this.payload = payload;
   }

   /**
    * Masks the short so it reads as unsigned: a stored (short)-1 returns 65535.
    */
   public int getLength() {
      return this.length & '\uffff';
   }

   public byte[] getPayload() {
      return this.payload;
   }

   public int getId() {
      return this.id;
   }

   public boolean isEncrypted() {
      return this.encrypted;
   }

   public void setPayload(byte[] payload) {
      this.payload = payload;
   }

   public void setEncrypted(boolean encrypted) {
      this.encrypted = encrypted;
   }
}
