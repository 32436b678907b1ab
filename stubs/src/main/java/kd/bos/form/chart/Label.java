// Stand-in of the platform for running this project.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Label {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setShow(boolean show) {
        props.put("show", show);
    }

    public void setColor(String color) {
        props.put("color", color);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
