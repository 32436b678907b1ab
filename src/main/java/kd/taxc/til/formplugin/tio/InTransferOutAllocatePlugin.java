/*
 * Drives a popup grid for allocating amounts on til_in_transfer_out_bill records.
 * afterCreateNewData fills one grid row per bill entry, found through the "pkids" custom
 * parameter. In "look" mode it copies the stored figures and locks the grid; in "edit" mode it
 * computes them from the income summary service. Editing projectamount or sumincome recomputes
 * rate and then allocateamount, and the grid shows rate as a percentage. On OK, both amounts are
 * checked, the values are written back onto the loaded bills, and the bills are saved before the
 * parent list is refreshed.
 */
package kd.taxc.til.formplugin.tio;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.business.tio.InTransferOutAllocateService;

/**
 * 进项转出单分摊弹窗
 */
public class InTransferOutAllocatePlugin extends AbstractFormPlugin{
	
	/**
	 * Fills the shared static map on each construction; repeated puts only overwrite the same two
	 * entries. Row type "2" sums taxmethodtype "3" and row type "5" sums "4" and "5". Any other
	 * type sums nothing, so its project amount is zero.
	 */
	public InTransferOutAllocatePlugin() {
		mapper.put("2","3");
		mapper.put("5","4,5");
	}

    private static Log logger = LogFactory.getLog(InTransferOutAllocatePlugin.class);

    private static final String BTN_OK = "btnok";
    
