// Stand-in of the platform for running this project.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class PointLineChart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<LineSeries> series = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        xAxes.add(a);
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        yAxes.add(a);
        return a;
    }

    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }

    public void setMargin(Position position, String value) {
        props.put("margin." + position, value);
    }

    public void setLegendPropValue(String name, Object value) {
        props.put("legend." + name, value);
    }

    public void setShowTooltip(boolean show) {
        props.put("tooltip", show);
    }

    public void refresh() {
        props.put("refreshed", true);
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public List<LineSeries> getSeries() {
        return series;
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
