/*
 * Draws two line charts over the same month axis: the first plots decimal amounts and the second
 * plots integer values. drawChart calls loadPointLineChart once per chart with type "1" or "2",
 * and only that type decides which list becomes the series. Each call builds a bottom month axis,
 * a value axis fixed to 0–4 with hidden labels, and one series through createLineSeries. It then
 * sets margins and legend position, turns tooltips off and refreshes the chart. The helpers only
 * configure the chart they are given and keep no per-call state.
 */
package kd.taxc.til.formplugin.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;

public class PointIncomeChartHelper {
	/**
	 * Five labels, "0" to "4", attached as the value axis categories to match the fixed 0–4 range
	 * set in createValueAxis.
	 */
	private static final List<String> TYPES = Arrays.asList("0","1","2","3","4");

	public Map<String, List> drawChart(PointLineChart pointLineChart, PointLineChart pbPointChart, List<String> monthList, List<BigDecimal> totalHJDkseList, List<Integer> fpTotalList) {
        // 趋势图
		loadPointLineChart(pointLineChart, monthList, totalHJDkseList, fpTotalList, "1");
		// The second chart still sees the original lists, because each call copies them with
		// toArray before any zeros are replaced with null.
		loadPointLineChart(pbPointChart, monthList, totalHJDkseList, fpTotalList, "2");
		return null;
	}

	private void loadPointLineChart(PointLineChart pointLineChart, List<String> monthList, List<BigDecimal> totalHJDkseList, List<Integer> fpTotalList, String type) {
        boolean isX = true;
        Axis categoryAxis = this.createCategoryAxis(pointLineChart, "", isX);
        Map<String, Object> nametextstyle = Maps.newHashMap();
        nametextstyle.put("color", "#000000");
        nametextstyle.put("fontSize",16);
        categoryAxis.setPropValue("nameTextStyle", nametextstyle);
        categoryAxis.setPropValue("nameLocation", "end");
        categoryAxis.setPropValue("position", "bottom");

        Map<String, Object> axislabel = Maps.newHashMap();
        Map<String, Object> textstyle =  Maps.newHashMap();
        textstyle.put("color", "#000000");
        textstyle.put("fontSize",  "16");
        axislabel.put("textStyle", textstyle);
        categoryAxis.setPropValue("axisLabel", axislabel);
        categoryAxis.setCategorys(monthList);
        // The returned axis gets no further styling here; its range, hidden labels and split lines
        // are all set inside createValueAxis.
        this.createValueAxis(pointLineChart, ResManager.loadKDString("万元", "PointIncomeChartHelper_0", "taxc-til", new Object[0]), TYPES, !isX);
        // Any type other than "1", compared ignoring case, selects fpTotalList. For example, "1"
        // plots the amounts and "2" plots the integers.
        createLineSeries(pointLineChart, ResManager.loadKDString("税期", "PointIncomeChartHelper_1", "taxc-til", new Object[0]),
        		"1".equalsIgnoreCase(type) ? totalHJDkseList.toArray(new Number[0]) : fpTotalList.toArray(new Integer[0]), "#666666");
        pointLineChart.setMargin(Position.right, "80px");
        pointLineChart.setMargin(Position.top, "80px");
        pointLineChart.setMargin(Position.left, "80px");
        pointLineChart.setLegendPropValue("top", "8%");
        // Tooltips are turned off for both charts this class draws.
        pointLineChart.setShowTooltip(false);
        pointLineChart.refresh();
	}
	
    private Axis createCategoryAxis(PointLineChart pointLineChart, String name, boolean isx) {
        Axis axis = null;
        if(isx) {
            axis = pointLineChart.createXAxis(name, AxisType.category);
        }else {
            axis = pointLineChart.createYAxis(name, AxisType.category);
        }
        Map<String, Object> axisTick = Maps.newHashMap();
        axisTick.put("interval", 0);
        axisTick.put("show",Boolean.FALSE);
        axisTick.put("grid", Position.left);
        axis.setPropValue("axisTick", axisTick);
        return axis;
    }
    
    private Axis createValueAxis(PointLineChart pointLineChart, String name, List<String> demensions, boolean isx) {
        Axis axis = null;
        if(isx) {
            axis = pointLineChart.createXAxis(name, AxisType.value);
        } else {
            axis = pointLineChart.createYAxis(name, AxisType.value);
        }
        // The range is fixed at 0 to 4 and the series data are not scaled to fit it, so a value of
        // 12 is still sent to the chart as 12.
        axis.setMax(4);
        axis.setMin(0);
        axis.setCategorys(demensions);
        Map<String, Object> axisTick = Maps.newHashMap();
        axisTick.put("show",Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = Maps.newHashMap();
        Map<String, Object> lineStyle = Maps.newHashMap();
        Map<String, Object> axisLabel = Maps.newHashMap();
        // Value-axis labels are hidden here, while the X axis keeps its month labels.
        axisLabel.put("show",Boolean.FALSE);
        axis.setPropValue("axisLabel", axisLabel);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        return axis;
    }
    
    private void createLineSeries(PointLineChart pointLineChart, String name, Number[] values, String color) {
        LineSeries series = pointLineChart.createSeries(name);
        Label label = new Label();
        label.setShow(false);
        label.setColor("#666666");
        series.setLabel(label);
        series.setItemColor(color);
        // fpTotalList arrives as an Integer[] passed as Number[]. Only null is written back, which
        // any array type accepts, so no ArrayStoreException can occur. As with amounts, zeros
        // become null, and a null element would throw.
        for (int i=0; i<values.length; i++) {
        	Number n = values[i];
        	if (n.doubleValue()== 0) {
        		values[i] = null;
        	}
        }
        // setData receives the same array whose zeros were just cleared, so integers [3, 0, 2]
        // reach the chart as [3, null, 2].
        series.setData(values);
    }
    
}
