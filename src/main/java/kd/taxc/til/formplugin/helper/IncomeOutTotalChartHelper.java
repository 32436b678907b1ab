/*
 * Builds a one-series monthly line chart of input-tax-transferred amounts on a PointLineChart the
 * caller supplies. drawChart passes the chart, the month labels and the amounts to
 * loadPointLineChart. That method creates a bottom category axis from the months and a value axis,
 * adds one series through createLineSeries, sets margins and legend position, and finally
 * refreshes the chart. The axis and series helpers only add settings to the chart passed in and
 * the class keeps no state, so one instance can draw any number of charts.
 */
package kd.taxc.til.formplugin.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;

public class IncomeOutTotalChartHelper {

	/**
	 * 绘制进项转出税额趋势图，始终返回 null
	 */
	public Map<String, List> drawChart(PointLineChart pointLineChart, List<String> monthList, List<BigDecimal> totalHJDkseList) {
        // 趋势图
		loadPointLineChart(pointLineChart, monthList, totalHJDkseList, "1");
		return null;
	}

	private void loadPointLineChart(PointLineChart pointLineChart, List<String> monthList, List<BigDecimal> totalHJDkseList, String type) {
		// isX is true, so the category axis goes on X, and !isX below puts the value axis on Y,
		// which makes the months run horizontally.
		boolean isX = true;
        Axis categoryAxis = this.createCategoryAxis(pointLineChart, "", isX);
        Map<String, Object> nametextstyle = Maps.newHashMap();
        nametextstyle.put("color", "#000000");
        nametextstyle.put("fontSize", 16);
        categoryAxis.setPropValue("nameTextStyle", nametextstyle);
        categoryAxis.setPropValue("nameLocation", "end");
        categoryAxis.setPropValue("position", "bottom");
        Map<String, Object> axislabel = Maps.newHashMap();
        Map<String, Object> textstyle =  Maps.newHashMap();
        textstyle.put("color", "#000000");
        textstyle.put("fontSize", 14);
        axislabel.put("textStyle", textstyle);
        categoryAxis.setPropValue("axisLabel", axislabel);

        // The month list is also attached to the value axis as its categories, but the plotted
        // numbers come only from the series created below.
        Axis valueAxis = this.createValueAxis(pointLineChart, "", monthList, !isX);
        Map<String, Object> yAxisnametextstyle = Maps.newHashMap();
        yAxisnametextstyle.put("color", "#000000");
        yAxisnametextstyle.put("fontSize", 16);
        valueAxis.setPropValue("nameTextStyle", yAxisnametextstyle);
        // Series values are matched to these months by position, so the month list and the amount
        // list need the same order and length.
        categoryAxis.setCategorys(monthList);
        // toArray gives a fresh Number[], so the zero-to-null rewrite in createLineSeries does not
        // change the caller's list.
        createLineSeries(pointLineChart, ResManager.loadKDString("进项转出税额", "IncomeOutTotalChartHelper_0", "taxc-til", new Object[0]), totalHJDkseList.toArray(new Number[0]), "#666666");
        pointLineChart.setMargin(Position.right, "80px");
        pointLineChart.setMargin(Position.top, "80px");
        pointLineChart.setMargin(Position.left, "80px");
        pointLineChart.setLegendPropValue("top", "8%");
        // Called after every axis, series and margin setting, so the refresh includes all of them.
        pointLineChart.refresh();
	}
	
	/**
	 * Creates a category-type axis on X or Y as isx selects and hides its tick marks; the caller
	 * adds name and label styling afterwards.
	 */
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
    
    /**
     * Creates a value-type axis with hidden ticks, visible labels and dotted light-grey split
     * lines, and attaches demensions as its categories.
     */
    private Axis createValueAxis(PointLineChart pointLineChart, String name, List<String> demensions, boolean isx) {
        Axis axis = null;
        if(isx) {
            axis = pointLineChart.createXAxis(name, AxisType.value);
        }else {
            axis = pointLineChart.createYAxis(name, AxisType.value);
        }
        axis.setCategorys(demensions);
        Map<String, Object> axisTick = Maps.newHashMap();
        axisTick.put("show",Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = Maps.newHashMap();
        Map<String, Object> lineStyle = Maps.newHashMap();
        Map<String, Object> axisLabel = Maps.newHashMap();
        axisLabel.put("show",Boolean.TRUE);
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
        
        // Example: amounts [120.50, 0.00, 35] become [120.50, null, 35]; 0.00 is treated as zero
        // because doubleValue() returns 0.0.
        for (int i=0; i<values.length; i++) {
        	Number n = values[i];
        	// Zeros are sent as null. A null element would throw here, so the input list must not
        	// contain nulls.
        	if (n.doubleValue()== 0) {
        		values[i] = null;
        	}
        }
        series.setData(values);
    }
    
}
