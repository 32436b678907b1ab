/*
 * When the form creates its new data, this reads the invoice id passed in the form's custom
 * parameters. It looks that id up in both the rim_inv_special and rim_inv_toll entities with one
 * shared field list, and copies each matching record into a row of the entryentity grid. The
 * special-invoice matches come first, then the toll matches. If neither entity has a match, the
 * form keeps the data it was created with.
 */
package kd.taxc.til.formplugin.tio;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 进项增值税专用发票详情
 *
 */
public class IntransferOutInvoiceDetailPlugin extends AbstractFormPlugin {
    private final static String RIM_INV_SPECIAL = "rim_inv_special";
    private final static String RIM_INV_TOLL = "rim_inv_toll";
    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The opener must put invoiceid in the custom parameters; a missing key fails on toString
        // and a non-numeric value fails in parseLong.
        QFilter invoiceidFilter = new QFilter("id", "=", Long.parseLong(customParams.get("invoiceid").toString()));
        DynamicObjectCollection resultList = new DynamicObjectCollection();

        String selectFields = "org,tax_org,invoice_type,invoice_code,invoice_no,saler_name,saler_tax_no,invoice_status,invoice_amount,total_tax_amount,total_amount,invoice_date";
        DynamicObjectCollection specialQuery = QueryServiceHelper.query(RIM_INV_SPECIAL, selectFields, new QFilter[]{invoiceidFilter});
        // Both results go into one collection so a single loop fills the grid; for one special and
        // one toll match the rows are 0 and 1.
        resultList.addAll(specialQuery);
        DynamicObjectCollection tollQuery = QueryServiceHelper.query(RIM_INV_TOLL, selectFields, new QFilter[]{invoiceidFilter});
        resultList.addAll(tollQuery);
        if(CollectionUtils.isEmpty(resultList)){
            return;
        }
        IDataModel model = this.getModel();
        model.beginInit();
        // Old rows are cleared and exactly one row per record is created, so rowIndex 0 to size-1
        // addresses only the new rows.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity",resultList.size());
        int rowIndex = 0;
        for (DynamicObject dynamicObject : resultList) {
            model.setValue("taxorg", dynamicObject.get("tax_org"), rowIndex);
            model.setValue("org", dynamicObject.get("org"), rowIndex);
            model.setValue("salername", dynamicObject.getString("saler_name"), rowIndex);
            model.setValue("salertaxno", dynamicObject.getString("saler_tax_no"), rowIndex);
            model.setValue("invoicetype", dynamicObject.get("invoice_type"), rowIndex);
            model.setValue("invoicecode", dynamicObject.getString("invoice_code"), rowIndex);
            model.setValue("invoiceno", dynamicObject.getString("invoice_no"), rowIndex);
            model.setValue("invoiceamount", dynamicObject.getBigDecimal("invoice_amount"), rowIndex);
            model.setValue("taxamount", dynamicObject.getBigDecimal("total_tax_amount"), rowIndex);
            model.setValue("totalamount", dynamicObject.getBigDecimal("total_amount"), rowIndex);
            model.setValue("invoicedate", dynamicObject.getDate("invoice_date"), rowIndex);
            model.setValue("invoicestatus", dynamicObject.getString("invoice_status"), rowIndex);
            rowIndex++;
        }
        model.endInit();
        // The grid is refreshed so the rows set between beginInit and endInit appear.
        this.getView().updateView("entryentity");
    }
}
