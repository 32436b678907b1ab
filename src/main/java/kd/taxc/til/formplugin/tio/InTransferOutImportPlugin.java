/*
 * Checks and fills in each imported row of an input-tax transfer-out bill before it is saved.
 * beforeImportData first checks the required fields. It then maps the invoice type name to a code,
 * and that code picks the invoice table to search. The invoice must exist there, and the row's
 * amount plus the amounts already booked for that invoice must not exceed its effective tax
 * amount. Rows that pass get organisations, a generated bill number, fixed codes and the current
 * user. The instance fields carry the type code, the table name and running per-invoice totals
 * from step to step and from row to row.
 */
package kd.taxc.til.formplugin.tio;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;

public class InTransferOutImportPlugin implements IImportPlugin {
    private static final String RIM_INV_ORDINARY = "rim_inv_ordinary";
    private static final String RIM_INV_SPECIAL = "rim_inv_special";
    private static final String TIL_IN_TRANSFER_OUT_BILL = "til_in_transfer_out_bill";
    /**
     * Type code set by validateInvTypeName: "1", "2" or "4", or null when the name matches none of
     * the three known names.
     */
    private String invoiceType = null;
    /**
     * Invoice entity picked in validateInvCodeNo. beforeImportData and validateAmount later query
     * this same table.
     */
    private String currentInvoice = null;
    /**
     * Running totals keyed by "code-no". Each total starts from the amounts on saved bills and
     * grows with every accepted row in this import. Example: effective 100, saved 30, a row of 50
     * stores 80; a later row of 30 gives 110 and is rejected.
     */
    private HashMap<Object, BigDecimal> sumAmount = new HashMap<>();

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Stop at once when required fields are missing, because later steps cast invoicetype and
        // entryentity and read their contents.
        if(validateMustInput(data, importlogs)){
            return false;
        }
        // The type, existence and amount checks only add log entries, so an empty log list is the
        // only sign that the row passed.
        validateInvTypeName(data,importlogs);
        if(!importlogs.isEmpty()){
            return false;
        }
        // Safe to take the first match here, since validateInvCodeNo already found this code and
        // number in currentInvoice.
        DynamicObjectCollection query = QueryServiceHelper.query(currentInvoice,
                "id,tax_org,tax_org.number,org,org.number",
                new QFilter[]{
                        new QFilter("invoice_code", "=", data.get("invoicecode")),
                        new QFilter("invoice_no", "=", data.get("invoiceno"))
                });
        // Reference fields are given as maps whose importprop names the lookup key. The invoice's
        // tax_org fills "org", and its org fills "checkorg".
        HashMap<Object, Object> taxorg = new HashMap<>();
        taxorg.put("importprop","number");
        taxorg.put("number", query.get(0).get("tax_org.number"));
        data.put("org", taxorg);
        HashMap<Object, Object> org = new HashMap<>();
        org.put("importprop","number");
        org.put("number", query.get(0).get("org.number"));
        data.put("checkorg", org);
        // An empty bill of the target entity is passed to the code rule service, which returns the
        // next bill number.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(TIL_IN_TRANSFER_OUT_BILL));
        data.put("billno",getNumber(bill));
        // Only the first entry row's amount becomes signamount.
        Object amount = (((JSONObject) (((JSONArray) data.get("entryentity")).get(0))).get("amount"));
        data.put("signamount",amount);
        // Constant codes written on every imported row.
        data.put("signtype","1");
        data.put("projecttype","1");
        data.put("allocatestate","1");
        data.put("datasource","3");
        data.put("invoiceid",query.get(0).get("id"));
        data.put("look", ResManager.loadKDString("查看", "InTransferOutImportPlugin_0", "taxc-til"));
        // The sign type follows the table: type "1" queries the ordinary table and gets
        // einvoicesign, while types "2" and "4" query the special table and get invoicesign.
        if(RIM_INV_ORDINARY.equals(currentInvoice)){
            data.put("invoicesigntype", InvoiceSignTypeEnum.einvoicesign);
        }else if(RIM_INV_SPECIAL.equals(currentInvoice)){
            data.put("invoicesigntype", InvoiceSignTypeEnum.invoicesign);
        }
        data.put("isvoucher","false");
        // The modifier is resolved by id, set to the user running the import.
        HashMap<Object, Object> modifier = new HashMap<>();
        modifier.put("importprop","id");
        modifier.put("id",RequestContext.get().getCurrUserId());
        data.put("modifier", modifier);
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }
    private String getNumber(DynamicObject bill){
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.getNumber(TIL_IN_TRANSFER_OUT_BILL, bill, null);
    }
    //校验必填项
    private boolean validateMustInput(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs){
        // Every missing field adds its own log entry, so the user sees all gaps in one pass
        // instead of one per attempt.
        if(null == data.get("invoicecode")){
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("【发票代码】字段尚未录入", "InTransferOutImportPlugin_1", "taxc-til")));
        }
        if(null == data.get("invoiceno")){
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("【发票号码】字段尚未录入", "InTransferOutImportPlugin_2", "taxc-til")));
        }

        if(null == data.get("invoicetype")){
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("【发票类型】字段尚未录入", "InTransferOutImportPlugin_3", "taxc-til")));
        }

        if(null == data.get("transferdate")){
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("【转出所属税期】字段尚未录入", "InTransferOutImportPlugin_4", "taxc-til")));
        }

        JSONArray entries = (JSONArray) data.get("entryentity");
        // A missing or empty entry list becomes an empty object, so type and amount are reported
        // as missing instead of throwing.
        JSONObject entry = entries == null || entries.isEmpty() ? new JSONObject() : (JSONObject) entries.get(0);
        Object type = entry.get("type");
        Object amount = entry.get("amount");
        if(null == type){
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("【进项转出类型】字段尚未录入", "InTransferOutImportPlugin_5", "taxc-til")));
        }

        if(null == amount){
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("【进项转出税额】字段尚未录入", "InTransferOutImportPlugin_6", "taxc-til")));
        }
        if(!importlogs.isEmpty()){
            return true;
        }
        return false;
    }
    private void validateInvTypeName(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs){
        // If the map has no name, String.valueOf yields "null", which matches no known name and is
        // logged as wrong.
        String name = String.valueOf((((Map) data.get("invoicetype"))).get("name"));

        // Reset so that a type from a previous row cannot carry over into this one.
        invoiceType = null;
        if (ResManager.loadKDString("增值税电子普通发票", "InTransferOutImportPlugin_7", "taxc-til").equals(name)) {
            invoiceType = "1";
        }
        else if (ResManager.loadKDString("增值税电子专用发票", "InTransferOutImportPlugin_8", "taxc-til").equals(name)) {
            invoiceType = "2";
        }
        else if (ResManager.loadKDString("纸质增值税专用发票", "InTransferOutImportPlugin_9", "taxc-til").equals(name)) {
            // A paper special invoice gets code "4". Its invoicetype reference is swapped for the
            // general special invoice name, so the platform resolves that record by name.
            invoiceType = "4";
            HashMap<Object, Object> invoiceTypeMap = new HashMap<>();
            invoiceTypeMap.put("importprop","name");
            invoiceTypeMap.put("name",ResManager.loadKDString("增值税专用发票", "InTransferOutImportPlugin_10", "taxc-til"));
            data.put("invoicetype", invoiceTypeMap);
        }

        //校验名称是否正确
        if (null == invoiceType || invoiceType.isEmpty()) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("【发票类型】填写错误", "InTransferOutImportPlugin_14", "taxc-til")));
        }else{
            validateInvCodeNo(data,importlogs);
        }
    }

    private void validateInvCodeNo(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        //校验此发票是否存在
        if ("1".equals(invoiceType)) {
            currentInvoice = RIM_INV_ORDINARY;
        } else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {
            currentInvoice = RIM_INV_SPECIAL;
        }
        DynamicObjectCollection query = QueryServiceHelper.query(currentInvoice, "id,invoice_code,invoice_no",
                new QFilter[]{
                        new QFilter("invoice_code", "=", data.get("invoicecode")),
                        new QFilter("invoice_no", "=", data.get("invoiceno"))
                });
        // An unknown code and number stops the chain here, so validateAmount only runs when a
        // matching invoice exists.
        if (query.isEmpty()) {
            importlogs.add(new ImportLogger.ImportLog(String.format(
                    ResManager.loadKDString("进项全票池不存在发票代码为%1$s，发票号码为%2$s的发票，请查看并重试", "InTransferOutImportPlugin_11", "taxc-til"),
                    data.get("invoicecode"), data.get("invoiceno"))));
        }else{
            validateAmount(data, importlogs);
        }
    }
    //校验金额
    private void validateAmount(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        // get(0) below relies on validateInvCodeNo having found a row for this code and number.
        DynamicObjectCollection query = QueryServiceHelper.query(currentInvoice, "effective_tax_amount",
                new QFilter[]{
                        new QFilter("invoice_code", "=", data.get("invoicecode")),
                        new QFilter("invoice_no", "=", data.get("invoiceno"))
                });
        BigDecimal effectiveAmount = query.get(0).getBigDecimal("effective_tax_amount");
        String codeAndNo = data.get("invoicecode") + "-" + data.get("invoiceno");
        // The first time an invoice appears in this import, its total is seeded from every saved
        // bill entry with the same code and number.
        if (null == sumAmount.get(codeAndNo)) {
            // 将已经导入的相同发票的金额加总
            DynamicObjectCollection recordAmount = QueryServiceHelper.query(TIL_IN_TRANSFER_OUT_BILL, "entryentity.amount",
                    new QFilter[]{
                            new QFilter("invoicecode", "=", data.get("invoicecode")),
                            new QFilter("invoiceno", "=", data.get("invoiceno"))
                    });
            BigDecimal tempAmount = BigDecimalUtil.toBigDecimal("0");
            for (DynamicObject dynamicObject : recordAmount) {
                tempAmount = BigDecimalUtil.addObject(tempAmount, dynamicObject.getBigDecimal("entryentity.amount"));
            }
            sumAmount.put(codeAndNo, tempAmount);
        }
        //当前金额
        BigDecimal oneAmount = BigDecimalUtil.toBigDecimal(
                ((JSONObject) (((JSONArray) data.get("entryentity")).get(0))).get("amount"));
        // Only negative amounts are rejected; zero passes.
        if (BigDecimalUtil.toBigDecimal("0").compareTo(oneAmount) > 0) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("进项转出税额不得小于零","InTransferOutImportPlugin_12","taxc-til")));
        } else {
            BigDecimal currentAmount = BigDecimalUtil.addObject(oneAmount, sumAmount.get(codeAndNo));
            // 若超过可用金额
            if (currentAmount.compareTo(effectiveAmount) > 0) {
                importlogs.add(new ImportLogger.ImportLog(String.format(
                        ResManager.loadKDString("发票代码为%1$s，发票号码为%2$s的发票，进项转出税额不得大于可抵扣税额",
                                "InTransferOutImportPlugin_13", "taxc-til"),
                        data.get("invoicecode"), data.get("invoiceno"))));
            }else{
                sumAmount.put(codeAndNo, currentAmount);
            }
        }
    }
}
