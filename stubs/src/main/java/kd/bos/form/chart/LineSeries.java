// Stand-in of the platform for running this project.
package kd.bos.form.chart;

public class LineSeries extends Props {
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
}
