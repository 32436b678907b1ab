// Stand-in of the platform for running this project.
package kd.bos.entity.filter;

import java.util.List;

public class ControlFilter {
    private final List<Object> value;

    public ControlFilter(String fieldName, List<Object> value) {
        this.value = value;
    }

    public List<Object> getValue() {
        return value;
    }
}
