/*
 * Wraps a month-bounded return lookup in a boolean.
 */
package kd.taxc.til.formplugin.utils;

import java.util.Date;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.formplugin.inputtransferout.InvoiceListPlugin;

public class SbbQueryUtils {

    /**
     * 该组织该月是否存在非暂存的增值税申报表
     */
    public static boolean existsSbb(Long orgId, Date period) {
        // The period is widened to the first and last day of its month as yyyy-MM-dd strings, and
        // any non-null query result counts as found.
        return InvoiceListPlugin.queryZzsSbb(orgId, "zzsybnsr",
                DateUtils.getFirstDateOfMonthStr(period, "yyyy-MM-dd"),
                DateUtils.getLastDateOfMonthStr(period, "yyyy-MM-dd")) != null;
    }
}
