// Stand-in of the platform for running this project.
package kd.bos.host.data;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

/**
 * The one in-memory store of the JVM: rows per entity by id. A row is a map of plain values, references kept as
 * {@link Ref}, dates as Timestamps, entries as lists of row maps.
 */
public final class Store {
    /** A reference to a row of another entity. */
    public record Ref(String entity, Object id) {
    }

    private static final Map<String, Map<Object, Map<String, Object>>> DATA = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** An id as the store keys it: numbers and numeric text as Long. */
    public static Object key(Object id) {
        id = Values.plain(id);
        if (id instanceof Number || id instanceof String && Values.isNumber(id) && !((String) id).contains(".")) {
            return Values.toLong(id);
        }
        return id;
    }

    private static boolean noId(Object id) {
        return id == null || "".equals(id) || id instanceof Long && (Long) id == 0L;
    }

    static synchronized Map<Object, Map<String, Object>> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored rows of an entity (live maps: read only). */
    public static synchronized List<Map<String, Object>> rows(String entity) {
        Mirror.refresh(entity);
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized Map<String, Object> row(String entity, Object id) {
        return entity == null ? null : table(entity).get(key(id));
    }

    /** Empties the store, the app caches and the database (ids go on from where they were). */
    public static synchronized void clear() {
        DATA.clear();
        AppCache.clear();
        Mirror.reset();
        Meta.changed();
    }

    /** Saves a data entity: new ids for new rows and entry rows, stored as copies, merged over an existing row. */
    public static synchronized DynamicObject save(DynamicObject o) {
        String entity = o.getDataEntityType().getName();
        assignIds(o);
        Map<String, Object> row = toRow(o);
        Map<String, Object> old = table(entity).get(row.get("id"));
        if (old != null) {
            old.putAll(row);
        } else {
            table(entity).put(row.get("id"), row);
        }
        Mirror.write(entity, row);
        o.getDataEntityState().setFromDatabase(true);
        Meta.changed();
        return o;
    }

    public static synchronized boolean delete(String entity, Object id) {
        Meta.changed();
        Mirror.delete(entity, key(id));
        return table(entity).remove(key(id)) != null;
    }

    private static void assignIds(DynamicObject o) {
        if (noId(key(o.getPkValue()))) {
            o.set("id", newId());
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    seq++;
                    assignIds(r);
                    r.set("seq", seq);
                }
            }
        }
    }

    private static Map<String, Object> toRow(DynamicObject o) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(toRow(r));
                }
                v = rows;
            } else {
                v = toStored(o.getDataEntityType().getProperty(e.getKey()), v);
            }
            row.put(e.getKey(), v);
        }
        row.put("id", key(o.getPkValue()));
        return row;
    }

    private static Object toStored(IDataEntityProperty p, Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : d.getDataEntityType().getName();
            Object id = key(d.getPkValue());
            return noId(id) ? null : new Ref(entity, id);
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (p instanceof BasedataProp && (v instanceof Number || v instanceof String)) {
            Object id = key(v);
            return noId(id) ? null : new Ref(((BasedataProp) p).getBaseEntityId(), id);
        }
        if (p instanceof FieldProp && v instanceof Number && ((FieldProp) p).getPropertyType() == java.math.BigDecimal.class) {
            return Values.decimal(v);
        }
        return v;
    }

    /** Loads a stored row as a new data entity, or null. */
    public static synchronized DynamicObject load(String entity, Object id, DynamicObjectType type) {
        Mirror.refresh(entity);
        Map<String, Object> row = row(entity, id);
        return row == null ? null : toObject(row, type == null ? Meta.type(entity) : type, 0);
    }

    /** A reference as a data entity read from the store; only its id when the row is absent. */
    public static DynamicObject reference(Ref ref) {
        return reference(ref, 1);
    }

    private static synchronized DynamicObject reference(Ref ref, int depth) {
        Map<String, Object> row = row(ref.entity(), ref.id());
        if (row != null && depth < 3) {
            return toObject(row, Meta.type(ref.entity()), depth);
        }
        DynamicObject o = new DynamicObject(new EntityType(ref.entity()));
        o.set("id", ref.id());
        return o;
    }

    @SuppressWarnings("unchecked")
    static DynamicObject toObject(Map<String, Object> row, DynamicObjectType type, int depth) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List && ((List<?>) v).stream().allMatch(r -> r instanceof Map)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object r : (List<Object>) v) {
                    rows.add(toObject((Map<String, Object>) r, rows.getDynamicObjectType(), depth));
                }
                continue;
            }
            if (v instanceof Ref) {
                v = reference((Ref) v, depth + 1);
            } else if (v instanceof Date) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof List) {
                v = new ArrayList<>((List<?>) v);
            }
            o.set(e.getKey(), v);
        }
        o.getDataEntityState().setFromDatabase(true);
        return o;
    }
}
