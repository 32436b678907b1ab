// Stand-in of the platform for running this project.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class LineSeries {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public LineSeries(String name) {
        props.put("name", name);
    }

    public void setLabel(Label label) {
        props.put("label", label.getProps());
    }

    public void setItemColor(String color) {
        props.put("color", color);
    }

    public void setData(Number[] data) {
        props.put("data", data);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
