// Stand-in of the platform for running this project.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.data.Meta;
import kd.bos.host.data.Store;
import kd.bos.host.data.Values;

/** A schemeless data entity: any property can be set and read. */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    /** A new data entity with its fields' default values. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
        for (IDataEntityProperty p : this.type.getProperties()) {
            Object v = p instanceof FieldProp && !"id".equals(p.getName()) ? ((FieldProp) p).getDefValue() : null;
            if (v != null) {
                values.put(p.getName(), v);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The values by property name (the stand-in's own access). */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** A property, or a dotted path through references. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (v == null && type.getProperty(name) instanceof EntryProp) {
                return getDynamicObjectCollection(name);
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return type.getProperty(name) instanceof EntryProp ? getDynamicObjectCollection(name) : null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object v = values.get(head);
        if (v instanceof DynamicObjectCollection || v != null && !(v instanceof DynamicObject) && "id".equals(rest)) {
            return v instanceof DynamicObjectCollection ? null : v;
        }
        DynamicObject ref = v instanceof DynamicObject ? (DynamicObject) v : getDynamicObject(head);
        return ref == null ? null : ref.get(rest);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null && Meta.text(type.getProperty(name))) {
            return "";
        }
        return v instanceof String ? (String) v : Values.text(v);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.decimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.bool(get(name));
    }

    public Date getDate(String name) {
        return Values.date(get(name));
    }

    /** A reference; a raw id is read from the store when the type knows the referenced entity. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        IDataEntityProperty p = type.getProperty(name);
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : name;
        return Store.reference(new Store.Ref(entity, Store.key(v)));
    }

    /** The entry rows, created empty when absent. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty p = type.getProperty(name);
        DynamicObjectType itemType = p instanceof EntryProp ? ((EntryProp) p).getItemType() : new EntityType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
