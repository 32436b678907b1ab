// Stand-in of the platform for running this project.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final Class<?> type;
    private Object defValue;
    private boolean noDefault;

    public FieldProp(String name, Class<?> type) {
        this.name = name;
        this.type = type == null ? Object.class : type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return type;
    }

    /** The value of a new data entity: the described default, else false, 0 or null by type. */
    public Object getDefValue() {
        if (defValue != null || noDefault) {
            return defValue;
        }
        if (type == Boolean.class) {
            return Boolean.FALSE;
        }
        if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (type == Integer.class) {
            return 0;
        }
        return type == Long.class ? (Object) 0L : null;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** No default by type (a property known only from stored rows). */
    public FieldProp noDefault() {
        this.noDefault = true;
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
