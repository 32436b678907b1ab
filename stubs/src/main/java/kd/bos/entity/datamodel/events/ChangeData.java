// Stand-in of the platform for running this project.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final Object oldValue;
    private final Object newValue;
    private final int rowIndex;

    /**
     * The data entity is dropped, unlike the platform's change data, which keeps it.
     */
    public ChangeData(DynamicObject dataEntity, Object oldValue, Object newValue, int rowIndex) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.rowIndex = rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
