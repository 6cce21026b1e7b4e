/*
 * Holds the settings of a create-database command: a table name, a save type, a maximum save
 * count, a collection interval and a list of DataSource entries. The accessors store values as
 * given, except that the table name is trimmed on read, and toString prints every field with the
 * list rendered through each DataSource's own toString.
 */
package app.protocol;

import java.util.List;

public class CreateDatabaseCommandBody {
   private int collectInterval;
   private List<DataSource> dataSourceList;
   private int saveCountMax;
   private byte saveType;
   private String tableName;

   public int getCollectInterval() {
      return this.collectInterval;
   }

   public List<DataSource> getDataSourceList() {
      return this.dataSourceList;
   }

   public int getSaveCountMax() {
      return this.saveCountMax;
   }

   public byte getSaveType() {
      return this.saveType;
   }

   /**
    * Trims on every read, so toString still shows any stored whitespace; if no name has been set,
    * this throws NullPointerException.
    */
   public String getTableName() {
      return this.tableName.trim();
   }

   public void setCollectInterval(int collectInterval) {
      this.collectInterval = collectInterval;
   }

   public void setDataSourceList(List<DataSource> dataSourceList) {
      this.dataSourceList = dataSourceList;
   }

   public void setSaveCountMax(int saveCountMax) {
      this.saveCountMax = saveCountMax;
   }

   public void setSaveType(byte saveType) {
      this.saveType = saveType;
   }

   public void setTableName(String tableName) {
      this.tableName = tableName;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("CreateDataBaseCommandBody{");
      // chain and builder are the same StringBuilder because append returns its receiver, so
      // mixing the two variables keeps the text in the order written.
      StringBuilder chain = builder.append("tableName='");
      chain = chain.append(this.tableName).append('\'');
      chain = chain.append(", saveCountMax=");
      chain = chain.append(this.saveCountMax).append(", collectInterval=");
      chain.append(this.collectInterval).append(", saveType=");
      builder.append(this.saveType).append(", dataSourceList=").append(this.dataSourceList);
      builder.append('}');
      return builder.toString();
   }
}
