// Stand-in of the platform for running this project.
package kd.bos.host.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * The tax app's services that this project dispatches to, as plain stand-ins. Their source is the store:
 * - tcvat_engine_income: income rows the engines read: org (id), bizdate (date), taxmethodtype (code), taxamount.
 * - tcvat_account_summary: what RunEngineService writes: org, taxperiod ("yyyy-MM"), taxmethodtype, taxamount.
 * - rim_invoice: input invoices: tax_org, invoice_date, effective_tax_amount (the input tax to apportion).
 * Params are those the callers pass: org (id text), startDate/endDate ("yyyy-MM-dd"), taxperiod ("yyyy-MM"),
 * optional ybnsrOrgRelation (related account-org ids), incomeamount and billno.
 */
public final class TcvatServices {
    private TcvatServices() {
    }

    /** The period's income of the org and its related orgs, summed per tax method code. */
    static Map<String, BigDecimal> incomeByMethod(Map<String, Object> params) {
        List<Object> orgs = new ArrayList<>();
        orgs.add(OrgData.id(params.get("org")));
        if (params.get("ybnsrOrgRelation") instanceof Collection) {
            orgs.addAll((Collection<?>) params.get("ybnsrOrgRelation"));
        }
        Date start = DateUtils.stringToDate((String) params.get("startDate"), "yyyy-MM-dd");
        Date end = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(start), 1);
        Map<String, BigDecimal> result = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tcvat_engine_income", "taxmethodtype,taxamount", new QFilter[]{
                new QFilter("org", "in", orgs), new QFilter("bizdate", ">=", start), new QFilter("bizdate", "<", end)})) {
            result.merge(String.valueOf(row.getString("taxmethodtype")), BigDecimalUtil.toBigDecimal(row.get("taxamount")), BigDecimal::add);
        }
        return result;
    }

    /** Total income, simple-levy (codes 4, 5), tax-exempt (3) and export-exempt (19) income. */
    static Map<String, BigDecimal> totals(Map<String, BigDecimal> byMethod) {
        Map<String, BigDecimal> r = new HashMap<>();
        r.put("taxamount", byMethod.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add));
        r.put("jyzstaxamount", BigDecimalUtil.addObject(byMethod.get("4"), byMethod.get("5")));
        r.put("mstaxamount", BigDecimalUtil.toBigDecimal(byMethod.get("3")));
        r.put("ckmsamount", BigDecimalUtil.toBigDecimal(byMethod.get("19")));
        return r;
    }

    /** Rebuilds the org's account summary of the period from its income rows. */
    public static class RunEngineService {
        public Map<String, BigDecimal> execute(Map<String, Object> params) {
            Long org = OrgData.id(params.get("org"));
            String period = (String) params.get("taxperiod");
            Map<String, BigDecimal> byMethod = incomeByMethod(params);
            DeleteServiceHelper.delete("tcvat_account_summary", new QFilter[]{new QFilter("org", "=", org), new QFilter("taxperiod", "=", period)});
            List<DynamicObject> rows = new ArrayList<>();
            byMethod.forEach((method, amount) -> {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("tcvat_account_summary");
                row.set("org", org);
                row.set("taxperiod", period);
                row.set("taxmethodtype", method);
                row.set("taxamount", amount);
                rows.add(row);
            });
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            return totals(byMethod);
        }
    }

    /** The period's income figures, computed without writing anything. */
    public static class IncomeEngineService {
        public Map<String, BigDecimal> execute(Map<String, Object> params) {
            return totals(incomeByMethod(params));
        }
    }

    /**
     * Input tax that cannot be deducted: the period's input tax times project (simple-levy plus tax-exempt)
     * income over total income. Leaves its working under the bill number in the tcvat app cache.
     */
    public static class TransferOutProportionService {
        public Map<String, BigDecimal> getAmount(Map<String, Object> params) {
            Map<?, ?> income = params.get("incomeamount") instanceof Map ? (Map<?, ?>) params.get("incomeamount") : new HashMap<>();
            BigDecimal total = BigDecimalUtil.toBigDecimal(income.get("taxamount"));
            BigDecimal project = BigDecimalUtil.addObject(income.get("jyzstaxamount"), income.get("mstaxamount"));
            Date start = DateUtils.stringToDate((String) params.get("startDate"), "yyyy-MM-dd");
            BigDecimal inputTax = BigDecimal.ZERO;
            for (DynamicObject inv : QueryServiceHelper.query("rim_invoice", "effective_tax_amount", new QFilter[]{
                    new QFilter("tax_org", "=", OrgData.id(params.get("org"))), new QFilter("invoice_date", ">=", start),
                    new QFilter("invoice_date", "<", DateUtils.addMonth(start, 1))})) {
                inputTax = BigDecimalUtil.addObject(inputTax, inv.get("effective_tax_amount"));
            }
            BigDecimal unable = total.signum() == 0 ? BigDecimal.ZERO
                    : inputTax.multiply(project).divide(total, 2, RoundingMode.HALF_UP);
            Map<String, BigDecimal> r = new HashMap<>();
            r.put("unablededucttax", unable);
            r.put("totalsales", total);
            r.put("projectsales", project);
            if (params.get("billno") != null) {
                Map<String, Object> working = new HashMap<>(r);
                working.put("inputtax", inputTax);
                working.put("transferouttype", params.get("transferouttype"));
                List<Map<String, Object>> info = new ArrayList<>();
                info.add(working);
                AppCache.get("tcvat").put(params.get("billno").toString(), info);
            }
            return r;
        }
    }
}
