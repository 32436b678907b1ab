// Stand-in of the platform for running this project.
package kd.bos.filter;

import kd.bos.form.field.ComboItem;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final String filterField;
    private final String entityId;
    private String defaultValue;
    private String type;
    private boolean mustInput;
    private List<ComboItem> comboItems = new ArrayList<>();

    public FilterColumn(String fieldName, String filterField, String entityId) {
        this.fieldName = fieldName;
        this.filterField = filterField == null ? fieldName : filterField;
        this.entityId = entityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The field a search on this column filters. */
    public String getFilterField() {
        return filterField;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
