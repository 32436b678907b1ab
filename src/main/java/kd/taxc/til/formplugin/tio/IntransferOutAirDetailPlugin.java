/*
 * Fills the detail grid of the air-ticket itinerary form with one stored air itinerary record,
 * picked by the invoiceid custom parameter the caller passes when it opens the form.
 * afterCreateNewData calls initData, which queries rim_inv_air by that id and clears the
 * entryentity grid. It then creates one grid row per result row, copies the columns across by row
 * index, and finally redraws the grid.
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
 * @Description 航空运输电子客票行程单明细插件
 */
public class IntransferOutAirDetailPlugin extends AbstractFormPlugin {

    /**
     * Entity queried for the itinerary; the select list in initData must use this entity's field
     * names.
     */
    private static final String RIM_INV_AIR = "rim_inv_air";

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The invoiceid parameter must be present and must hold a numeric string: a missing key
        // throws a NullPointerException at toString, and a non-numeric value throws a
        // NumberFormatException from Long.valueOf.
        QFilter invoiceidFilter = new QFilter("id", "=", Long.valueOf(customParams.get("invoiceid").toString()));
        String selectFields = "id,org,tax_org,invoice_type,print_num,eticket_no,air_num,customer_name,customer_id_no,tax_period,transport_deduction," +
                "effective_tax_amount,invoice_date,issue_date," +
                "filling_unit,agent_code,total_amount,invoice_amount," +
                "airport_construction_fee,fuel_surcharge,insurance_premium," +
                "other_amount,total_tax_amount,tax_rate,flight_num,destination,place_of_departure," +
                "air_time,seat_grade,carrier";
        DynamicObjectCollection query = QueryServiceHelper.query(RIM_INV_AIR, selectFields, new QFilter[]{invoiceidFilter});
        // With no match the method returns before beginInit, so the grid keeps whatever rows it
        // already had and no refresh happens.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = getModel();
        // Every write below sits between beginInit and endInit; endInit must stay after the loop
        // so the model leaves init mode.
        model.beginInit();

        // 清空分录后按查询结果创建行
        model.deleteEntryData("entryentity");
        // Rows are created up front, so rowIndex 0..size-1 addresses them in query order; for
        // example, 3 results give rows 0, 1 and 2, each filled by one loop pass.
        model.batchCreateNewEntryRow("entryentity", query.size());

        int rowIndex = 0; // 遍历查询出来的集合，往分录里面去塞值
        for (DynamicObject dynamicObject : query) {
            // The org-typed fields are copied with get, passing the raw queried value, while the
            // text, date and amount fields use typed getters.
            model.setValue("taxorg", dynamicObject.get("tax_org"), rowIndex);
            model.setValue("org", dynamicObject.get("org"), rowIndex);
            model.setValue("invoicetype", dynamicObject.get("invoice_type"), rowIndex);
            model.setValue("printnum", dynamicObject.getString("print_num"), rowIndex);
            model.setValue("eticketno", dynamicObject.getString("eticket_no"), rowIndex);
            model.setValue("customername", dynamicObject.getString("customer_name"), rowIndex);
            model.setValue("customeridno", dynamicObject.getString("customer_id_no"), rowIndex);
            // The stored invoice_date goes into the airdate column.
            model.setValue("airdate", dynamicObject.getDate("invoice_date"), rowIndex);
            model.setValue("issuedate", dynamicObject.getDate("issue_date"), rowIndex);
            model.setValue("fillingunit", dynamicObject.getString("filling_unit"), rowIndex);
            model.setValue("taxperiod", dynamicObject.getDate("tax_period"), rowIndex);
            model.setValue("transportdeduction", dynamicObject.getString("transport_deduction"), rowIndex);
            // The stored total_amount goes into the taxamount column, not into a total column.
            model.setValue("taxamount", dynamicObject.getBigDecimal("total_amount"), rowIndex);
            model.setValue("invoiceamount", dynamicObject.getBigDecimal("invoice_amount"), rowIndex);
            model.setValue("airportconstructionfee", dynamicObject.getBigDecimal("airport_construction_fee"), rowIndex);
            model.setValue("fuelsurcharge", dynamicObject.getBigDecimal("fuel_surcharge"), rowIndex);
            model.setValue("insurancepremium", dynamicObject.getBigDecimal("insurance_premium"), rowIndex);
            model.setValue("otheramount", dynamicObject.getBigDecimal("other_amount"), rowIndex);
            model.setValue("flightnum", dynamicObject.getString("flight_num"), rowIndex);
            model.setValue("destination", dynamicObject.getString("destination"), rowIndex);
            model.setValue("placeofdeparture", dynamicObject.getString("place_of_departure"), rowIndex);
            model.setValue("airtime", dynamicObject.getString("air_time"), rowIndex);
            model.setValue("seatgrade", dynamicObject.getString("seat_grade"), rowIndex);
            model.setValue("carrier", dynamicObject.getString("carrier"), rowIndex);
            rowIndex++;
        }
        model.endInit();
        // The grid is redrawn explicitly after endInit so the client shows the rows written during
        // initialization.
        getView().updateView("entryentity");
    }
}
