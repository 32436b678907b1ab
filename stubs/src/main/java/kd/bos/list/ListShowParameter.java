// Stand-in of the platform for running this project.
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormDescriptions;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    // The look-up, multi-select and filter-panel flags change nothing in the stand-in's lists: they are not kept.
    public void setLookUp(boolean lookUp) {
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    @Override
    public String getDescriptionId() {
        return getFormId() != null && FormDescriptions.form(getFormId()) != null || billFormId == null ? getFormId() : billFormId;
    }
}
