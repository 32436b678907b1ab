// Stand-in of the platform for running this project.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private List<FilterColumn> columns;

    /**
     * This stub ignores the bill form id, which the platform's filter container keeps.
     */
    public void setBillFormId(String billFormId) {
    }

    public void addFilterContainerInitListener(FilterContainerInitListener l) {
        initListeners.add(l);
    }

    public void addSearchClickListener(SearchClickListener l) {
        searchListeners.add(l);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener l) {
        f7Listeners.add(l);
    }

    /** The common filter columns: {field, filter (the field searched, default the field), entity (for F7)}. */
    public List<FilterColumn> getCommonFilterColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            JSONArray d = desc.getJSONArray("columns");
            for (int i = 0; d != null && i < d.size(); i++) {
                Object o = d.get(i);
                JSONObject c = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
                String field = o instanceof JSONObject ? c.getString("field") : String.valueOf(o);
                columns.add(new CommonFilterColumn(field, c.getString("filter"), c.getString("entity")));
            }
        }
        return columns;
    }

    public FilterColumn column(String field) {
        for (FilterColumn c : getCommonFilterColumns()) {
            if (c.getFieldName().equals(field) || c.getFilterField().equals(field)) {
                return c;
            }
        }
        return null;
    }

    public boolean hasSearchListeners() {
        return !searchListeners.isEmpty();
    }

    public void fireInit(FilterContainerInitEvent e) {
        new ArrayList<>(initListeners).forEach(l -> l.filterContainerInit(e));
    }

    public void fireSearch(SearchClickEvent e) {
        new ArrayList<>(searchListeners).forEach(l -> l.search(e));
    }

    public void fireF7(BeforeFilterF7SelectEvent e) {
        new ArrayList<>(f7Listeners).forEach(l -> l.beforeF7Select(e));
    }
}
