// Stand-in of the platform for running this project.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class FilterModel {
    public FilterParameter getFastFilterParameter(List<Map<String, List<Object>>> values) {
        return build(values);
    }

    public FilterParameter getCommonFilterParameter(List<Map<String, List<Object>>> values) {
        return build(values);
    }

    public FilterParameter getSchemeFilterParameter(List<Map<String, List<Object>>> values) {
        return build(values);
    }

    private static FilterParameter build(List<Map<String, List<Object>>> values) {
        FilterParameter p = new FilterParameter();
        if (values == null) {
            return p;
        }
        for (Map<String, List<Object>> m : values) {
            List<Object> names = m.get("FieldName");
            List<Object> vs = m.get("Value");
            if (names == null || names.isEmpty() || vs == null || vs.isEmpty()) {
                continue;
            }
            String field = String.valueOf(names.get(0));
            List<Object> conv = new ArrayList<>();
            for (Object v : vs) {
                boolean id = field.equals("id") || field.endsWith(".id");
                conv.add(id && v instanceof String && ((String) v).matches("-?\\d{1,18}") ? (Object) Long.valueOf((String) v) : v);
            }
            p.getQFilters().add(conv.size() == 1 ? new QFilter(field, "=", conv.get(0)) : new QFilter(field, "in", conv));
        }
        return p;
    }
}
