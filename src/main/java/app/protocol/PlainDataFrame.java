/*
 * Data frame whose encrypted flag is set to false on construction.
 */
package app.protocol;

public class PlainDataFrame extends DataFrame {
   public PlainDataFrame(int id, short length, byte[] payload) {
      super(id, length, payload);
      this.setEncrypted(false);
   }
}
