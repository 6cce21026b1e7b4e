/*
 * Builds compact JSON text by appending tokens to a buffer and uses one flag to place commas.
 * Writing a value or closing a container sets the flag; opening a container or writing a name
 * clears it, so the next token follows without a comma. The writer tracks only that flag, not
 * nesting, so callers must issue calls in JSON order.
 */
package json;

import org.json.JSONObject;

public class JsonWriter {
    private StringBuilder mBuffer;
    private boolean mNeedsComma;

    public JsonWriter() {
        mBuffer = new StringBuilder();
        mNeedsComma = false;
    }

    private void writeSeparator() {
        if (mNeedsComma)  mBuffer.append(",");
    }

    private void setNeedsComma() {
        mNeedsComma = true;
    }

    private void clearNeedsComma() {
        mNeedsComma = false;
    }

    public JsonWriter startArray() {
        writeSeparator();
        mBuffer.append("[");
        clearNeedsComma();
        return this;
    }

    /**
     * No separator is written before the bracket, since a closer never follows a comma.
     */
    public JsonWriter endArray() {
        mBuffer.append("]");
        setNeedsComma();
        return this;
    }

    public JsonWriter endObject() {
        mBuffer.append("}");
        setNeedsComma();
        return this;
    }

    public String getJson() {
        return mBuffer.toString();
    }

    /**
     * JSONObject.quote adds the surrounding quotes and escapes the name. For example startObject,
     * writeName("a"), writeInt(1), writeName("b"), writeInt(2), endObject gives {"a":1,"b":2}.
     */
    public JsonWriter writeName(String name) {
        writeSeparator();
        mBuffer.append(JSONObject.quote(name));
        mBuffer.append(":");
        clearNeedsComma();
        return this;
    }

    public JsonWriter startObject() {
        writeSeparator();
        mBuffer.append("{");
        clearNeedsComma();
        return this;
    }

    /**
     * A null value writes neither the name nor a value, so the field is left out entirely.
     */
    public JsonWriter writeStringField(String name, String value) {
        if (value!=null) {
            this.writeName(name).writeString(value);
        }
        return this;
    }

    public JsonWriter writeInt(int value) {
        writeSeparator();
        mBuffer.append(value);
        setNeedsComma();
        return this;
    }

    public JsonWriter writeString(String value) {
        writeSeparator();
        mBuffer.append(JSONObject.quote(value));
        setNeedsComma();
        return this;
    }

    @Override
    public String toString() {
        return getJson();
    }
}
