/*
 * Holds the received and written flags of a data-table entry. clone copies both, equals compares
 * both, and DataTableDataUnit.toBytes turns them into bits 0 and 1 of its status byte.
 */
package datatable;

public class DataTableDataWriteStatus implements Cloneable {
    private boolean written; // 是否已写入
    private boolean received; // 是否已接收

    public DataTableDataWriteStatus() {
    }

    /**
     * Takes received first, then written, the reverse of the field order.
     */
    public DataTableDataWriteStatus(boolean received, boolean written) {
        this.received = received;
        this.written = written;
    }

    public DataTableDataWriteStatus clone() {
        try {
            return (DataTableDataWriteStatus) super.clone();
        } catch (CloneNotSupportedException e) {
            // unreachable
            throw new java.lang.AssertionError();
        }
    }

    public boolean isReceived() {
        return received;
    }

    public boolean isWritten() {
        return written;
    }

    public boolean equals(Object obj) {
        if (obj instanceof DataTableDataWriteStatus) {
            DataTableDataWriteStatus another = (DataTableDataWriteStatus) obj;
            return written == another.written && received == another.received;
        }
        return false;
    }

    public String toString() {
        return "DataTableDataWriteStatus{" +
                "written=" + written +
                ", received=" + received +
                '}';
    }
}
