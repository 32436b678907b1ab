// Stand-in of the platform for running this project.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.data.Values;

public class Row {
    private final DynamicObject row;

    public Row(DynamicObject row) {
        this.row = row;
    }

    public Object get(String field) {
        return row.get(field);
    }

    public String getString(String field) {
        return row.getString(field);
    }

    public Long getLong(String field) {
        return get(field) == null ? null : row.getLong(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return get(field) == null ? null : row.getBigDecimal(field);
    }

    public Date getDate(String field) {
        return Values.date(get(field));
    }
}
