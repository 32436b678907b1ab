// Stand-in of the platform for running this project.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private FilterCondition value;

    public void SetValue(FilterCondition value) {
        this.value = value;
    }

    public FilterCondition getValue() {
        return value;
    }
}
