// Stand-in of the platform for running this project.
package kd.bos.host.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;

/** A data entity as JSON that keeps its value types: references, dates, longs and decimals are tagged. */
public final class Serial {
    private Serial() {
    }

    public static String write(DynamicObject o) {
        return JSON.toJSONString(encode(o));
    }

    public static DynamicObject read(String json, DynamicObjectType type) {
        return json == null ? null : decode(JSON.parseObject(json), type);
    }

    private static JSONObject encode(DynamicObject o) {
        JSONObject j = new JSONObject(true);
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            j.put(e.getKey(), value(e.getValue()));
        }
        return j;
    }

    private static Object value(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                rows.add(encode(r));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return new JSONObject(true).fluentPut("_ref", d.getDataEntityType().getName()).fluentPut("id", value(d.getPkValue()));
        }
        if (v instanceof Date) {
            return new JSONObject().fluentPut("_date", ((Date) v).getTime());
        }
        if (v instanceof Long) {
            return new JSONObject().fluentPut("_long", v.toString());
        }
        if (v instanceof BigDecimal) {
            return new JSONObject().fluentPut("_dec", ((BigDecimal) v).toPlainString());
        }
        return v;
    }

    private static DynamicObject decode(JSONObject j, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (String k : j.keySet()) {
            Object v = j.get(k);
            if (v instanceof JSONArray && ((JSONArray) v).stream().allMatch(r -> r instanceof JSONObject)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(k);
                for (Object r : (JSONArray) v) {
                    rows.add(decode((JSONObject) r, rows.getDynamicObjectType()));
                }
            } else {
                o.set(k, unvalue(v));
            }
        }
        return o;
    }

    private static Object unvalue(Object v) {
        if (!(v instanceof JSONObject)) {
            return v;
        }
        JSONObject j = (JSONObject) v;
        if (j.containsKey("_ref")) {
            DynamicObject ref = new DynamicObject(new EntityType(j.getString("_ref")));
            ref.set("id", unvalue(j.get("id")));
            return ref;
        }
        if (j.containsKey("_date")) {
            return new Date(j.getLongValue("_date"));
        }
        if (j.containsKey("_long")) {
            return Long.valueOf(j.getString("_long"));
        }
        return j.containsKey("_dec") ? new BigDecimal(j.getString("_dec")) : j;
    }

    /** References held by id (or as an object with only its id) become the rows read from the store. */
    public static void fillReferences(DynamicObject o) {
        if (o == null) {
            return;
        }
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            IDataEntityProperty p = o.getDataEntityType().getProperty(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Serial::fillReferences);
            } else if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : d.getDataEntityType().getName();
                if (d.getPkValue() != null && Store.row(entity, d.getPkValue()) != null) {
                    e.setValue(Store.reference(new Store.Ref(entity, Store.key(d.getPkValue()))));
                }
            } else if (p instanceof BasedataProp && v != null && Store.row(((BasedataProp) p).getBaseEntityId(), v) != null) {
                e.setValue(Store.reference(new Store.Ref(((BasedataProp) p).getBaseEntityId(), Store.key(v))));
            }
        }
    }
}
