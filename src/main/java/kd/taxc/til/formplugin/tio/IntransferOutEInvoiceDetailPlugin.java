/*
 * Fills the detail grid of the ordinary-invoice form with one stored ordinary invoice record,
 * picked by the invoiceid custom parameter. afterCreateNewData calls initData, which queries
 * rim_inv_ordinary by that id. It then rebuilds the entryentity grid with one row per result and
 * redraws it.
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
 * @Description 普通发票明细插件
 */
public class IntransferOutEInvoiceDetailPlugin extends AbstractFormPlugin {

    private static final String RIM_INV_ORDINARY = "rim_inv_ordinary";

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // invoiceid must be present and numeric, otherwise toString or Long.valueOf throws before
        // any query runs.
        QFilter invoiceidFilter = new QFilter("id", "=", Long.valueOf(customParams.get("invoiceid").toString()));
        String selectFields = "org,tax_org,invoice_type,invoice_code,invoice_no,saler_name,saler_tax_no,invoice_status," +
                "invoice_amount,total_tax_amount,total_amount,invoice_date";
        DynamicObjectCollection query = QueryServiceHelper.query(RIM_INV_ORDINARY, selectFields, new QFilter[]{invoiceidFilter});
        // An empty result returns early, leaving the grid untouched and skipping the redraw.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = getModel();
        // All setValue calls run inside this beginInit/endInit pair; endInit has to come after the
        // loop.
        model.beginInit();

        // 清空分录后按查询结果创建行
        model.deleteEntryData("entryentity");
        // Pre-created rows are addressed by rowIndex in query order, so row i receives the i-th
        // result.
        model.batchCreateNewEntryRow("entryentity", query.size());

        // 遍历查询出来的集合，往分录里面去塞值
        int rowIndex = 0;
        for (DynamicObject dynamicObject : query) {
            model.setValue("taxorg", dynamicObject.get("tax_org"), rowIndex);
            model.setValue("org", dynamicObject.get("org"), rowIndex);
            model.setValue("salername", dynamicObject.getString("saler_name"), rowIndex);
            model.setValue("salertaxno", dynamicObject.getString("saler_tax_no"), rowIndex);
            model.setValue("invoicetype", dynamicObject.get("invoice_type"), rowIndex);
            model.setValue("invoicecode", dynamicObject.getString("invoice_code"), rowIndex);
            model.setValue("invoiceno", dynamicObject.getString("invoice_no"), rowIndex);
            model.setValue("invoiceamount", dynamicObject.getBigDecimal("invoice_amount"), rowIndex);
            // total_tax_amount goes into taxamount and total_amount into totalamount.
            model.setValue("taxamount", dynamicObject.getBigDecimal("total_tax_amount"), rowIndex);
            model.setValue("totalamount", dynamicObject.getBigDecimal("total_amount"), rowIndex);
            model.setValue("invoicedate", dynamicObject.getDate("invoice_date"), rowIndex);
            model.setValue("invoicestatus", dynamicObject.getString("invoice_status"), rowIndex);
            rowIndex++;
        }
        model.endInit();
        // Redraws only the grid after the init-mode writes.
        getView().updateView("entryentity");
    }
}
