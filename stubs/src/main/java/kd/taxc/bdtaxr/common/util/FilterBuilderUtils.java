// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FormDescriptions;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Turns the filter text of the query-condition page into a QFilter on the entity. The text is
 * {"filterRow": [{"fieldName": "invoice_no", "compareType": "=", "value": "001", "logic": "and"}, ...]}:
 * compareType is a QFilter operator (=, !=, >, >=, <, <=, like, in, not in, is null, is not null; "=" when absent),
 * value is text (comma-separated or a JSON array for in/not in), logic ("and" or "or", default "and") joins the
 * row to those before it, left to right. Values take the field's type from the entity's form descriptions.
 */
public final class FilterBuilderUtils {
    private FilterBuilderUtils() {
    }

    /** The filter, or null when the text has no rows. */
    public static QFilter filterTextToQfilter(String entity, String filterText) {
        if (filterText == null || filterText.trim().isEmpty()) {
            return null;
        }
        JSONArray rows = JSON.parseObject(filterText).getJSONArray("filterRow");
        Map<String, JSONObject> fields = FormDescriptions.entityFields(entity);
        QFilter result = null;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String field = row.getString("fieldName");
            String op = row.getString("compareType") == null ? "=" : row.getString("compareType").trim().toLowerCase();
            JSONObject desc = fields.get(field);
            String type = desc == null ? null : "basedata".equals(desc.getString("kind")) ? "ref" : desc.getString("type");
            Object value;
            if (op.endsWith("null")) {
                value = null;
            } else if (op.endsWith("in")) {
                Object raw = row.get("value");
                List<Object> values = new ArrayList<>();
                for (Object v : raw instanceof List ? (List<?>) raw : Arrays.asList(String.valueOf(raw).split(","))) {
                    values.add(convert(v, type));
                }
                value = values;
            } else {
                value = convert(row.get("value"), type);
            }
            QFilter f = new QFilter(field, op, value);
            result = result == null ? f : "or".equalsIgnoreCase(row.getString("logic")) ? result.or(f) : result.and(f);
        }
        return result;
    }

    private static Object convert(Object v, String type) {
        if (v == null || !(v instanceof String) || type == null) {
            return v;
        }
        String s = ((String) v).trim();
        switch (type) {
            case "date":
                return DateUtils.stringToDateInAnyFormat(s);
            case "decimal":
                return new BigDecimal(s);
            case "integer":
            case "long":
                return Long.valueOf(s);
            case "ref":
                return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
            case "boolean":
                return Boolean.valueOf(s) || "1".equals(s);
            default:
                return s;
        }
    }
}
