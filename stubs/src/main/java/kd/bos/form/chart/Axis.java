// Stand-in of the platform for running this project.
package kd.bos.form.chart;

import java.util.List;

public class Axis extends Props {
    public Axis(String name, AxisType type) {
        props.put("name", name);
        props.put("type", type);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    public void setCategorys(List<String> categorys) {
        props.put("data", categorys);
    }

    public void setMax(Object max) {
        props.put("max", max);
    }

    public void setMin(Object min) {
        props.put("min", min);
    }
}
