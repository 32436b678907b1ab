// Stand-in of the platform for running this project.
package kd.bos.host.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.FormDescriptions;

/** Entity metadata from the form descriptions, else from the rows seen in the store. */
public final class Meta {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private Meta() {
    }

    static void changed() {
        CACHE.clear();
    }

    public static MainEntityType type(String entity) {
        MainEntityType t = CACHE.get(entity);
        if (t == null) {
            t = build(entity);
            CACHE.put(entity, t);
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType build(String entity) {
        MainEntityType t = new BillEntityType(entity);
        t.setAlias(Mirror.table(entity));
        t.addProperty(new FieldProp("id", Long.class));
        for (Map.Entry<String, JSONObject> e : FormDescriptions.entityFields(entity).entrySet()) {
            JSONObject c = e.getValue();
            if ("entry".equals(c.getString("kind"))) {
                entry(t, e.getKey());
            } else {
                (c.getString("entry") == null ? t : entry(t, c.getString("entry"))).addProperty(prop(e.getKey(), c));
            }
        }
        for (Map<String, Object> row : Store.rows(entity)) {
            seen(t, row);
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    private static void seen(EntityType t, Map<String, Object> row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                EntityType item = entry(t, e.getKey());
                for (Object r : (List<Object>) v) {
                    if (r instanceof Map) {
                        seen(item, (Map<String, Object>) r);
                    }
                }
            } else if (v instanceof Store.Ref) {
                t.addProperty(new BasedataProp(e.getKey(), ((Store.Ref) v).entity()));
            } else if (v != null) {
                t.addProperty(new FieldProp(e.getKey(), v instanceof Date ? Date.class : v.getClass()).noDefault());
            }
        }
    }

    /** The field at a path of the entity: a header or entry field, or a reference's id; else null. */
    public static IDataEntityProperty field(DynamicObjectType t, String path) {
        String[] seg = path.trim().split("\\.");
        IDataEntityProperty p = t.getProperty(seg[0]);
        int i = 1;
        if (p instanceof EntryProp && seg.length > 1) {
            p = ((EntryProp) p).getItemType().getProperty(seg[i++]);
        }
        boolean refId = p instanceof BasedataProp && seg.length == i + 1 && "id".equalsIgnoreCase(seg[i]);
        return seg.length == i || refId ? p : null;
    }

    /** Whether the property is a text field, which reads as "" when it holds nothing. */
    public static boolean text(IDataEntityProperty p) {
        return p instanceof FieldProp && p.getPropertyType() == String.class;
    }

    /** The entry's row type, added to the owner when absent. */
    public static EntityType entry(EntityType owner, String key) {
        IDataEntityProperty p = owner.getProperty(key);
        if (p instanceof EntryProp) {
            return ((EntryProp) p).getItemType();
        }
        EntityType item = new EntityType(key);
        item.addProperty(new FieldProp("id", Long.class));
        item.addProperty(new FieldProp("seq", Integer.class));
        owner.addProperty(new EntryProp(key, item));
        return item;
    }

    private static IDataEntityProperty prop(String key, JSONObject c) {
        String kind = c.getString("kind");
        if ("basedata".equals(kind)) {
            return new BasedataProp(key, c.getString("entity"));
        }
        String type = "combo".equals(kind) ? "text" : String.valueOf(c.getString("type"));
        Class<?> cls = switch (type) {
            case "decimal" -> BigDecimal.class;
            case "integer" -> Integer.class;
            case "long" -> Long.class;
            case "date" -> Date.class;
            case "boolean" -> Boolean.class;
            case "text" -> String.class;
            default -> Object.class;
        };
        FieldProp p = new FieldProp(key, cls);
        p.setDefValue(c.get("default"));
        return p;
    }
}
