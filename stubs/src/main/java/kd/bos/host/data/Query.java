// Stand-in of the platform for running this project.
package kd.bos.host.data;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/** Filters and flat query rows over the store. */
public final class Query {
    private Query() {
    }

    /** A row being read: the header row and, when the query runs per entry row, that entry row. */
    private record Ctx(MainEntityType meta, Map<String, Object> row, String entry, Map<String, Object> entryRow) {
    }

    private record Col(String path, String key) {
    }

    /** Header rows of the entity that match all filters (an entry path matches through any entry row). */
    public static List<Map<String, Object>> match(String entity, QFilter[] filters) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : Store.rows(entity)) {
            if (test(filters, new Ctx(Meta.type(entity), row, null, null))) {
                out.add(row);
            }
        }
        return out;
    }

    /** Flat rows: references as ids, a.b through references and entries, aliases, one row per matching entry row. */
    public static DynamicObjectCollection select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<Col> cols = columns(entity, fields);
        MainEntityType meta = Meta.type(entity);
        DynamicObjectType type = new DynamicObjectType(entity);
        String entry = null;
        List<Object> empty = new ArrayList<>();
        for (Col c : cols) {
            String head = c.path().split("\\.")[0];
            IDataEntityProperty p = meta.getProperty(head);
            if (entry == null && p instanceof EntryProp && c.path().contains(".")) {
                entry = p.getName();
            }
            boolean own = !c.path().contains(".") && p instanceof FieldProp && !(p instanceof BasedataProp);
            type.addProperty(new FieldProp(c.key(), own ? p.getPropertyType() : Object.class));
            IDataEntityProperty field = Meta.field(meta, c.path());
            empty.add(!(field instanceof FieldProp) ? null : Meta.text(field) ? "" : own ? ((FieldProp) field).getDefValue() : null);
        }
        List<Ctx> ctxs = new ArrayList<>();
        for (Map<String, Object> row : Store.rows(entity)) {
            Object rows = entry == null ? null : row.get(entry);
            if (rows instanceof List && !((List<?>) rows).isEmpty()) {
                for (Object r : (List<?>) rows) {
                    @SuppressWarnings("unchecked")
                    Ctx ctx = new Ctx(meta, row, entry, (Map<String, Object>) r);
                    if (test(filters, ctx)) {
                        ctxs.add(ctx);
                    }
                }
            } else if (test(filters, new Ctx(meta, row, entry, null))) {
                ctxs.add(new Ctx(meta, row, entry, null));
            }
        }
        sort(ctxs, cols, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Ctx ctx : ctxs) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < cols.size(); i++) {
                Object v = out(first(ctx, cols.get(i).path()));
                o.set(cols.get(i).key(), v == null ? empty.get(i) : v);
            }
            result.add(o);
        }
        return result;
    }

    private static Object out(Object v) {
        v = Values.plain(v);
        return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
    }

    private static List<Col> columns(String entity, String fields) {
        List<Col> cols = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (String f : fields == null ? new String[0] : fields.split(",")) {
            f = f.trim();
            if (f.isEmpty()) {
                continue;
            }
            if ("*".equals(f)) {
                for (IDataEntityProperty p : Meta.type(entity).getProperties()) {
                    if (!(p instanceof EntryProp) && keys.add(p.getName())) {
                        cols.add(new Col(p.getName(), p.getName()));
                    }
                }
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            String key = parts.length > 1 ? parts[1].trim() : path;
            if (keys.add(key)) {
                cols.add(new Col(path, key));
            }
        }
        return cols;
    }

    private static void sort(List<Ctx> ctxs, List<Col> cols, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<Ctx> cmp = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            String path = w[0];
            for (Col c : cols) {
                if (c.key().equalsIgnoreCase(path)) {
                    path = c.path();
                }
            }
            String p = path;
            Comparator<Ctx> one = (a, b) -> Values.compare(first(a, p), first(b, p));
            cmp = cmp.thenComparing(w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? one.reversed() : one);
        }
        ctxs.sort(cmp);
    }

    private static boolean test(QFilter[] filters, Ctx ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> values(ctx, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Object first(Ctx ctx, String path) {
        List<Object> v = values(ctx, path);
        return v.isEmpty() ? null : v.get(0);
    }

    /**
     * The values at a path: several when it goes through the rows of an entry that is not the current one. An empty
     * reference holds 0.
     */
    private static List<Object> values(Ctx ctx, String path) {
        List<Object> out = new ArrayList<>();
        walk(ctx.row(), path.trim().split("\\."), 0, ctx, out);
        if (Meta.field(ctx.meta(), path) instanceof BasedataProp) {
            out.replaceAll(v -> v == null ? 0L : v);
        }
        return out;
    }

    private static void walk(Map<String, Object> m, String[] seg, int i, Ctx ctx, List<Object> out) {
        if (m == null) {
            out.add(null);
            return;
        }
        Object v = find(m, seg[i]);
        boolean last = i == seg.length - 1;
        if (v instanceof List) {
            if (m == ctx.row() && seg[i].equalsIgnoreCase(ctx.entry())) {
                if (!last) {
                    walk(ctx.entryRow(), seg, i + 1, ctx, out);
                }
                return;
            }
            for (Object r : (List<?>) v) {
                if (!last && r instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> child = (Map<String, Object>) r;
                    walk(child, seg, i + 1, ctx, out);
                }
            }
            return;
        }
        if (last) {
            out.add(v);
        } else if (v instanceof Store.Ref r) {
            if (i + 2 == seg.length && "id".equalsIgnoreCase(seg[i + 1])) {
                out.add(r.id());
            } else {
                walk(Store.row(r.entity(), r.id()), seg, i + 1, ctx, out);
            }
        } else {
            out.add(v != null && i + 2 == seg.length && "id".equalsIgnoreCase(seg[i + 1]) ? v : null);
        }
    }

    private static Object find(Map<String, Object> m, String key) {
        if (m.containsKey(key)) {
            return m.get(key);
        }
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }
}
