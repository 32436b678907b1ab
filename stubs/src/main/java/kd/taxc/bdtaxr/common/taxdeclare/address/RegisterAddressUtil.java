// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.taxdeclare.address;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.service.OrgData;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * VAT filing deadlines from the tax calendar tpo_tax_calendar: a row has deadline (date), taxtype ("zzs", or empty
 * for every tax) and org (the tax org, or empty for every org); an org's own row wins over a general one.
 */
public final class RegisterAddressUtil {
    private RegisterAddressUtil() {
    }

    /**
     * The org's VAT filing deadline of the current month: the latest deadline of the calendar before the next month;
     * null when the calendar has none. An org that is not a tax org (no tctb_tax_main row) is an error.
     */
    public static Date findZZSMonthApplyEndDate(Object org) {
        Long orgId;
        try {
            orgId = OrgData.id(org);
        } catch (NumberFormatException e) {
            throw new KDBizException("组织“" + org + "”不存在。");
        }
        if (orgId == null || !OrgData.taxMains(false).contains(orgId)) {
            throw new KDBizException("组织“" + org + "”未维护税务主体信息。");
        }
        Date next = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()), 1);
        Date own = null;
        Date general = null;
        for (DynamicObject row : OrgData.rows("tpo_tax_calendar", new QFilter("deadline", "<", next))) {
            Object type = row.get("taxtype");
            if (!EmptyCheckUtils.isEmpty(type) && !"zzs".equals(type.toString())) {
                continue;
            }
            Long rowOrg = OrgData.id(row.get("org"));
            Date deadline = row.getDate("deadline");
            if (orgId.equals(rowOrg) && (own == null || deadline.after(own))) {
                own = deadline;
            } else if ((rowOrg == null || rowOrg == 0L) && (general == null || deadline.after(general))) {
                general = deadline;
            }
        }
        return own != null ? own : general;
    }
}
