// Stand-in of the platform for running this project.
package kd.bos.form.chart;

public class Label extends Props {
    public void setShow(boolean show) {
        props.put("show", show);
    }

    public void setColor(String color) {
        props.put("color", color);
    }
}
