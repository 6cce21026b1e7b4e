/*
 * Describes one source feeding a create-database command: a device id, an address, a byte count
 * and the table field its values go to. toString prints all four fields.
 */
package app.protocol;

public class DataSource {
   private int addr;
   private byte count;
   private int devId;
   private String tableField;

   public int getAddr() {
      return this.addr;
   }

   public byte getCount() {
      return this.count;
   }

   public int getDevId() {
      return this.devId;
   }

   /**
    * Trimmed only on read, so toString shows the raw value; if no field has been set, this throws
    * NullPointerException.
    */
   public String getTableField() {
      return this.tableField.trim();
   }

   public void setAddr(int addr) {
      this.addr = addr;
   }

   public void setCount(byte count) {
      this.count = count;
   }

   public void setDevId(int devId) {
      this.devId = devId;
   }

   public void setTableField(String tableField) {
      this.tableField = tableField;
   }

   @Override
   public String toString() {
      StringBuilder builder = (new StringBuilder()).append("DataSource{");
      builder = builder.append("tableField='").append(this.tableField).append('\'');
      builder = builder.append(", devId=").append(this.devId);
      builder = builder.append(", addr=").append(this.addr);
      builder = builder.append(", count=").append(this.count);
      builder = builder.append('}');
      return builder.toString();
   }
}
