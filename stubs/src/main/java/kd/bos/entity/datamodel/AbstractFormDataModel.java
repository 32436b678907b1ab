// Stand-in of the platform for running this project.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    private final String entity;
    private final Map<String, JSONObject> fields;
    private final Map<String, Integer> current = new HashMap<>();
    private final Set<String> changes = new LinkedHashSet<>();
    private DynamicObject data;
    private int init;
    private Consumer<PropertyChangedArgs> listener = e -> { };

    protected AbstractFormDataModel(String entity, Map<String, JSONObject> fields) {
        this.entity = entity;
        this.fields = fields;
        createNewData();
    }

    public void setListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    public void createNewData() {
        data = new DynamicObject(getDataEntityType());
        data.set("id", 0L);
        for (Map.Entry<String, JSONObject> f : fields.entrySet()) {
            JSONObject d = f.getValue();
            if (d.getString("entry") == null && !"entry".equals(d.getString("kind"))) {
                data.set(f.getKey(), defaultValue(f.getKey()));
            }
        }
    }

    public void loadData(DynamicObject row) {
        data = row;
        current.clear();
        changes.clear();
    }

    /** A field's default: the description's ("today", "curorg" for the current org), else its type's. */
    private Object defaultValue(String key) {
        JSONObject d = fields.get(key);
        Object def = d == null ? null : "curorg".equals(d.get("default")) ? (Object) RequestContext.get().getOrgId() : d.get("default");
        return d == null ? null : convert(key, def != null ? def : defaultOf(d.getString("type")));
    }

    private static Object defaultOf(String type) {
        return "decimal".equals(type) ? BigDecimal.ZERO : "boolean".equals(type) ? Boolean.FALSE
                : "integer".equals(type) || "long".equals(type) ? 0 : null;
    }

    public Object convert(String key, Object v) {
        return convert(fields.get(key), v);
    }

    /** A value as a field of this description holds it: a basedata id gives the referenced row. */
    public static Object convert(JSONObject d, Object v) {
        if (d == null || v == null) {
            return v;
        }
        String kind = d.getString("kind");
        String s = v instanceof String ? ((String) v).trim() : null;
        if ("basedata".equals(kind)) {
            if (v instanceof DynamicObject || "".equals(s)) {
                return "".equals(s) ? null : v;
            }
            try {
                return BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(v)), d.getString("entity"));
            } catch (RuntimeException e) {
                return null;
            }
        }
        if ("combo".equals(kind) || "text".equals(d.getString("type"))) {
            return String.valueOf(v);
        }
        String type = String.valueOf(d.getString("type"));
        if ("".equals(s) && !"text".equals(type)) {
            return null;
        }
        switch (type) {
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(String.valueOf(v));
            case "integer":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
            case "boolean":
                return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0
                        : "true".equalsIgnoreCase(s) || "1".equals(s);
            case "date":
                return v instanceof Date ? v : "today".equals(s) ? today() : parseDate(String.valueOf(v));
            default:
                return v;
        }
    }

    private static Date today() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date parseDate(String s) {
        for (String p : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"}) {
            try {
                return new SimpleDateFormat(p).parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** The entry a field belongs to, or null for a header field. */
    public String entryOf(String key, int row) {
        JSONObject d = fields.get(key);
        if (d != null) {
            return d.getString("entry");
        }
        if (row < 0 || data.getDataEntityType().getProperty(key) != null) {
            return null;
        }
        for (JSONObject f : fields.values()) {
            if ("entry".equals(f.getString("kind"))) {
                return f.getString("key");
            }
        }
        return "entryentity";
    }

    private DynamicObject target(String entry, int row) {
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key, row);
        if (entry != null && entry.equals(key)) {
            return getEntryEntity(key);
        }
        DynamicObject t = target(entry, row);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key, row);
        DynamicObject t = target(entry, row);
        if (t == null) {
            return;
        }
        Object nv = convert(key, value);
        Object old = t.get(key);
        if (same(old, nv)) {
            return;
        }
        t.set(key, nv);
        if (init > 0) {
            return;
        }
        changes.add(key);
        int r = entry == null ? -1 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        listener.accept(new PropertyChangedArgs(property(t, key), new ChangeData[] {new ChangeData(t, old, nv, r)}));
    }

    private static IDataEntityProperty property(DynamicObject t, String key) {
        IDataEntityProperty p = t.getDataEntityType().getProperty(key);
        return p != null ? p : new FieldProp(key, Object.class);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        int r = current.getOrDefault(entryKey, 0);
        return r < size ? r : size - 1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        current.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = new int[values.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryEntity(entryKey).get(rows[i]);
            for (int j = 0; j < values.getFields().size(); j++) {
                String f = values.getFields().get(j);
                row.set(f, convert(f, values.getRow(i)[j]));
            }
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject r = rows.addNew();
        rows.remove(rows.size() - 1);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, r);
        for (Map.Entry<String, JSONObject> f : fields.entrySet()) {
            if (entryKey.equals(f.getValue().getString("entry"))) {
                r.set(f.getKey(), defaultValue(f.getKey()));
            }
        }
        renumber(rows);
        current.put(entryKey, at);
        return at;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            renumber(rows);
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        current.remove(entryKey);
    }

    @Override
    public boolean getDataChanged() {
        return !changes.isEmpty();
    }

    /**
     * Passing true does nothing here and only false clears the recorded changes, whereas the
     * platform's model then marks the data as changed.
     */
    @Override
    public void setDataChanged(boolean changed) {
        if (!changed) {
            changes.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        return String.join(",", changes);
    }
}
