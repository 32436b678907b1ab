/*
 * Checks the tax-period dialog opened for period 2024-05: setUp resets Host and opens a fresh
 * dialog before each test, which then sets period and clicks btnok. A date in the given month
 * closes the dialog and returns that month's first day; a date in an earlier month keeps it open,
 * returns nothing and shows one error.
 */
package kd.taxc.til.inputdeduction;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The period dialog (til_jxdk_ssqq_select) opened for the period "2024-05". */
class SssqSelectFormTest {
    View v;

    @BeforeEach
    void setUp() {
        // Clears Host state so that the single message asserted later comes from this dialog.
        Host.reset();
        v = Host.open("til_jxdk_ssqq_select", Map.of("taxperiod", "2024-05"));
    }

    @Test
    void e11_acceptsTheGivenMonthAndReturnsItsFirstDay() {
        // Even the month's last day is accepted and returned as the first day.
        Host.set(v, "period", DateUtils.stringToDate("2024-05-31", "yyyy-MM-dd"));
        Host.click(v, "btnok");
        assertTrue(v.isClosed());
        assertEquals(Map.of("period", DateUtils.stringToDate("2024-05-01", "yyyy-MM-dd")), v.getReturnData());
    }

    @Test
    void refusesAMonthBeforeThePeriodAndStaysOpen() {
        Host.set(v, "period", DateUtils.stringToDate("2024-04-30", "yyyy-MM-dd"));
        Host.click(v, "btnok");
        assertFalse(v.isClosed());
        assertNull(v.getReturnData());
        assertEquals(List.of("error: 只能指定当前税期或者未来税期，请重新选择日期。"), Host.messages(v));
    }
}
