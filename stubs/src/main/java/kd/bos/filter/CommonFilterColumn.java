// Stand-in of the platform for running this project.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class CommonFilterColumn extends FilterColumn {
    private List<Object> selectedCommomFilterFieldValues = new ArrayList<>();
    private boolean multi = true;

    public CommonFilterColumn(String fieldName, String filterField, String entityId) {
        super(fieldName, filterField, entityId);
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public List<Object> getSelectedValues() {
        return selectedCommomFilterFieldValues;
    }

    public void setSelectedValues(List<Object> values) {
        selectedCommomFilterFieldValues = new ArrayList<>(values);
    }
}
