// Stand-in of the platform's ledger app (vouchers) for running this project.
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.data.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The ledger's voucher operations on bills. generatevoucher makes, for each bill without one, a gl_voucher (org,
 * billno, period: the bd_period row of the bill's month) and an ai_daptracker row (billtype, sourcebillid, voucherid,
 * booktype, which stays empty: no account books are kept); deletevoucher removes both; previewvoucher puts the
 * vouchers it would make into the ledger's cache under the preview page's keys; tracevoucher succeeds. A bill's month
 * is that of its first date field, else this month.
 */
public final class Ledger {
    public static final List<String> KEYS = List.of("generatevoucher", "deletevoucher", "previewvoucher", "tracevoucher");

    private Ledger() {
    }

    public static void run(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
        List<DynamicObject> vouchers = new ArrayList<>();
        for (DynamicObject bill : bills) {
            QFilter[] tracked = {new QFilter("billtype", "=", entity), new QFilter("sourcebillid", "=", bill.getPkValue())};
            List<Object> voucherIds = new ArrayList<>();
            QueryServiceHelper.query("ai_daptracker", "voucherid", tracked).forEach(t -> voucherIds.add(t.get("voucherid")));
            if ("deletevoucher".equals(opKey)) {
                DeleteServiceHelper.delete("gl_voucher", voucherIds.toArray());
                DeleteServiceHelper.delete("ai_daptracker", tracked);
            } else if (voucherIds.isEmpty() && !"tracevoucher".equals(opKey)) {
                vouchers.add(voucher(bill));
            }
        }
        if ("generatevoucher".equals(opKey)) {
            for (DynamicObject voucher : vouchers) {
                voucher.set("billno", CodeRuleService.next("gl_voucher", "", 4));
                SaveServiceHelper.save(new DynamicObject[]{voucher});
                DynamicObject tracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
                tracker.set("billtype", entity);
                tracker.set("sourcebillid", voucher.get("sourcebillid"));
                tracker.set("voucherid", voucher.getPkValue());
                tracker.set("booktype", null);
                SaveServiceHelper.save(new DynamicObject[]{tracker});
            }
        } else if ("previewvoucher".equals(opKey) && !vouchers.isEmpty()) {
            List<Map<String, Object>> preview = new ArrayList<>();
            for (DynamicObject voucher : vouchers) {
                Map<String, Object> v = new LinkedHashMap<>(voucher.values());
                v.put("org", Values.plain(voucher.get("org")));
                v.put("period", Values.plain(voucher.get("period")));
                preview.add(v);
            }
            // no voucher templates are kept: the bill type stands for the template
            String page = "accSys_" + option.getVariableValue("previewpageid");
            AppCache.get("gl").put(page + "_perviewvoucher", JSON.toJSONString(preview));
            AppCache.get("gl").put(page + "_tempId", entity);
        }
    }

    /** The voucher of a bill, not saved and not numbered; its period row is made when the month has none. */
    private static DynamicObject voucher(DynamicObject bill) {
        Date date = new Date();
        for (Object v : bill.values().values()) {
            if (v instanceof Date) {
                date = (Date) v;
                break;
            }
        }
        Date begin = DateUtils.getFirstDateOfMonth(date);
        DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", "id,begindate,enddate",
                new QFilter[]{new QFilter("begindate", "=", begin)});
        if (period == null) {
            period = BusinessDataServiceHelper.newDynamicObject("bd_period");
            period.set("begindate", begin);
            period.set("enddate", DateUtils.getLastDateOfMonth(date));
            SaveServiceHelper.save(new DynamicObject[]{period});
        }
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("org", bill.get("org"));
        voucher.set("period", period);
        voucher.set("sourcebillid", bill.getPkValue());
        return voucher;
    }
}
