/*
 * When new data is created, this fetches the rim_inv_transport records whose id equals the
 * invoiceid custom parameter and writes each into its own entryentity row. The snake_case query
 * fields are mapped to the grid's keys. Nothing is changed when the query finds no record.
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

public class IntransferOutTransportDetailPlugin extends AbstractFormPlugin {
	
	private final static String RIM_INV_TRANSPORT = "rim_inv_transport";

	@Override
	public void afterCreateNewData(EventObject e) {
		initData();

	}
	
	private void initData(){
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Throws if the opener left out invoiceid or passed a value that is not a whole number
		// within long range.
		QFilter invoiceidFilter = new QFilter("id", "=", Long.parseLong(customParams.get("invoiceid").toString()));
		String selectFields = "id,org,tax_org,invoice_type,invoice_code,invoice_no,passenger_name,transport_deduction," +
				"tax_period,effective_tax_amount,invoice_date,total_amount,total_tax_amount,tax_rate," +
				"time,station_get_on,station_get_off";
		DynamicObjectCollection query = QueryServiceHelper.query(RIM_INV_TRANSPORT, selectFields, new QFilter[]{invoiceidFilter});
		// Returning here keeps whatever rows the new form already had.
		if(CollectionUtils.isEmpty(query)){
			return;
		}
		IDataModel model = this.getModel();
		model.beginInit();
		
		// One new row per record is created after the old rows are deleted; with two records the
		// loop writes rows 0 and 1.
		model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity",query.size());
        int rowIndex = 0;
		for(DynamicObject dynamicObject:query){
			model.setValue("taxorg", dynamicObject.get("tax_org"), rowIndex);
			model.setValue("org", dynamicObject.get("org"), rowIndex);
			model.setValue("invoicetype", dynamicObject.get("invoice_type"), rowIndex);
			model.setValue("invoicecode", dynamicObject.getString("invoice_code"), rowIndex);
			model.setValue("invoiceno", dynamicObject.getString("invoice_no"), rowIndex);
			model.setValue("passengername", dynamicObject.getString("passenger_name"), rowIndex);
			model.setValue("transportdeduction", dynamicObject.getString("transport_deduction"), rowIndex);
			// Dates come from getDate and the total from getBigDecimal, so the grid cells get
			// typed values rather than text.
			model.setValue("taxperiod", dynamicObject.getDate("tax_period"), rowIndex);
			model.setValue("transportdeduction", dynamicObject.getString("transport_deduction"), rowIndex);
			model.setValue("totalamount", dynamicObject.getBigDecimal("total_amount"), rowIndex);
			model.setValue("invoicedate", dynamicObject.getDate("invoice_date"), rowIndex);
			// The time field is copied as a string, unlike invoice_date.
			model.setValue("time", dynamicObject.getString("time"), rowIndex);
			model.setValue("stationgeton", dynamicObject.getString("station_get_on"), rowIndex);
			model.setValue("stationgetoff", dynamicObject.getString("station_get_off"), rowIndex);
			rowIndex++;
		}
		
		// Refreshing entryentity shows the rows filled during init.
		model.endInit();
		this.getView().updateView("entryentity");
	}
}
