/*
 * Fetches the VAT account summary rows, with tax amount and method type, for a record's
 * organization and the month of its transfer date. getIncomeSummary first looks for a policy
 * confirmation row matching the org and the exact transfer date, with a status other than "0" and
 * draft purpose "nssb". When there is none, runTask makes a remote call to the tcvat
 * RunEngineService with the org, the month's first and last day, the formatted month and the
 * request context. Only after that call returns does the summary query run.
 */
package kd.taxc.til.business.tio;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class InTransferOutAllocateService {
    /**
     * Entity queried for the final result; the policy-confirmation entity is named inline at its
     * query.
     */
    private static final String PAGE_ACCOUNT_SUMMARY = "tcvat_account_summary";

    /**
     * Reads tax amount and method type from the account summary for the org and the month of
     * transferdate. runTask, when needed, is dispatched before the query, so the returned rows
     * include what the engine wrote.
     */
    public static DynamicObjectCollection getIncomeSummary(DynamicObject dynamicObject){
        QFilter orgIdFilter = new QFilter("orgid", "=", dynamicObject.get("org"));
        QFilter statusFilter = new QFilter("status", "!=", "0");
        // The report period is compared with the full transfer date, while the summary query below
        // compares a formatted month string.
        QFilter reportperiodFilter = new QFilter("reportperiod", "=",dynamicObject.getDate("transferdate") );
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", "nssb");
        DynamicObject tcvatPolicyConfirm = QueryServiceHelper.queryOne("tcvat_policy_confirm", " * ", new QFilter[]{orgIdFilter, reportperiodFilter, statusFilter, draftPurposeFilter});
        if (tcvatPolicyConfirm == null) {
            runTask(dynamicObject);
        }
        // The transfer date is reduced to its month, so any day within a month selects the same
        // summary rows.
        QFilter taxperiodFilter = new QFilter("taxperiod", "=", DateUtils.formatMonth(dynamicObject.getDate("transferdate")));
        // 纳税主体
        QFilter orgFilter = new QFilter("org", "=", dynamicObject.get("org"));
        return QueryServiceHelper.query(PAGE_ACCOUNT_SUMMARY, "taxamount,taxmethodtype", new QFilter[]{orgFilter, taxperiodFilter});
    }

    private static void runTask(DynamicObject dynamicObject) {
        Map<String, Object> params = new HashMap<>();
        Date date = dynamicObject.getDate("transferdate");
        // Both month bounds are "yyyy-MM-dd" strings covering the whole month that holds the
        // transfer date, not only that day.
        String firstDateOfMonthStr = DateUtils.getFirstDateOfMonthStr(date, "yyyy-MM-dd");
        String lastDateOfMonthStr = DateUtils.getLastDateOfMonthStr(date, "yyyy-MM-dd");
        params.put("org",dynamicObject.getString("org"));
        params.put("startDate", firstDateOfMonthStr);
        params.put("endDate", lastDateOfMonthStr);
        params.put("taxperiod", DateUtils.formatMonth(date));
        // Passes the caller's request context, creating one if none exists, so the dispatched
        // engine runs with it.
        params.put("requestcontext", RequestContext.getOrCreate());
        DispatchServiceHelper.invokeBizService("taxc", "tcvat", "RunEngineService", "execute", new Object[]{params});
    }
}
