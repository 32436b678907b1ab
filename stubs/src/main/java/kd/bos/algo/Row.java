// Stand-in of the platform for running this project.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject row;

    public Row(DynamicObject row) {
        this.row = row;
    }

    public Object get(String field) {
        return row.get(field);
    }

    public Long getLong(String field) {
        return get(field) == null ? null : row.getLong(field);
    }
}
