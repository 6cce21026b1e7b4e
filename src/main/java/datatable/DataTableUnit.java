/*
 * Carries a unit code for a data-table entry plus descriptive text, a sign flag and a step. Only
 * the integer code takes part in decoding, equality and header encoding.
 */
package datatable;

public class DataTableUnit implements Cloneable {
    String fullDesc;
    String desc;
    boolean useSignBit;
    double step;
    int data;

    public DataTableUnit() {
    }

    public DataTableUnit(String fullDesc, String desc, boolean useSignBit, double step, int data) {
        this.fullDesc = fullDesc;
        this.desc = desc;
        this.useSignBit = useSignBit;
        this.step = step;
        this.data = data;
    }

    /**
     * The first byte is sign-extended, so 0xF0 becomes -16, and getHeader casts it back to the
     * same byte. Descriptions are left empty, the sign flag false and the step zero.
     */
    public static DataTableUnit fromBytes(byte[] bs) {
        return new DataTableUnit("", "", false, 0d, bs[0]);
    }

    public DataTableUnit clone() {
        try {
            return (DataTableUnit) super.clone();
        } catch (CloneNotSupportedException e) {
            // unreachable
            throw new java.lang.AssertionError();
        }
    }

    public int getData() {
        return data;
    }

    public boolean equals(Object obj) {
        if (obj instanceof DataTableUnit) {
            DataTableUnit another = (DataTableUnit) obj;
            // Only the code is compared, so units with different descriptions, sign flags or steps
            // count as equal.
            return data == another.data;
        }
        return false;
    }

    @Override
    public String toString() {
        return "DataTableUnit{" +
                "fullDesc='" + fullDesc + '\'' +
                ", desc='" + desc + '\'' +
                ", step=" + step +
                ", useSignBit=" + useSignBit +
                ", data=" + data +
                '}';
    }
}
