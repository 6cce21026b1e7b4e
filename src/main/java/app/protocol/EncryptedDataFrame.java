/*
 * Data frame whose encrypted flag is set to true on construction.
 */
package app.protocol;

public class EncryptedDataFrame extends DataFrame {
   public EncryptedDataFrame(int id, short length, byte[] payload) {
      super(id, length, payload);
      this.setEncrypted(true);
   }
}
