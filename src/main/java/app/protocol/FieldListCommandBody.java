/*
 * Carries a command body naming a table, its field names, a save type, a maximum save count and a
 * collection interval, all stored as set by plain accessors.
 */
package app.protocol;

import java.util.List;

public class FieldListCommandBody {
   private int collectInterval;
   private List<String> fieldNames;
   private int saveCountMax;
   private byte saveType;
   private String tableName;

   public int getCollectInterval() {
      return this.collectInterval;
   }

   public List<String> getFieldNames() {
      return this.fieldNames;
   }

   public byte getSaveType() {
      return this.saveType;
   }

   public int getSaveCountMax() {
      return this.saveCountMax;
   }

   /**
    * Trims the stored name on each read; reading it before a name has been set throws
    * NullPointerException.
    */
   public String getTableName() {
      return this.tableName.trim();
   }

   public void setCollectInterval(int collectInterval) {
      this.collectInterval = collectInterval;
   }

   public void setFieldNames(List<String> fieldNames) {
      this.fieldNames = fieldNames;
   }

   public void setSaveType(byte saveType) {
      this.saveType = saveType;
   }

   public void setSaveCountMax(int saveCountMax) {
      this.saveCountMax = saveCountMax;
   }

   public void setTableName(String tableName) {
      this.tableName = tableName;
   }
}