    /**
     * Static, so all plugin instances share it; getMapItems reads it when summing project income.
     */
    private static final Map<String,String> mapper = new ConcurrentHashMap<>();
    
    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Routes every cell render of the grid through packageData so the rate column can be
        // formatted.
        entryGrid.addPackageDataListener(event -> packageData(event));
    }
    /**
     * 将比例列格式化为百分比显示
     */
    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject rowData = e.getRowData();
        if ("rate".equals(columnDesc.getKey())) {
            // The stored fraction is scaled to a percentage with two decimals, e.g. 0.3333 becomes
            // 33.33 and is shown as "33.33%".
            BigDecimal multiply = rowData.getBigDecimal("rate").multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
            e.setFormatValue(multiply.toString()+"%");
        }
    }
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        /**
         * 提交数据
         */
            if (BTN_OK.equals(control.getKey())){
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                // True for zero or negative amounts, which are rejected for both checked columns.
                Predicate<BigDecimal> decimalPredicate = amount -> amount.compareTo(BigDecimal.ZERO) <=0;
                // Collects the seq of every offending row so that one message lists them all, e.g.
                // "1,3".
                List<String> pjSeqs = entryentity.stream().filter(row -> decimalPredicate.test(row.getBigDecimal("projectamount"))).map(row -> row.getString("seq")).collect(Collectors.toList());
                if (pjSeqs.size() > 0){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行项目收入应该大于0，请修改数据", "InTransferOutAllocatePlugin_2", "taxc-til", new Object[0]),
                            pjSeqs.stream().collect(Collectors.joining(","))));
                    return;
                }
                List<String> sumIncomeSeqs = entryentity.stream().filter(row -> decimalPredicate.test(row.getBigDecimal("sumincome"))).map(row -> row.getString("seq")).collect(Collectors.toList());
                if (sumIncomeSeqs.size() > 0){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行收入总额应该大于0，请修改数据", "InTransferOutAllocatePlugin_1", "taxc-til", new Object[0]),
                            sumIncomeSeqs.stream().collect(Collectors.joining(","))));
                    return;
                }
                // Groups grid rows by their bill id string, so each loaded bill can find its own
                // rows by its primary key.
                Map<String, List<DynamicObject>> rowsByBillId = entryentity.stream().collect(Collectors.groupingBy(row -> row.getString("mainid")));
                DynamicObjectCollection saveDatas = new DynamicObjectCollection();
                DynamicObject[] dynamicObjectAry = BusinessDataServiceHelper.load(rowsByBillId.keySet().toArray(), EntityMetadataCache.getDataEntityType("til_in_transfer_out_bill"));
                if (dynamicObjectAry != null ){
                    for (DynamicObject dynamicObject : dynamicObjectAry) {
                        // Every bill that is loaded is given allocate state "3", whatever its rows
                        // contain.
                        dynamicObject.set("allocatestate","3");
                        DynamicObjectCollection billEntryRows = dynamicObject.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entryRow : billEntryRows){
                            // Matches a bill entry to its grid row by entityid; every entry of a
                            // loaded bill needs a matching row, or get() throws.
                            DynamicObject filterObj = rowsByBillId.get(dynamicObject.getPkValue().toString()).stream().filter(row -> row.getLong("entityid") == entryRow.getLong("id")).findFirst().get();
                            entryRow.set("projectamount",filterObj.getBigDecimal("projectamount"));
                            entryRow.set("sumincome",filterObj.getBigDecimal("sumincome"));
                            // The grid's allocateamount is stored in the bill entry's amount
                            // field.
                            entryRow.set("amount",filterObj.getBigDecimal("allocateamount"));
                            entryRow.set("type",filterObj.getString("type"));
                        }
                        saveDatas.add(dynamicObject);
                    }
                }
                this.getView().close();
                SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
                // After saving, the parent's bill list is reloaded and the action is pushed to the
                // parent view so the new state shows there.
                BillList billList = this.getView().getParentView().getControl("billlistap");
                billList.refreshData();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        
    }

    @Override public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is used, for both the field check and the row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Only these two inputs trigger recomputation; changes to other fields, including the rate
        // and allocateamount written here, just refresh the grid.
        if ("projectamount".equals(name) || "sumincome".equals(name)){
            setRateValue(e);
            // Runs after setRateValue because it reads the rate just written; if the rate was
            // rejected, it uses the row's previous rate.
            setAllocateamount(rowIndex);
        }
        this.getView().updateView("entryentity");
        this.getView().sendFormAction(this.getView());
    }

    private void setRateValue(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal projectamount =(BigDecimal) this.getModel().getValue("projectamount",rowIndex);
        BigDecimal sumincome =(BigDecimal) this.getModel().getValue("sumincome",rowIndex);
        // A zero total income would make the division fail, so the rate is forced to 0 instead.
        if (sumincome.compareTo(BigDecimal.ZERO) == 0){
            this.getModel().setValue("rate",BigDecimal.ZERO,rowIndex);
            return;
        }
        // Scale 4 rounded half up, e.g. 1 / 3 gives 0.3333. The grid then shows
        // this as 33.33%.
        BigDecimal rate = projectamount.divide(sumincome,4,RoundingMode.HALF_UP);
        // A rate above 1 means the project amount exceeds total income, e.g. 150 / 100 = 1.5; the
        // edit is undone and the rate is left unchanged.
        if (rate.compareTo(BigDecimal.ONE) > 0){
            this.getView().showErrorNotification(ResManager.loadKDString("分摊税额应小于等于本次登记税额，请修改数据","InTransferOutAllocatePlugin_0", "taxc-til", new Object[0]));
            rollbackPropertyChange(e);
            return;
        }
        this.getModel().setValue("rate",rate,rowIndex);
    }

    private void setAllocateamount(int rowIndex){
        BigDecimal signtaxamount =(BigDecimal) this.getModel().getValue("signtaxamount",rowIndex);
        BigDecimal rate =(BigDecimal)  this.getModel().getValue("rate",rowIndex);
        // Not rounded: for example 1000 × 0.3333 gives 333.3000.
        BigDecimal allocateamount = signtaxamount.multiply(rate);
        this.getModel().setValue("allocateamount",allocateamount,rowIndex);
    }

    /**
     * 弹窗数据赋值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller passes "type" ("look" or "edit") and "pkids", the ids of the selected bills.
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String type =((String) customParams.get("type"));
        List<Long> pkids = ((List<Long>) customParams.get("pkids"));
        // Selecting entry fields flattens the result to one row per bill entry, so seq, entityid
        // and the amounts are per entry while the header fields repeat.
        String selectFields = "id,org,checkorg,billno,datasource,transferdate,signamount,signtype,projecttype,entryentity.id as entityid ," +
                "entryentity.seq as seq ,entryentity.type as type,entryentity.amount as amount, " +
                "entryentity.projectamount as projectamount,entryentity.sumincome as sumincome";
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("til_in_transfer_out_bill", selectFields, new QFilter[]{new QFilter("id","in",pkids)});
        // With no matching bills the grid is left as it was created.
        if (dynamicObjects.size() ==0){
            return;
        }
        IDataModel model = this.getModel();
        // The grid is cleared and rebuilt with exactly one row per query result, so the running
        // index lines up with the result order.
        model.beginInit();
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity",dynamicObjects.size());
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            this.getModel().setValue("mainid",dynamicObject.get("id"),index);
            this.getModel().setValue("org",dynamicObject.get("org"),index);
            this.getModel().setValue("checkorg",dynamicObject.get("checkorg"),index);
            this.getModel().setValue("billno",dynamicObject.getString("billno"),index);
            this.getModel().setValue("datasource",dynamicObject.getString("datasource"),index);
            this.getModel().setValue("transferdate",dynamicObject.getDate("transferdate"),index);
            this.getModel().setValue("signtaxamount",dynamicObject.getBigDecimal("signamount"),index);
            this.getModel().setValue("signtype",dynamicObject.getString("signtype"),index);
            this.getModel().setValue("projecttype",dynamicObject.getString("projecttype"),index);
            this.getModel().setValue("entityid",dynamicObject.getLong("entityid"),index);
            // Read-only mode shows the saved figures and recomputes only the rate; for a type
            // other than "look" or "edit", only the header fields are filled.
            if (type.equals("look")){
                this.getModel().setValue("type",dynamicObject.getString("type"),index);
                this.getModel().setValue("projectamount",dynamicObject.getBigDecimal("projectamount"),index);
                this.getModel().setValue("sumincome",dynamicObject.getBigDecimal("sumincome"),index);
                BigDecimal rate = getRate(dynamicObject.getBigDecimal("projectamount"), dynamicObject.getBigDecimal("sumincome"));
                this.getModel().setValue("rate",rate,index);
                this.getModel().setValue("allocateamount",dynamicObject.getBigDecimal("amount"),index);
                this.getView().setEnable(false, "entryentity");
            }else if(type.equals("edit")){
                // The project amount sums taxamount over summary rows whose taxmethodtype is
                // mapped from the row type, and total income sums all rows. For example, type "5"
                // with rows 3:100, 4:50 and 5:30 gives 80 / 180 = 0.4444.
                DynamicObjectCollection incomeSummary = InTransferOutAllocateService.getIncomeSummary(dynamicObject);
                String jxType = getType(dynamicObject);
                this.getModel().setValue("type",jxType,index);
                BigDecimal projectamount = incomeSummary.stream().filter(row -> getMapItems(jxType).contains(row.getString("taxmethodtype"))).map(row -> row.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                this.getModel().setValue("projectamount",projectamount,index);
                BigDecimal sumincome = incomeSummary.stream().map(row -> row.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                this.getModel().setValue("sumincome",sumincome,index);
                BigDecimal rate = getRate(projectamount, sumincome);
                this.getModel().setValue("rate",rate,index);
                // The allocated amount is the bill's signamount times the rounded rate, the same
                // rule as setAllocateamount.
                this.getModel().setValue("allocateamount",dynamicObject.getBigDecimal("signamount").multiply(rate),index);
            }
            index ++;
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Picks the row type from the bill's projecttype: "4" depends on the entry seq, "3" gives "5",
     * and "2" gives "2". Any other projecttype keeps the entry's stored type.
     */
    private String getType(DynamicObject dynamicObject) {
        String projecttype = dynamicObject.getString("projecttype");
        if ("4".equals(projecttype)){
            return getRowType(dynamicObject.getInt("seq"));
        }
        if ("3".equals(projecttype)){
            return "5";
        }
        if ("2".equals(projecttype)){
            return "2";
        }
        return dynamicObject.getString("type");
    }

    /**
     * Seq 1 maps to "2" and seq 2 to "5"; any other seq gives null.
     */
    private String getRowType(int seq) {
        Map<Integer,String> rowMap = new HashMap();
        rowMap.put(1,"2");
        rowMap.put(2,"5");
        return rowMap.get(seq);
    }


    /**
     * Uses the same four-decimal HALF_UP division and zero-income rule as setRateValue, but with
     * no upper limit of 1.
     */
    private BigDecimal getRate(BigDecimal projectamount,BigDecimal sumincome){
        if (sumincome.compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO;
        }
        return projectamount.divide(sumincome,4,RoundingMode.HALF_UP);
    }
    
    /**
     * Splits the mapped comma list into codes; a type with no entry gives an empty list, which no
     * summary row matches.
     */
    private List getMapItems(String type) {
    	String mappedCodes = mapper.get(type);
    	if(StringUtil.isBlank(mappedCodes)) {
    		return Lists.newArrayList();
    	}
    	return Arrays.stream(mappedCodes.split(",")).collect(Collectors.toList());
    }

    /**
     * 回滚一下最后一处调整
     */
    private void rollbackPropertyChange(PropertyChangedArgs args){
        // Writes the first change's old value back into the same field and row, undoing the edit
        // that setRateValue rejected.
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        this.getModel().setValue(name,oldValue,rowIndex);
    }
}
