// Stand-in of the platform for running this project: reads the form descriptions shipped under forms/ on the class path.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A form description is {@code forms/<id>.json}: {id, kind (form, bill, list, report or entity), entity, plugins,
 * controls, fields}. A control is {key, kind, ...}: data kinds are field (with type), combo, basedata (with entity)
 * and entry (with fields); the others are button, toolbar, billlist, tree, tab, filter, label, reportlist, chart, panel.
 * {@code forms/index.txt} lists the ids of all descriptions, one a line.
 */
public final class FormDescriptions {

    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();

    private FormDescriptions() {
    }

    /** The description of a form, or null when the project ships none. */
    public static JSONObject form(String formId) {
        JSONObject form = CACHE.computeIfAbsent(formId, FormDescriptions::read);
        return form == NONE ? null : form;
    }

    /** The controls of a form by key, entry fields included under their own keys; empty when it has no description. */
    public static Map<String, JSONObject> controls(String formId) {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        JSONObject form = form(formId);
        if (form != null) {
            collect(form.getJSONArray("controls"), result);
            collect(form.getJSONArray("fields"), result);
        }
        return result;
    }

    /** The data fields of an entity (by key), merged from every description whose entity it is, and its own. */
    public static Map<String, JSONObject> entityFields(String entity) {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        for (String id : index(entity)) {
            for (Map.Entry<String, JSONObject> e : controls(id).entrySet()) {
                if (isData(e.getValue())) {
                    result.putIfAbsent(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }

    public static boolean isData(JSONObject control) {
        String kind = control.getString("kind");
        return "field".equals(kind) || "combo".equals(kind) || "basedata".equals(kind) || "entry".equals(kind);
    }

    private static java.util.List<String> index(String entity) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        ids.add(entity);
        for (String id : text("forms/index.txt", "").split("\\s+")) {
            JSONObject form = id.isEmpty() || entity.equals(id) ? null : form(id);
            if (form != null && entity.equals(form.getString("entity"))) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static void collect(JSONArray controls, Map<String, JSONObject> result) {
        if (controls == null) {
            return;
        }
        for (int i = 0; i < controls.size(); i++) {
            JSONObject control = controls.getJSONObject(i);
            result.put(control.getString("key"), control);
            if ("entry".equals(control.getString("kind"))) {
                JSONArray fields = control.getJSONArray("fields");
                if (fields != null) {
                    for (int j = 0; j < fields.size(); j++) {
                        fields.getJSONObject(j).put("entry", control.getString("key"));
                    }
                }
                collect(fields, result);
            }
        }
    }

    private static JSONObject read(String formId) {
        String text = text("forms/" + formId + ".json", null);
        return text == null ? NONE : JSON.parseObject(text);
    }

    private static String text(String resource, String fallback) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            return in == null ? fallback : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }
}
