// Stand-in of the platform for running this project.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.host.form.View;

public class EntryGrid extends Container {
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowListeners.contains(listener)) {
            rowListeners.add(listener);
        }
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focus) {
        selectRows = rows.clone();
        view.getModel().setEntryCurrentRowIndex(key, focus);
        if (focus >= 0) {
            RowClickEvent e = new RowClickEvent(this, focus);
            for (RowClickEventListener l : new ArrayList<>(rowListeners)) {
                l.entryRowClick(e);
            }
        }
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key));
    }

    /** The shown cells: each field's value after packageData. */
    public List<Map<String, Object>> cells() {
        List<Map<String, Object>> cells = new ArrayList<>();
        DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        JSONArray fields = desc.getJSONArray("fields");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> cell = new LinkedHashMap<>();
            for (int j = 0; fields != null && j < fields.size(); j++) {
                String f = fields.getJSONObject(j).getString("key");
                PackageDataEvent e = new PackageDataEvent(((View) view).control(f, true), rows.get(i), i, rows.get(i).get(f));
                packageListeners.forEach(l -> l.accept(e));
                cell.put(f, e.getFormatValue());
            }
            cells.add(cell);
        }
        return cells;
    }

    public static class EntryData {
        private final DynamicObjectCollection rows;

        public EntryData(DynamicObjectCollection rows) {
            this.rows = rows;
        }

        public DynamicObject[] getDataEntitys() {
            return rows.toArray(new DynamicObject[0]);
        }
    }
}
