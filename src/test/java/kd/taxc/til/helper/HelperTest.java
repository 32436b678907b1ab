/*
 * Calls project helpers directly, with no list or bill around them: ViewInvokeOperationUtil
 * against a period-select form, the two chart helpers against chart controls, the sale-type and
 * data-source enum lookups, and TilCommonUtil.newInstance. Each test starts from an empty host via
 * reset.
 */
package kd.taxc.til.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.PointLineChart;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.common.util.TilCommonUtil;
import kd.taxc.til.formplugin.helper.IncomeOutTotalChartHelper;
import kd.taxc.til.formplugin.helper.PointIncomeChartHelper;
import kd.taxc.til.formplugin.inputdeduction.enums.NcpJsdkFormEnum;
import kd.taxc.til.formplugin.out.enums.OutSaleTypeEnum;
import kd.taxc.til.formplugin.out.enums.OutSaleTypeSecondEnum;
import kd.taxc.til.formplugin.utils.ViewInvokeOperationUtil;

/** The public helpers with no caller in the project. */
class HelperTest {
    static final List<String> MONTHS = List.of("1月", "2月", "3月", "4月");
    /**
     * Both zero forms, 0.00 and ZERO, are expected as gaps, so scale does not matter.
     */
    static final List<BigDecimal> AMOUNTS = Arrays.asList(new BigDecimal("0.00"), new BigDecimal("0.6"), new BigDecimal("3"), BigDecimal.ZERO);

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Builds one invocation entry: the control key, the method name and the arguments, plus posted
     * data that sets period before the call.
     */
    static Map<String, Object> call(String key, String method, List<Object> args, String period) {
        return Map.of("key", key, "methodName", method, "args", args,
                "postData", List.of(Map.of("k", "period", "v", DateUtils.stringToDate(period))));
    }

    @Test
    void invokeOperationReplaysPostedDataAndCallsUntilOneFails() {
        View v = Host.open("til_jxdk_ssqq_select", Map.of("taxperiod", "2024-05"));
        // The posted date 2024-04-30 falls before the form's 2024-05 tax period, so OK only shows
        // an error and the form stays open.
        ViewInvokeOperationUtil.invokeOperation(v, List.of(call("", "click", List.of("btnok"), "2024-04-30")));
        assertEquals(List.of("error: 只能指定当前税期或者未来税期，请重新选择日期。"), Host.messages(v));
        // The first entry names an unknown method and throws, so the OK entry after it never runs,
        // yet the posted period 2024-06-10 is already in place.
        assertThrows(KDBizException.class, () -> ViewInvokeOperationUtil.invokeOperation(v, List.of(call("", "nosuchmethod", List.of(), "2024-06-10"),
                call("btnok", "click", List.of(), "2024-06-10"))));
        assertFalse(v.isClosed());
        assertEquals(DateUtils.stringToDate("2024-06-10"), Host.value(v, "period"));
        ViewInvokeOperationUtil.invokeOperation(v, List.of(call("btnok", "click", List.of(), "2024-07-10")));
        assertTrue(v.isClosed());
        // A valid date closes the form and returns it as the first day of its month.
        assertEquals(Map.of("period", DateUtils.stringToDate("2024-07-01")), v.getReturnData());
    }

    @Test
    void incomeOutTotalChartPlotsNonZeroAmountsByMonth() {
        PointLineChart c = Host.control(Host.open("til_income_chart"), "chart1");
        // drawChart returns null; the chart gets a category month axis, a value axis and one named
        // series.
        assertNull(new IncomeOutTotalChartHelper().drawChart(c, MONTHS, AMOUNTS));
        assertEquals(AxisType.category, c.getXAxes().get(0).getProps().get("type"));
        assertEquals(MONTHS, c.getXAxes().get(0).getProps().get("data"));
        assertEquals(AxisType.value, c.getYAxes().get(0).getProps().get("type"));
        Map<String, Object> s = c.getSeries().get(0).getProps();
        assertEquals("进项转出税额", s.get("name"));
        assertArrayEquals(new Number[] {null, new BigDecimal("0.6"), new BigDecimal("3"), null}, (Number[]) s.get("data"));
        // The left margin is set to 80px and the chart is refreshed after drawing.
        assertEquals("80px", c.getProps().get("margin.left"));
        assertEquals(true, c.getProps().get("refreshed"));
    }

