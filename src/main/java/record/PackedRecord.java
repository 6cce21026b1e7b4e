/*
 * Holds five text fields and converts them to and from a JSON object keyed "0" to "4" in field
 * order. Equality and hashing use only category, source and note, so title and author never affect
 * them.
 */
package record;

import app.device.ErrorLogger;
import org.json.JSONObject;

public class PackedRecord {

    public String title;
    public String author;
    public String category;
    public String source;
    public String note;

    public static String toJson(PackedRecord record) {
        JSONObject json = new JSONObject();
        try {
            json.put("0", record.title);
            json.put("1", record.author);
            json.put("2", record.category);
            json.put("3", record.source);
            json.put("4", record.note);
        } catch (Throwable e) {
            ErrorLogger.logError(e, "", "PackedRecord");
        }
        return json.toString();
    }

    public static PackedRecord fromJson(String json) {
        PackedRecord record = new PackedRecord();
        try {
            JSONObject jo = new JSONObject(json);
            // optString yields an empty string for a missing key, so absent fields come back as
            // empty strings rather than null.
            record.title = jo.optString("0");
            record.author = jo.optString("1");
            record.category = jo.optString("2");
            record.source = jo.optString("3");
            record.note = jo.optString("4");
        } catch (Throwable e) {
            ErrorLogger.logError(e, "", "PackedRecord");
            // Text that is not valid JSON gives null instead of a partly filled record, so callers
            // must check the result.
            record = null;
        }
        return record;
    };

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        try {
            // The exact classes must match, so an instance of a subclass never equals a
            // PackedRecord.
            if (getClass() != obj.getClass())
                return false;
            PackedRecord other = (PackedRecord) obj;
            // Each field is compared null-safely: two nulls match, while a null against a value
            // does not.
            if (category == null) {
                if (other.category != null)
                    return false;
            } else if (!category.equals(other.category))
                return false;
            if (source == null) {
                if (other.source != null)
                    return false;
            } else if (!source.equals(other.source))
                return false;
            if (note == null) {
                if (other.note != null)
                    return false;
            } else if (!note.equals(other.note))
                return false;
        } catch (Throwable e) {
            ErrorLogger.logError(e, "", "PackedRecord");
        }
        return true;
    }

    @Override
    public int hashCode() {
        // With all three fields null, the result is ((1 * 31) * 31) * 31 = 29791; each field's
        // hash enters at the step for its position.
        final int prime = 31;
        int result = 0;
        try {
            result = 1;
            result = prime * result
                    + ((category == null) ? 0 : category.hashCode());

            result = prime * result + ((source == null) ? 0 : source.hashCode());

            result = prime * result + ((note == null) ? 0 : note.hashCode());
        } catch (Throwable e) {
            ErrorLogger.logError(e, "", "PackedRecord");
            return 0;
        }
        return result;
    }
}
