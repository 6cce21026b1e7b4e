/*
 * Entry pairing a category and a query mode with an index, a total and a short code, all set only
 * by the constructor.
 */
package app.protocol;

import app.protocol2.Audience;
import app.protocol2.QueryMode;

public class ResultEntry {
   private Audience category;
   private short code;
   private int index;
   private int total;
   private QueryMode type;

   public ResultEntry(Audience category, QueryMode type, int index, int total, short code) {
      this.category = category;
      this.type = type;
      this.index = index;
      this.total = total;
      this.code = code;
   }

   public int getIndex() {
      return this.index;
   }

   public int getTotal() {
      return this.total;
   }

   public short getCode() {
      return this.code;
   }

   public Audience getCategory() {
      return this.category;
   }

   public QueryMode getType() {
      return this.type;
   }

   /**
    * Valid unless the category or the type is Unknown. Index, total and code are not checked, so
    * an index beyond total still passes.
    */
   public boolean isValid() {
      boolean valid;
      if(this.category != Audience.Unknown && this.type != QueryMode.Unknown) {
         valid = true;
      } else {
         valid = false;
      }

      return valid;
   }
}
