// Stand-in of the platform for running this project.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> listeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private List<AbstractReportColumn> columns;

    public List<AbstractReportColumn> getColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            JSONArray d = desc.getJSONArray("columns");
            for (int i = 0; d != null && i < d.size(); i++) {
                columns.add(new ReportColumn(d.getString(i)));
            }
        }
        return columns;
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public IReportListModel getReportModel() {
        return new IReportListModel() {
            @Override
            public DynamicObject getRowData(int row) {
                return rows.get(row);
            }
        };
    }

    public void setRows(List<DynamicObject> data) {
        rows.clear();
        rows.addAll(data);
        entryState.setSelectedRows(new int[0]);
    }

    /**
     * Only clears the selection in this stub, unlike the platform, where refresh reloads the
     * report's data.
     */
    public void refresh() {
        entryState.setSelectedRows(new int[0]);
    }

    public void hyperLinkClick(int row, String field) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, field, row, rows.get(row));
        new ArrayList<>(listeners).forEach(l -> l.hyperLinkClick(e));
    }

    public static class EntryState {
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows.clone();
        }
    }
}
