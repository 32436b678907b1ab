/*
 * Repairs transfer-out bills whose data source is 1 and that have no linked invoice. updateData
 * loads these bills, and getInvoiceDetail looks each one up by tax org, invoice code and invoice
 * number, first in the special-invoice table and then in the toll-invoice table. Each bill gets
 * the found invoice id and type, or 0 for both when no match is found. Every loaded bill also gets
 * the localized look label and the invoice sign type, and all are saved in one call, after which
 * beforeExecuteSqlWithResult puts the returned message into the result as its log.
 */
package kd.taxc.til.formplugin.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;

/**
 * 历史数据处理 进项转出抵扣发票 核对登记
 *
 */
public class IntransferOutBillUpgradeService implements IUpgradeService {

    private static final String RIM_INV_SPECIAL = "rim_inv_special";
    private static final String RIM_INV_TOLL = "rim_inv_toll";

    UpgradeResult result = new UpgradeResult();
    boolean success = true;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        result.setLog(updateData());
        result.setSuccess(success);
        return result;
    }

    private String updateData() {
        //查询未关联发票且数据来源为1的进项转出单据
        String selectFields = "id,org,invoiceid,invoicecode,invoiceno,look,invoicesigntype,invoicetype";
        // An unlinked bill may store either null or 0 in invoiceid, so both count as unlinked;
        // bills left at 0 below still match this filter on a later run.
        QFilter qFilterInvoiceid = new QFilter("invoiceid", "is null", null).or("invoiceid", "=", 0L);
        QFilter qFilterDatasource = new QFilter("datasource", "=", "1");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("til_in_transfer_out_bill", selectFields, new QFilter[]{qFilterInvoiceid,qFilterDatasource});
        // With nothing to repair, no save happens and only the no-data message is logged.
        if(dynamicObjects == null || dynamicObjects.length == 0){
            return ResManager.loadKDString("没有要升级的进项转出发票登记数据","IntransferOutBillUpgradeService_0","taxc-til",new Object[0]);
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            //先查专票表，未找到再查通行费发票表
            DynamicObject dynamicObjectInv = getInvoiceDetail(dynamicObject);
            // A bill with no match in either table gets 0 for both id and type instead of null,
            // which keeps it in the unlinked set.
            dynamicObject.set("invoiceid",dynamicObjectInv != null?dynamicObjectInv.getLong("id"):0L);
            dynamicObject.set("invoicetype",dynamicObjectInv != null?dynamicObjectInv.getLong("invoice_type"):0L);
            dynamicObject.set("look", ResManager.loadKDString("查看","IntransferOutBillUpgradeService_1","taxc-til",new Object[0]));
            dynamicObject.set("invoicesigntype", InvoiceSignTypeEnum.invoicesign.getType());
        }
        SaveServiceHelper.save(dynamicObjects);
        return ResManager.loadKDString("进项转出发票登记数据升级成功","IntransferOutBillUpgradeService_2","taxc-til",new Object[0]);
    }

    /**
     * 按组织、发票代码、发票号码查询发票，先查专票表，未找到再查通行费发票表
     * @param dynamicObject 进项转出发票登记
     * @return dynamicObjectInv
     */
    private DynamicObject getInvoiceDetail(DynamicObject dynamicObject) {
        // The lookup filters tax_org by the bill's org id, so each selected bill needs its org
        // set.
        long orgid = dynamicObject.getDynamicObject("org").getLong("id");
        String invoicecode = dynamicObject.getString("invoicecode");
        String invoiceno = dynamicObject.getString("invoiceno");
        QFilter qFilterOrg = new QFilter("tax_org", "=", orgid);
        QFilter qFilterInvoiceCode = new QFilter("invoice_code", "=", invoicecode);
        QFilter qFilterInvoiceNo = new QFilter("invoice_no", "=", invoiceno);
        QFilter[] qFilters = {qFilterOrg,qFilterInvoiceCode,qFilterInvoiceNo};
        String selectFields = "id,org,tax_org,invoice_type,invoice_code,invoice_no";
        // The same three filters and field list serve both tables, so both must expose tax_org,
        // invoice_code and invoice_no; when several rows match, the first row returned is used.
        DynamicObjectCollection specialInvoices = QueryServiceHelper.query(RIM_INV_SPECIAL, selectFields, qFilters);
        if(!CollectionUtils.isEmpty(specialInvoices)){
            return specialInvoices.get(0);
        }
        DynamicObjectCollection tollInvoices = QueryServiceHelper.query(RIM_INV_TOLL, selectFields, qFilters);
        if(!CollectionUtils.isEmpty(tollInvoices)){
            return tollInvoices.get(0);
        }
        // 未查询到数据
        return null;
    }

}
