// Stand-in of the platform for running this project.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    /**
     * This setter and setBillNo drop their value, unlike the platform's selected row, which keeps
     * it.
     */
    public void setRowKey(int rowKey) {
    }

    public void setBillNo(String billNo) {
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