    @Test
    void pointIncomeChartsPlotAmountsThenCountsOnA0To4Scale() {
        View v = Host.open("til_income_chart");
        PointLineChart c1 = Host.control(v, "chart1");
        PointLineChart c2 = Host.control(v, "chart2");
        new PointIncomeChartHelper().drawChart(c1, c2, MONTHS, AMOUNTS, List.of(2, 0, 1, 4));
        assertArrayEquals(new Number[] {null, new BigDecimal("0.6"), new BigDecimal("3"), null}, (Number[]) c1.getSeries().get(0).getProps().get("data"));
        // Counts follow the same rule: the month with 0 becomes a gap.
        assertArrayEquals(new Number[] {2, null, 1, 4}, (Number[]) c2.getSeries().get(0).getProps().get("data"));
        Map<String, Object> y = c2.getYAxes().get(0).getProps();
        // The count axis is fixed from 0 to 4.
        assertEquals(List.of("万元", 4, 0), List.of(y.get("name"), y.get("max"), y.get("min")));
        assertEquals(MONTHS, c2.getXAxes().get(0).getProps().get("data"));
        assertEquals(false, c1.getProps().get("tooltip"));
        assertEquals(true, c2.getProps().get("refreshed"));
    }

    @Test
    void saleTypeAndDataSourceLookups() {
        assertEquals("无偿赠送", OutSaleTypeEnum.getName("3"));
        // getName gives null for an unknown or null code, while getEnumByCode throws a
        // KDBizException naming the code.
        assertNull(OutSaleTypeEnum.getName("14"));
        assertNull(OutSaleTypeEnum.getName(null));
        assertEquals(OutSaleTypeSecondEnum.OUT, OutSaleTypeSecondEnum.getEnumByCode("2"));
        assertEquals("不适用", OutSaleTypeSecondEnum.getName("3"));
        assertNull(OutSaleTypeSecondEnum.getName("4"));
        assertEquals("not support current code = 4", assertThrows(KDBizException.class, () -> OutSaleTypeSecondEnum.getEnumByCode("4")).getMessage());
        assertEquals("增值税全电普票", NcpJsdkFormEnum.getEnumByDataSource("26").getDataSourceName());
        // NcpJsdkFormEnum falls back to DEFAULT for an unknown or null data source and for an
        // unknown entity name.
        assertEquals(NcpJsdkFormEnum.DEFAULT, NcpJsdkFormEnum.getEnumByDataSource("21"));
        assertEquals(NcpJsdkFormEnum.DEFAULT, NcpJsdkFormEnum.getEnumByDataSource(null));
        assertEquals("billlistap1", NcpJsdkFormEnum.getEnumByEntityName("rim_inv_ordinary").getFlexKey());
        assertEquals(NcpJsdkFormEnum.BILLLISTAP2, NcpJsdkFormEnum.getEnumByEntityName("rim_inv_electric"));
        assertEquals(NcpJsdkFormEnum.DEFAULT, NcpJsdkFormEnum.getEnumByEntityName("x"));
    }

    @Test
    void newInstanceTrimsTheNameAndRefusesAnUnknownClass() {
        // Surrounding spaces are trimmed before loading; an unknown class surfaces as a
        // KDBizException naming it.
        Object o = TilCommonUtil.newInstance(" kd.taxc.til.formplugin.helper.PointIncomeChartHelper ");
        assertTrue(o instanceof PointIncomeChartHelper);
        assertEquals("构建插件(kd.taxc.til.Nothing)异常。", assertThrows(KDBizException.class, () -> TilCommonUtil.newInstance("kd.taxc.til.Nothing")).getMessage());
    }
}
