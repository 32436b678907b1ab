// Stand-in of the platform for running this project.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.FormDescriptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The import of parsed rows into bills through the bill's import plug-ins ("importplugins" in its description). */
public final class Importer {
    private Importer() {
    }

    /** Imports the rows; returns the logs ("row n: message") and adds the saved bills' ids to saved. */
    public static List<String> run(String billFormId, List<Map<String, Object>> rows, Map<String, Object> option, List<Object> saved) {
        JSONObject d = FormDescriptions.form(billFormId);
        String entity = d != null && d.getString("entity") != null ? d.getString("entity") : billFormId;
        List<IImportPlugin> plugins = new ArrayList<>();
        JSONArray names = d == null ? null : d.getJSONArray("importplugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            plugins.add((IImportPlugin) Operations.create(names.getString(i)));
        }
        Map<String, JSONObject> fields = FormDescriptions.entityFields(entity);
        List<String> logs = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> data = new LinkedHashMap<>();
            rows.get(i).forEach((k, v) -> data.put(k, v instanceof List ? JSONArray.parseArray(JSONArray.toJSONString(v)) : v));
            List<ImportLogger.ImportLog> log = new ArrayList<>();
            boolean ok = true;
            for (IImportPlugin p : plugins) {
                p.getImportMainEntityType(billFormId);
            }
            for (IImportPlugin p : plugins) {
                ok = ok && p.beforeImportData(data, option, log);
            }
            if (ok) {
                for (IImportPlugin p : plugins) {
                    p.importData(data, option, log);
                }
                DynamicObject bill = build(entity, data, fields, log);
                if (bill != null) {
                    // The bill is saved straight through SaveServiceHelper, so no save operation
                    // plug-ins or validators run for it. An import on the platform runs the bill's
                    // save operation instead.
                    SaveServiceHelper.save(new DynamicObject[] {bill});
                    saved.add(bill.getPkValue());
                }
            }
            for (ImportLogger.ImportLog l : log) {
                logs.add("row " + (i + 1) + ": " + l.getMessage());
            }
        }
        return logs;
    }

    private static DynamicObject build(String entity, Map<String, Object> data, Map<String, JSONObject> fields, List<ImportLogger.ImportLog> log) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        boolean ok = true;
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getValue() instanceof List) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(e.getKey());
                for (Object o : (List<?>) e.getValue()) {
                    DynamicObject row = entry.addNew();
                    for (Map.Entry<?, ?> f : ((Map<?, ?>) o).entrySet()) {
                        Object v = value(fields.get(String.valueOf(f.getKey())), f.getValue(), log);
                        ok &= v != FAILED;
                        row.set(String.valueOf(f.getKey()), v == FAILED ? null : v);
                    }
                }
            } else {
                Object v = value(fields.get(e.getKey()), e.getValue(), log);
                ok &= v != FAILED;
                bill.set(e.getKey(), v == FAILED ? null : v);
            }
        }
        return ok ? bill : null;
    }

    private static final Object FAILED = new Object();

    private static Object value(JSONObject d, Object v, List<ImportLogger.ImportLog> log) {
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Map && ((Map<?, ?>) v).containsKey("importprop")) {
            String prop = String.valueOf(((Map<?, ?>) v).get("importprop"));
            Object key = ((Map<?, ?>) v).get(prop);
            String ref = d == null ? null : d.getString("entity");
            DynamicObject row = ref == null ? null : QueryServiceHelper.queryOne(ref, "id", new QFilter[] {new QFilter(prop, "=", key)});
            if (row == null) {
                log.add(new ImportLogger.ImportLog((ref == null ? "?" : ref) + " " + prop + " \u201c" + key + "\u201d not found"));
                return FAILED;
            }
            return BusinessDataServiceHelper.loadSingle(row.get("id"), ref);
        }
        return AbstractFormDataModel.convert(d, v);
    }
}
