// Stand-in of the platform for running this project.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.form.View;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<Consumer<SetFilterEvent>> setFilterListeners = new ArrayList<>();
    private final List<Consumer<ListRowSelectAllEvent>> selectAllListeners = new ArrayList<>();
    private final List<Consumer<EventObject>> clearListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageListeners = new ArrayList<>();
    private FilterParameter filterParameter = new FilterParameter();
    private FilterParameter clientQueryFilterParameter = new FilterParameter();
    private FilterParameter queryFilterParameter = new FilterParameter();
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow current;
    private ListDataProvider provider;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, Object>> cells = new ArrayList<>();

    public String getEntityId() {
        return desc.getString("entity");
    }

    public void addListRowClickListener(ListRowClickListener l) {
        if (!rowClickListeners.contains(l)) {
            rowClickListeners.add(l);
        }
    }

    public void addSetFilterListener(Consumer<SetFilterEvent> l) {
        setFilterListeners.add(l);
    }

    public void addListRowSelectAllListeners(Consumer<ListRowSelectAllEvent> l) {
        selectAllListeners.add(l);
    }

    public void addClearSelectionListener(Consumer<EventObject> l) {
        clearListeners.add(l);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> l) {
        packageListeners.add(l);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    public void clearSelection() {
        selected = new ListSelectedRowCollection();
    }

    public void refreshData() {
        refresh();
    }

    /** Loads the rows: filters, setFilter, the data provider, then packageData per shown cell. */
    public void refresh() {
        View v = (View) view;
        List<QFilter> filters = new ArrayList<>(v.baseFilters(this));
        filters.addAll(filterParameter.all());
        SetFilterEvent e = new SetFilterEvent(this, filters, filterParameter.getOrderBy() != null ? filterParameter.getOrderBy() : desc.getString("order"));
        setFilterListeners.forEach(l -> l.accept(e));
        v.fireSetFilter(this, e);
        if (provider == null) {
            provider = v.createProvider(this);
        }
        List<QFilter> used = new ArrayList<>();
        e.getQFilters().stream().filter(f -> f != null).forEach(used::add);
        provider.setQuery(getEntityId(), String.join(",", fields()), used, e.getOrderBy());
        // Reads every row in one getData call, unlike the platform's list, which asks its data
        // provider for one page at a time.
        rows = getEntityId() == null ? new DynamicObjectCollection() : provider.getData(0, Integer.MAX_VALUE);
        cells.clear();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> cell = new LinkedHashMap<>();
            for (String[] c : columns()) {
                PackageDataEvent p = new PackageDataEvent(new ColumnDesc(c[0], c[1]), rows.get(i), i, rows.get(i).get(c[1]));
                packageListeners.forEach(l -> l.accept(p));
                cell.put(c[0], p.getFormatValue());
            }
            cells.add(cell);
        }
    }

    /** Columns as {key, field}: the description's, else the entity's header fields. */
    public List<String[]> columns() {
        List<String[]> cols = new ArrayList<>();
        JSONArray d = desc.getJSONArray("columns");
        if (d != null) {
            for (Object o : d) {
                if (o instanceof JSONObject) {
                    JSONObject c = (JSONObject) o;
                    cols.add(new String[] {c.getString("key"), c.getString("field") != null ? c.getString("field") : c.getString("key")});
                } else {
                    cols.add(new String[] {String.valueOf(o), String.valueOf(o)});
                }
            }
            return cols;
        }
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(String.valueOf(getEntityId())).getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                cols.add(new String[] {p.getName(), p.getName()});
            }
        }
        return cols;
    }

    private Set<String> fields() {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        columns().forEach(c -> fields.add(c[1]));
        return fields;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<Map<String, Object>> getCells() {
        return cells;
    }

    /** The shown row of a primary key (first one), or -1. */
    public int rowOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                return i;
            }
        }
        return -1;
    }

    private ListSelectedRow selectedRow(int i) {
        DynamicObject r = rows.get(i);
        ListSelectedRow s = new ListSelectedRow(r.getPkValue());
        s.setRowKey(i);
        if (r.containsProperty("billno")) {
            s.setBillNo(r.getString("billno"));
        }
        return s;
    }

    /** A user's selection of the rows with these keys; a row click for the last one. */
    public void select(Object... pks) {
        ListSelectedRowCollection sel = new ListSelectedRowCollection();
        for (Object pk : pks) {
            int i = rowOf(pk);
            if (i < 0) {
                throw new IllegalArgumentException("no row " + pk + " in list " + key);
            }
            sel.add(selectedRow(i));
        }
        selected = sel;
        current = sel.isEmpty() ? current : sel.get(sel.size() - 1);
        ListRowClickEvent e = new ListRowClickEvent(this, current);
        new ArrayList<>(rowClickListeners).forEach(l -> l.listRowClick(e));
    }

    public void selectAll() {
        ListSelectedRowCollection sel = new ListSelectedRowCollection();
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            if (seen.add(String.valueOf(rows.get(i).getPkValue()))) {
                sel.add(selectedRow(i));
            }
        }
        selected = sel;
        ListRowSelectAllEvent e = new ListRowSelectAllEvent(this, true);
        new ArrayList<>(selectAllListeners).forEach(l -> l.accept(e));
    }

    public void userClearSelection() {
        clearSelection();
        EventObject e = new EventObject(this);
        new ArrayList<>(clearListeners).forEach(l -> l.accept(e));
    }

    public ListSelectedRow focus(Object pk) {
        int i = rowOf(pk);
        if (i < 0) {
            throw new IllegalArgumentException("no row " + pk + " in list " + key);
        }
        current = selectedRow(i);
        return current;
    }
}
