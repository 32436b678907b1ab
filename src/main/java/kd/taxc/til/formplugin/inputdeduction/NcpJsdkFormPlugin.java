/*
 * Lets the user pick source documents from one of several bill lists, or type a purchase price by
 * hand, and turns the amount into a deduction by multiplying it by the chosen tax rate. The result
 * is saved as a til_jxdk_ncpjsdk_bill record. List events and property changes call calPanelData
 * or calDktax to refresh the totals on the form. Changes to the org, the data source or the period
 * call setFiltersAndRefresh, which rebuilds the list filter from three parts: the org, the enum's
 * preset filter, and a query scheme read from the page cache or else the default scheme. The page
 * cache holds three pieces of shared state: a flag that swallows one org change, the id of the
 * last saved bill, and the scheme map under "writeOffPageFilter". Before writing, save checks the
 * selected ids against entries of earlier bills through queryHistory.
 */
package kd.taxc.til.formplugin.inputdeduction;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.formplugin.inputdeduction.enums.NcpJsdkFormEnum;
import kd.taxc.til.formplugin.queryscheme.SchemeSaveHolder;

/**
 * 农产品计算抵扣表单插件
 */
public class NcpJsdkFormPlugin extends AbstractFormPlugin implements ListRowClickListener {
    /**
     * Instance logger; it records the scheme filter applied in setCacheQueryPlanFilter and the
     * cached scheme map after the query-condition dialog closes.
     */
    private Log Logger = LogFactory.getLog(NcpJsdkFormPlugin.class);
    /**
     * Entity written by save and searched by queryHistory for earlier deductions of the same
     * source ids.
     */
    public static final String BILL_ENTITY = "til_jxdk_ncpjsdk_bill";
    /**
     * Page-cache key whose value "false" makes the next org propertyChanged return at once and
     * reset the key to "true"; it is set just before the org is put back in code.
     */
    public static final String CACHE_CHANGE_FLAGE = "cache_change_flag";
    /**
     * Page-cache key holding the id of the bill saved last; when it is empty, save creates a new
     * bill and checkPTFP adds the current rate to the history.
     */
    public static final String CACHE_ID_FLAGE = "cache_id_flag";
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    /**
     * Container of the source-list panels; it is hidden in manual-entry mode.
     */
    public static final String ZYFPPANLE = "zyfppanle";
    /**
     * Keys of the four list panels; the data source decides which one is shown.
     */
    public static final String FLEXPANELAP = "advconap";
    public static final String FLEXPANELAP_1 = "advconap1";
    public static final String FLEXPANELAP_2 = "advconap2";
    public static final String FLEXPANELAP_3 = "advconap3";
    public static final String DKTAX = "dktax";
    public static final String NCPMJ = "ncpmj";
    public static final String ISSDXZ = "issdxz";
    public static final String TAXRATE = "taxrate";
    public static final String ORG = "org";
    public static final String TAXPERIOD = "taxperiod";
    /**
     * Upper bound on the summed tax rates recorded for one source id in checkPTFP.
     */
    public static final double PERCENT10 = 0.1;
    private static final String SAVE = "save";



    /**
     * Hooks every list named by the enum so that row clicks, select-all and clear-selection all
     * recalculate the totals, and so that setFilter adds this form's conditions whenever a list
     * loads. An enum constant whose key has no control on the form is skipped by the null check.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (NcpJsdkFormEnum value : NcpJsdkFormEnum.values()) {
            BillList billList = this.getControl(value.getFlexKey());
            if (null != billList){
                billList.addListRowClickListener(this);
                billList.addSetFilterListener(this::setFilter);
                billList.addListRowSelectAllListeners(this::acceptSelectAll);
                billList.addClearSelectionListener(this::acceptClearSelect);
            }
        }
        // Toolbar clicks reach itemClick: save and the four querycondition buttons.
        addItemClickListeners("toolbarap", "advcontoolbarap","advcontoolbarap1","advcontoolbarap2","advcontoolbarap3");
    }

    /**
     * 全选
     * @param event
     */
    public void acceptSelectAll(ListRowSelectAllEvent event) {
        // Select-all changes the selection without a row click, so the totals are recalculated
        // here as well.
        calPanelData(getDataSourceNumber());
    }

    /**
     * 取消全选
     * @param event
     */
    public void acceptClearSelect(EventObject event) {
        calPanelData(getDataSourceNumber());
    }

    /**
     * Called each time a list builds its query: it appends the org filter, the data source's
     * preset filter and the active scheme filter to the event's list. With no org chosen, or an
     * empty org id, nothing is added.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();

        DynamicObject value = (DynamicObject) this.getModel().getValue(ORG);
        if (value != null) {
            String orgid = value.getString("id");
            if (StringUtil.isNotEmpty(orgid)) {
                //按税务组织过滤
                QFilter orgFilter = new QFilter("tax_org", "=", Long.valueOf(orgid));
                qFilters.add(orgFilter);
                //数据源预置的过滤条件
                qFilters.add(NcpJsdkFormEnum.getEnumByDataSource(getDataSourceNumber()).getFilter());
                //查询已缓存的查询方案
                QFilter queryConditionPlanFilter = getQueryPlanFilter();
                if (null != queryConditionPlanFilter){
                    qFilters.add(queryConditionPlanFilter);
                }
            }
        }

    }

    /**
     * Only clicks raised by a BillList change the totals.
     */
    public void listRowClick(ListRowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof BillList) {
            calPanelData(getDataSourceNumber());
        }
    }

    /**
     * 重新计算总页签的数据
     */
    private  void calPanelData(String dataSource) {
        //数据源没有对应的列表时直接返回
        NcpJsdkFormEnum enumByDataSource = NcpJsdkFormEnum.getEnumByDataSource(dataSource);
        // Stops when the data source maps to an enum entry with an empty list key, so that no
        // control lookup is made for a list that does not exist.
        if ("" == enumByDataSource.getFlexKey()) {return;}

        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal deductAmount = BigDecimal.ZERO;

        // Totals come only from the list that belongs to the current data source.
        ListSelectedRowCollection selectedRows = getSelectedRows(enumByDataSource.getFlexKey());
        if (selectedRows.size() > 0) {
            Object taxrate = this.getModel().getValue(TAXRATE);
            // A rate that is null or blank yields a deduction of zero while the price total is
            // still filled in.
            boolean hasTaxrate = taxrate != null && StringUtils.isNotEmpty(taxrate.toString());

            // Duplicate primary keys are dropped, so each source bill is counted once, both in the
            // amount query and in the ygxfp count.
            List<Object> selectedIds = selectedRows.stream().map(row -> row.getPrimaryKeyValue()).distinct().collect(Collectors.toList());
            //本期待抵扣的农产品买价合计
            BigDecimal amount = caculateSumAmount(enumByDataSource,selectedIds);

            sumAmount = sumAmount.add(amount);
            if (hasTaxrate) {
                BigDecimal taxrateDecimal = new BigDecimal(taxrate.toString());
                // Worked example: an amount of 12345.67 at rate 0.09 gives 1111.1103, which is
                // rounded half-up to 1111.11.
                deductAmount = deductAmount.add(amount.multiply(taxrateDecimal).setScale(2, BigDecimal.ROUND_HALF_UP));
            }
            //当前抵扣凭证份数
            this.getModel().setValue("ygxfp", selectedIds.size());
            this.getModel().setValue("sumamount", sumAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            //农产品买价
            this.getModel().setValue(NCPMJ, sumAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            if(hasTaxrate) {
                //本期本次抵扣额
                this.getModel().setValue("jsdke", deductAmount);
                this.getModel().setValue("dktax", deductAmount);
            }else{
                //本期本次抵扣额
                this.getModel().setValue("jsdke", BigDecimal.ZERO);
                this.getModel().setValue("dktax", BigDecimal.ZERO);
            }

        } else {
            //本期本次抵扣额
            this.getModel().setValue("jsdke", BigDecimal.ZERO);
            this.getModel().setValue("sumamount", BigDecimal.ZERO);
            this.getModel().setValue("dktax", BigDecimal.ZERO);
            this.getModel().setValue(NCPMJ, BigDecimal.ZERO);
            this.getModel().setValue("ygxfp", 0);
        }
    }

    /**
     * Expects a BillList control under the given key; the null check in registerListener is not
     * repeated here.
     */
    private ListSelectedRowCollection getSelectedRows(String billlistap) {
        BillList billList = this.getControl(billlistap);
        return billList.getSelectedRows();
    }

    /**
     * Queries the data source entity for the given ids and sums detailamount over every row
     * returned; an empty result gives BigDecimal.ZERO.
     */
    private BigDecimal caculateSumAmount(NcpJsdkFormEnum formEnum,List<Object> ids) {
        //汇总所选数据的明细金额
        DynamicObjectCollection collection = QueryServiceHelper.query(formEnum.getEntityName(),
                                formEnum.getSelectFields(), new QFilter("id", "in", ids).toArray());
        return collection.stream().map(item -> item.getBigDecimal("detailamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 按id查询数据源数据
     * @param ids ids
     * @param formEnum 数据源
     * @return 数据源数据
     */
    public DynamicObjectCollection queryDatasourceByIds(List<Object> ids,NcpJsdkFormEnum formEnum) {
        // Runs the same query as caculateSumAmount but returns the rows themselves; save uses it
        // to split rows by purpose and to build the entry rows.
        return QueryServiceHelper.query(formEnum.getEntityName(),
                formEnum.getSelectFields(), new QFilter("id", "in", ids).toArray());
    }

    /**
     * A missing primaryKey custom parameter means a new calculation; otherwise the saved bill with
     * that key is loaded for viewing.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (Objects.isNull(customParams.get("primaryKey"))) {
            //隐藏其他单据的数据源，默认第一个单据数据源可选择
            this.getView().setVisible(Boolean.TRUE, ZYFPPANLE, FLEXPANELAP_1);
            this.getView().setVisible(Boolean.FALSE, FLEXPANELAP, FLEXPANELAP_2, FLEXPANELAP_3);
            this.getView().setVisible(Boolean.TRUE, "datasources");
            //手动填写的字段
            this.getView().setVisible(Boolean.FALSE, NCPMJ, DKTAX);

            // The default period is the first day of the previous month; for example, a form
            // opened in mid-March gets 1 March of... the first day of February.
            this.getModel().setValue(TAXPERIOD, DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)));
            // The org arrives as a string custom parameter and is parsed with Long.valueOf, so it
            // must be numeric.
            String org = (String)this.getView().getFormShowParameter().getCustomParam(ORG);
            if (StringUtil.isNotEmpty(org)) {
                // 查询 org 是否有权访问增值税
                boolean checkResult = LicenseCheckServiceHelper.check(org, this.getView(), "tcvat");
                // A true result from the license check clears the org, and the list is filtered
                // with tax_org = 0 instead of the passed org.
                if (checkResult) {
                    this.getModel().setValue(ORG, null);
                    //刷新表单过滤条件
                    setFiltersAndRefresh(Long.valueOf(0));
                    return;
                }
                this.getModel().setValue(ORG, Long.valueOf(org));
                //刷新表单过滤条件
                setFiltersAndRefresh(Long.valueOf(org));
            }
        } else {
            // Editing path: the loaded bill supplies the org, period, rate and mode. Save is
            // hidden in both modes, so the view is read-only.
            Long primaryKey = (Long)customParams.get("primaryKey");
            DynamicObject one = BusinessDataServiceHelper.loadSingle(primaryKey, BILL_ENTITY);
            DynamicObject orgObj = one.getDynamicObject(ORG);
            if (orgObj != null) {
                // 查询 org 是否有权访问增值税
                boolean checkResult = OrgCheckUtil.check(this.getView(), orgObj.get("id")
                        .toString(), "tcvat", "zzs");
                // A true result from the org check leaves the org empty and stops before any other
                // field or list is filled.
                if (checkResult) {
                    this.getModel().setValue(ORG, null);
                    return;
                }
            }
            this.getModel().setValue(ORG, orgObj);
            this.getModel().setValue(TAXPERIOD, one.get("taxperiod"));
            this.getModel().setValue(TAXRATE, one.get("taxrate"));
            this.getModel().setValue(ISSDXZ, one.get("issdxz"));

            // Manual-entry bills show the typed price and deduction; selection bills show their
            // data source and a disabled list panel.
            if (one.getBoolean("issdxz")) {//选中
                this.getView().setVisible(Boolean.FALSE, SAVE, "datasources", ZYFPPANLE);
                this.getModel().setValue(NCPMJ, one.get(NCPMJ));
                this.getModel().setValue(DKTAX, one.get(DKTAX));
            } else {
                this.getView().setVisible(Boolean.FALSE, SAVE, NCPMJ, DKTAX);
                this.getModel().setValue("datasources", one.get("datasources"));
                this.getView().setEnable(Boolean.FALSE, ZYFPPANLE);
            }

            DynamicObjectCollection entryentity = one.getDynamicObjectCollection("entryentity");
            List<Long> ids = entryentity.stream().map(entryRow -> entryRow.getLong("dataid")).collect(Collectors.toList());
            // The list is limited to the source ids stored in the bill's entries, and the panel
            // key returned by this call is the only panel left visible.
            String opend = setFiltersAndRefresh(ids);
            List<String> list = Lists.newArrayList(FLEXPANELAP, FLEXPANELAP_1, FLEXPANELAP_2, FLEXPANELAP_3);
            list.remove(opend);
            this.getView().setVisible(false, list.toArray(new String[0]));
        }
    }

    /**
     * Returns an empty mutable map when nothing is cached, so updateQueryPlanCache can always put
     * entries and write the map back.
     */
    private Map<String, String> getCacheValue(String cacheKey) {
        String cacheValueStr = this.getPageCache().get(cacheKey);
        if(StringUtils.isEmpty(cacheValueStr)) {
            return new HashMap<>(1);
        }

        return SerializationUtils.fromJsonString(cacheValueStr, Map.class);
    }


    /**
     * 从缓存中查询已选中的查询方案
     */
    private Map<String,String> getAllQueryPlanCache(String cacheKey){
        //从缓存中获取数据
        String cacheValueStr = this.getPageCache().get(cacheKey);
        if (StringUtils.isBlank(cacheValueStr)){
            return null;
        }
        return SerializationUtils.fromJsonString(cacheValueStr,Map.class);
    }

    /**
     * 获取缓存中的查询方案  缓存的key规则(数据源+页签)
     * @param cacheKey
     * @param pageKey
     * @return 选中的查询方案的过滤条件，没有时为 null
     */
    private String getPageFilterCacheValue(String cacheKey,String pageKey){
        if (!"writeOffPageFilter".equals(cacheKey)){
            return null;
        }
        Map<String, String> cacheValueMap = this.getAllQueryPlanCache(cacheKey);
        if(cacheValueMap == null || cacheValueMap.isEmpty()) {
            return null;
        }
        String filterText = cacheValueMap.get(pageKey);
        if(null == filterText){
            return null;
        }
        Map<String,Object> filterRowMap = SerializationUtils.fromJsonString(filterText, Map.class);
        List<LinkedHashMap<String,String>> filterRow = (List)filterRowMap.get("filterRow");
        if(filterRow.size() == 0){
            return null;
        }
        return filterText;
    }

    /**
     * Handles the org-switch confirmation raised in propertyChanged. The custom value is the
     * previous org id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String customVaule = event.getCustomVaule();
        String callBackId = event.getCallBackId();
        if ("org".equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                Object value = this.getModel().getValue(ORG);
                if (value != null) {

                    // Yes keeps the new org: the list is refiltered and the totals are
                    // recalculated for the current mode.
                    setFiltersAndRefresh(((DynamicObject) value).get("id"));

                    if (Boolean.FALSE.equals(this.getModel().getValue(ISSDXZ))) {
                        calPanelData(getDataSourceNumber());
                    } else {
                        calDktax(this.getModel().getValue(TAXRATE), this.getModel().getValue(NCPMJ));
                    }
                }
            } else {
                // Cancel sets the flag first, so the propertyChanged fired by restoring the
                // previous org returns early instead of asking again.
                this.getPageCache().put(CACHE_CHANGE_FLAGE, FALSE);
                this.getModel().setValue(ORG, Long.valueOf(customVaule));
            }
        }
    }

    /**
     * Save is cancelled when the chosen org is not an approved tax main org; with no org chosen,
     * the save is not blocked here.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("save".equals(itemKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null && ! TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "NcpJsdkFormPlugin_0", "taxc-til", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Reads only the first change in the set, so it expects at least one change entry.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();

        if (ORG.equals(e.getProperty().getName())) {

            // 处理在组织切换时，向数据库获取相关数据前主动修改出现propertyChanged事件导致方法重复执行
            if (FALSE.equals(this.getPageCache().get(CACHE_CHANGE_FLAGE))) {
                this.getPageCache().put(CACHE_CHANGE_FLAGE, TRUE);
                return;
            }

            DynamicObject newValue1 = (DynamicObject) newValue;
            if (newValue1 != null && newValue1.get("id") != null) {
                // 查询 org 是否有权访问增值税
                boolean checkResult = LicenseCheckServiceHelper.check(newValue1.get("id"), this.getView(), "tcvat");
                // When the license check fails, the old org is put back with the suppression flag
                // set, so no confirmation is shown for the revert.
                if (checkResult) {
                    this.getPageCache().put(CACHE_CHANGE_FLAGE, FALSE);
                    this.getModel().setValue(ORG, oldValue);
                    return;
                }
            }

            // 原组织不为空时，切换组织前弹出确认提示
            if (oldValue != null) {
                // The previous org id is carried as the custom value so that Cancel can restore
                // it.
                this.showConfirmTips(ORG, ResManager.loadKDString("组织切换，将清除单据信息，是否确认切换？",
                        "NcpJsdkFormPlugin_1", "taxc-til", new Object[0]), ((DynamicObject) oldValue).getString("id"));
            } else {
                // The first org choice needs no confirmation; the list is filtered and the totals
                // are recalculated at once.
                if (newValue != null) {
                    setFiltersAndRefresh(newValue1.get("id"));

                    if (Boolean.FALSE.equals(this.getModel().getValue(ISSDXZ))) {
                        calPanelData(getDataSourceNumber());
                    } else {
                        calDktax(this.getModel().getValue(TAXRATE), this.getModel().getValue(NCPMJ));
                    }
                }
            }


        } else if (NCPMJ.equals(e.getProperty().getName())) {
            // In manual mode, editing the price recomputes the deduction. Example: a price of 5000
            // at rate 0.09 gives 450.00.
            Object taxrate = this.getModel().getValue(TAXRATE);

            if (newValue != null && taxrate != null) {
                BigDecimal taxrateDecimal = new BigDecimal(taxrate.toString());
                BigDecimal dktax = taxrateDecimal.multiply((BigDecimal) newValue).setScale(2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue(DKTAX, dktax);
            }
        } else if (TAXRATE.equals(e.getProperty().getName())) {
            // In selection mode the rate change flows through the panel totals; in manual mode
            // only dktax is recomputed, and only when both values are present.
            if (Boolean.FALSE.equals(this.getModel().getValue(ISSDXZ))) {
                //计算抵扣
                calPanelData(getDataSourceNumber());
            } else {
                Object ncpmj = this.getModel().getValue(NCPMJ);

                if (newValue != null && ncpmj != null) {
                    calDktax(newValue, ncpmj);
                }
            }
        } else if (ISSDXZ.equals(e.getProperty().getName())) {
            // Back to selection mode: the data source is reset to "3", its list is shown, its old
            // selection is cleared and the totals are recomputed from nothing.
            if ( Boolean.FALSE.equals(newValue)) {
                this.getView().setVisible(Boolean.TRUE, ZYFPPANLE, FLEXPANELAP_1);
                this.getView().setVisible(Boolean.FALSE, FLEXPANELAP, FLEXPANELAP_2, FLEXPANELAP_3);
                this.getView().setVisible(Boolean.TRUE, "datasources");
                this.getView().setVisible(Boolean.FALSE, NCPMJ, DKTAX);

                this.getModel().setValue("datasources", "3");

                FieldEdit control = this.getControl(NCPMJ);
                control.setMustInput(false);
                BillList billList = this.getControl(NcpJsdkFormEnum.getEnumByDataSource("3").getFlexKey());
                //清空已选择的行
                billList.clearSelection();
                calPanelData("3");

            } else {
                // Manual mode hides the lists and the data source field, makes the price mandatory
                // and zeroes both manual fields.
                this.getView().setVisible(Boolean.FALSE, ZYFPPANLE, "datasources");
                this.getView().setVisible(Boolean.TRUE, NCPMJ, DKTAX);
                FieldEdit control = this.getControl(NCPMJ);
                control.setMustInput(Boolean.TRUE);

                this.getModel().setValue(NCPMJ, BigDecimal.ZERO);
                this.getModel().setValue(DKTAX, BigDecimal.ZERO);
            }
        } else if ("datasources".equals(e.getProperty().getName())) {
            //选择的是源单实体，变更数据源面板
            String number = newValue == null ? "" : newValue.toString();

            Object value = this.getModel().getValue(ORG);
            // 未选择组织时不处理
            if (Objects.isNull(value)) {return;}

            // Each data source shows exactly one list panel: "3" shows advconap1, "4" shows
            // advconap, and "26" and "27" show advconap3. Any other value returns early, before
            // refresh, recalculation or the cache reset at the end.
            switch (number) {
                case "3":
                    this.getView().setVisible(Boolean.TRUE, ZYFPPANLE, FLEXPANELAP_1);
                    this.getView().setVisible(Boolean.FALSE, FLEXPANELAP, FLEXPANELAP_2, FLEXPANELAP_3);
                    break;
                case "4":
                    this.getView().setVisible(Boolean.TRUE, ZYFPPANLE, FLEXPANELAP);
                    this.getView().setVisible(Boolean.FALSE, FLEXPANELAP_1, FLEXPANELAP_2, FLEXPANELAP_3);
                    break;
                case "26":
                case "27":
                    this.getView().setVisible(Boolean.TRUE, ZYFPPANLE, FLEXPANELAP_3);
                    this.getView().setVisible(Boolean.FALSE, FLEXPANELAP, FLEXPANELAP_1, FLEXPANELAP_2);
                    break;
                default:
                    //其他的数据源暂时不处理
                    return;
            }

            setFiltersAndRefresh(((DynamicObject) value).getLong("id"));
            calPanelData(number);
        }
        // This is a separate if, not part of the else-if chain, so the period is checked after
        // every property branch; a new period refilters the list and recomputes the totals.
        if (TAXPERIOD.equals(e.getProperty().getName())) {
            Object value = this.getModel().getValue(ORG);
            // 未选择组织时不处理
            if (Objects.isNull(value)) {return;}
            setFiltersAndRefresh(((DynamicObject) value).getLong("id"));
            calPanelData(getDataSourceNumber());
        }
        // Forgets the last saved id, so the next save creates a new bill. The early returns above
        // skip this reset.
        this.getPageCache().put(CACHE_ID_FLAGE, null);
    }

    /**
     * Does nothing unless the rate is non-empty and the price is non-null; the price must be a
     * BigDecimal for the cast.
     */
    private void calDktax(Object taxrateObj, Object ncpmj) {
        if (taxrateObj != null && StringUtil.isNotEmpty(taxrateObj.toString()) && ncpmj != null) {

            BigDecimal taxrate = new BigDecimal(taxrateObj.toString());
            BigDecimal dktax = taxrate.multiply((BigDecimal) ncpmj).setScale(2, BigDecimal.ROUND_HALF_UP);
            this.getModel().setValue(DKTAX, dktax);
        }
    }

    /**
     * The backKey becomes the callBackId that confirmCallBack matches, and the Cancel and Yes
     * buttons are relabelled from resources.
     */
    private void showConfirmTips(String backKey, String msg, String customValue) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(backKey, this);

        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "NcpJsdkFormPlugin_2", "taxc-til", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确认", "NcpJsdkFormPlugin_3", "taxc-til", new Object[0]));
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, customValue);
    }

    /**
     * 设置过滤条件
     * @param id
     */
    private void setFiltersAndRefresh(Object id) {
        //查询到以选择的数据源页签
        String source = this.getModel().getValue("datasources").toString();
        // datasources must hold a value, since toString is called on it above. The selection is
        // cleared first, then the org, preset and scheme filters are joined into one, and the list
        // is refreshed last in setCacheQueryPlanFilter.
        NcpJsdkFormEnum enumByDataSource = NcpJsdkFormEnum.getEnumByDataSource(source);

        // Finds the list for the selected data source, so the chosen data source must map to an
        // existing list control.
        BillList billList = this.getControl(enumByDataSource.getFlexKey());
        //清空已经选择的行
        billList.clearSelection();

        // Matches tax_org against the given id as passed; callers send a Long or the org object's
        // id.
        QFilter orgFilter = new QFilter("tax_org", "=", id);

        //数据源预置的过滤条件
        billList.getFilterParameter().setFilter(orgFilter.and(enumByDataSource.getFilter()));

        //查询已缓存的查询方案
        this.setCacheQueryPlanFilter(billList);
    }

    /**
     * 设置查询方案过滤条件并刷新列表
     */
    private void setCacheQueryPlanFilter(BillList billList){
        // When a scheme filter exists, it is ANDed onto the org-plus-preset filter that
        // setFiltersAndRefresh has just set; otherwise that filter stands alone.
        QFilter queryConditionPlanFilter = this.getQueryPlanFilter();
        Logger.info("billListQueryPlan =====" + "{}", queryConditionPlanFilter);
        if(null != queryConditionPlanFilter){
            billList.getFilterParameter().setFilter(billList.getFilterParameter().getFilter().and(queryConditionPlanFilter));
        }
        // The refresh comes last so the list loads with the combined filter.
        billList.refresh();
    }

    /**
     * A cached scheme for the current data source and list takes priority; the saved default
     * scheme is used only when nothing usable is cached.
     */
    private QFilter getQueryPlanFilter(){
        String datasources = (String)this.getModel().getValue("datasources");

        //从缓存中获取
        QFilter cacheQueryPlanFilter = queryCacheQueryPlanFilter(datasources);
        if(null != cacheQueryPlanFilter){
            return cacheQueryPlanFilter;
        }

        //获取默认方案
        return queryDefaultSchemeFilter(datasources);
    }

    private QFilter queryCacheQueryPlanFilter(String datasources){
        NcpJsdkFormEnum enumByDataSource = NcpJsdkFormEnum.getEnumByDataSource(datasources);

        //列表标识
        String listKey = enumByDataSource.getFlexKey();
        //单据实体
        String billEntity = enumByDataSource.getEntityName();

        //从缓存中获取
        String pageFilterCacheValue = this.getPageFilterCacheValue("writeOffPageFilter", datasources + listKey);
        if (StringUtil.isNotBlank(pageFilterCacheValue)) {
            return FilterBuilderUtils.filterTextToQfilter(billEntity, pageFilterCacheValue);
        }
        return null;
    }

    private QFilter queryDefaultSchemeFilter(String datasources) {
        NcpJsdkFormEnum enumByDataSource = NcpJsdkFormEnum.getEnumByDataSource(datasources);
        //单据实体
        String billEntity = enumByDataSource.getEntityName();

        //获取默认方案
        SchemeSaveHolder schemeSaveHolder = new SchemeSaveHolder(this.getView());
        schemeSaveHolder.setFormId("til_query_condition");
        // Reads the saved default scheme of til_query_condition for the same data-source-plus-list
        // key.
        DynamicObjectCollection saveSchemeListDataExt = schemeSaveHolder.getDefaultScheme("til_query_condition", datasources + enumByDataSource.getFlexKey());
        if (!CollectionUtils.isEmpty(saveSchemeListDataExt)) {
            // Only the first default scheme is used; its schemestr_tag holds a serialized form
            // whose filtervalue field carries the filter text.
            String filterValue = saveSchemeListDataExt.get(0).getString("schemestr_tag");
            // filterstring反序列化
            DynamicObject dbFormDataDyc = schemeSaveHolder.toDynamicObject(filterValue);
            return FilterBuilderUtils.filterTextToQfilter(billEntity, dbFormDataDyc.getString("filtervalue"));
        }
        return null;
    }

    /**
     * Edit-mode variant: the list shows only the given ids, with no org, preset or scheme filter,
     * and the panel key of the data source is returned to the caller.
     */
    private String setFiltersAndRefresh(List<Long> ids) {
        //查询到以选择的数据源页签
        String source = this.getModel().getValue("datasources").toString();
        NcpJsdkFormEnum enumByDataSource = NcpJsdkFormEnum.getEnumByDataSource(source);

        BillList billList = this.getControl(enumByDataSource.getFlexKey());
        //清空已经选择的行
        billList.clearSelection();
        billList.getFilterParameter().setFilter(new QFilter("id", "in", ids));
        billList.refresh();
        return enumByDataSource.getFlexpanelap();
    }

    //当前选择的数据来源
    private String getDataSourceNumber() {
        Object value = this.getModel().getValue("datasources");
        if (!ObjectUtils.isEmpty(value)) {
            return value.toString();
        }
        return "";
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Save validates the input, builds the bill, writes it and records a log entry.
        if (SAVE.equals(evt.getItemKey())) {
            //先进行校验
            ListSelectedRowCollection selectedRows = null;

            String number = getDataSourceNumber();
            NcpJsdkFormEnum enumByDataSource = NcpJsdkFormEnum.getEnumByDataSource(number);

            if (Boolean.FALSE.equals(this.getModel().getValue(ISSDXZ))) {
                selectedRows = getSelectedRows(enumByDataSource.getFlexKey());
                // With no selected rows, save stops before anything is written.
                if (selectedRows.size() <= 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败。计算抵扣税额不能为0",
                            "NcpJsdkFormPlugin_4", "taxc-til", new Object[0]));
                    return;
                }

                //选择的发票累计计算抵扣税额不得超过发票金额的10%
                String taxrate = (String)this.getModel().getValue(TAXRATE);
                // An empty rate counts as zero, as in the totals.
                BigDecimal taxrateBig = StringUtils.isEmpty(taxrate) ? BigDecimal.ZERO : new BigDecimal(taxrate);

                List<Object> selectedIds = selectedRows.stream().map(row -> row.getPrimaryKeyValue()).distinct().collect(Collectors.toList());
                switch (number) {
                    case "3":
                        if (!checkPTFP(selectedIds, taxrateBig)) {
                            return;
                        }
                        break;
                    case "4":
                        // Source "4" mixes two kinds of rows, split by deductionpurpose: purpose
                        // "1" goes through the customs check and any other purpose goes through
                        // the rate-cap check.
                        DynamicObjectCollection dynamicObjectCollection = queryDatasourceByIds(selectedIds, enumByDataSource);

                        //按抵扣用途区分海关缴款书和普通发票
                        Map<String, List<DynamicObject>> rowsByPurpose = dynamicObjectCollection.stream().collect(Collectors.groupingBy(item -> item.getString("deductionpurpose")));

                        List<Object> hgIds = new ArrayList<>(16);
                        List<Object> ptfpIds = new ArrayList<>(16);
                        for (Map.Entry<String, List<DynamicObject>> entry : rowsByPurpose.entrySet()) {
                            List<DynamicObject> value = entry.getValue();
                            List<Object> ids = value.stream().map(item -> item.get("id")).distinct().collect(Collectors.toList());

                            if ("1".equals(entry.getKey())) {
                                hgIds.addAll(ids);
                            } else {
                                ptfpIds.addAll(ids);
                            }
                        }

                        if (!CollectionUtils.isEmpty(hgIds)) {
                            if (!checkHG(hgIds)) {
                                return;
                            }
                        }
                        if (!CollectionUtils.isEmpty(ptfpIds)) {
                            if (!checkPTFP(ptfpIds, taxrateBig)) {
                                return;
                            }
                        }

                        break;
                    case "26":
                        if (!checkPTFP(selectedIds, taxrateBig)) {
                            return;
                        }
                        break;
                    case "27":
                        if (!checkPTFP(selectedIds, taxrateBig)) {
                            return;
                        }
                        break;
                    // Source "21" uses only the once-only check.
                    case "21":
                        if (!checkHG(selectedIds)) {
                            return;
                        }
                        break;
                    // Any other data source returns here, so nothing is saved.
                    default:
                        //其他的数据源暂时不处理
                        return;
                }
            } else {
                // Manual mode requires a non-null, non-zero typed price.
                Object ncpmj = this.getModel().getValue(NCPMJ);

                if (ncpmj == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写“农产品买价。”",
                            "NcpJsdkFormPlugin_5", "taxc-til", new Object[0]));
                    return;
                }
                if (BigDecimal.ZERO.compareTo((BigDecimal) this.getModel().getValue(NCPMJ)) == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("农产品买价不能为0",
                            "NcpJsdkFormPlugin_6", "taxc-til", new Object[0]));
                    return;
                }
            }

            // Applies to both modes; the comparison is true only when the purchase price is
            // negative.
            if (BigDecimal.ZERO.compareTo((BigDecimal) this.getModel().getValue(NCPMJ)) > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("总金额不能为0",
                        "NcpJsdkFormPlugin_7", "taxc-til", new Object[0]));
                return;
            }

            // A cached id means this form saved a bill and no property has changed since, so that
            // bill is loaded and overwritten instead of a new one being created.
            String id = this.getPageCache().get(CACHE_ID_FLAGE);
            DynamicObject dynamicObject;
            if (StringUtil.isEmpty(id)) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(BILL_ENTITY);
            } else {
                dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), MetadataServiceHelper.getDataEntityType(BILL_ENTITY));
            }

            dynamicObject.set(ORG, this.getModel().getValue(ORG));
            dynamicObject.set(TAXPERIOD, this.getModel().getValue(TAXPERIOD));
            dynamicObject.set(TAXRATE, this.getModel().getValue(TAXRATE));
            dynamicObject.set(ISSDXZ, this.getModel().getValue(ISSDXZ));
            if (Boolean.FALSE.equals(this.getModel().getValue(ISSDXZ))) {
                dynamicObject.set("datasources", this.getModel().getValue("datasources"));
            } else {
                // Manual-entry bills store "xz" as their data source instead of a list number.
                dynamicObject.set("datasources", "xz");
            }
            dynamicObject.set(NCPMJ, this.getModel().getValue(NCPMJ));
            dynamicObject.set(DKTAX, this.getModel().getValue(DKTAX));
            // Every save writes status "A", and both creator and modifier are the current user.
            dynamicObject.set("billstatus", "A");

            String userId = RequestContext.get().getUserId();
            // An empty user id is stored as 0.
            Long creatorId = StringUtil.isEmpty(userId) ? 0L : Long.valueOf(userId);
            Date today = new Date();
            dynamicObject.set("creator", creatorId);
            dynamicObject.set("modifier", creatorId);
            dynamicObject.set("createtime", today);
            dynamicObject.set("modifytime", today);
            dynamicObject.set(DKTAX, this.getModel().getValue(DKTAX));
            // A new number is generated on every save, also when an existing bill is reloaded and
            // updated. With no org chosen the number is generated without an org id.
            DynamicObject numberOrg = (DynamicObject) this.getModel().getValue(ORG);
            dynamicObject.set("number", DeclareServiceHelper.generateSBBNo(BILL_ENTITY, numberOrg == null ? null : numberOrg.getString("id")));

            //主体分录
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // Old entries are always discarded. In manual mode selectedRows is null, so the saved
            // bill has no entries at all.
            entryentity.clear();
            if (selectedRows != null) {
                List<Object> selectedIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                //按所选数据的id查询数据源
                DynamicObjectCollection collection = queryDatasourceByIds(selectedIds,enumByDataSource);

                if (!CollectionUtils.isEmpty(collection)) {
                    // The query may return several rows per source id; grouping by id gives one
                    // entry row per source bill, with its amounts summed.
                    Map<Long, List<DynamicObject>> rowsById = collection.stream().collect(Collectors.groupingBy(item -> item.getLong("id")));
                    for (Map.Entry<Long, List<DynamicObject>> entry : rowsById.entrySet()) {
                        DynamicObject entity = entryentity.addNew();
                        //记录源数据id
                        entity.set("dataid", entry.getKey());
                        //填写分录
                        BigDecimal fpje = entry.getValue().stream().map(item -> item.getBigDecimal("detailamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        // Sums effective_tax_amount across the grouped rows and rounds it to two
                        // places.
                        BigDecimal effectiveTaxAmount = entry.getValue().stream().map(item -> item.getBigDecimal("effective_tax_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        entity.set("effectivetaxamount", effectiveTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP));

                        entity.set("fpje", fpje.setScale(2, BigDecimal.ROUND_HALF_UP));
                        //税率为空时抵扣税额记为0
                        Object taxrate = this.getModel().getValue(TAXRATE);
                        if (taxrate != null && StringUtils.isNotEmpty(taxrate.toString())) {
                            BigDecimal taxrateDecimal = new BigDecimal(taxrate.toString());
                            // Worked example: an entry amount of 2000.00 at rate 0.09 gives a
                            // deduction of 180.00.
                            BigDecimal calDkse = fpje.multiply(taxrateDecimal).setScale(2, BigDecimal.ROUND_HALF_UP);
                            entity.set("fpdkse", calDkse);
                        } else {
                            entity.set("fpdkse", BigDecimal.ZERO);
                        }
                    }
                }
            }
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            // Success is judged by a result array of length one; the saved id is then cached, so
            // the next save updates this bill.
            if (save.length == 1) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "NcpJsdkFormPlugin_8", "taxc-til", new Object[0]));
                DynamicObject bill = (DynamicObject) save[0];
                this.getPageCache().put(CACHE_ID_FLAGE, bill.getString("id"));
                AppLogInfo appLogInfo = new AppLogInfo();
                appLogInfo.setBizAppID("/RFP+MBMR+I6");
                appLogInfo.setBizObjID("til_jxdk_ncpjsdk_form");
                ILogService service = ServiceFactory.getService(ILogService.class);
                DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
                String orgName = null;
                if (null != org) {
                    orgName = org.getString("name");
                }
                Date period = (Date)this.getModel().getValue(TAXPERIOD);
                // The period is written as year and month in the log text.
                String taxperiod = DateUtils.format(period, "yyyy-MM");
                appLogInfo.setOpName(ResManager.loadKDString("保存", "NcpJsdkFormPlugin_9", "taxc-til", new Object[0]));
                appLogInfo.setOpDescription(String.format(ResManager.loadKDString("组织%1$s,属期%2$s的数据已保存", "NcpJsdkFormPlugin_10", "taxc-til", new Object[0]), orgName, taxperiod));
                service.addLog(appLogInfo);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。",
                        "NcpJsdkFormPlugin_11", "taxc-til", new Object[0]));
            }
        }

        if ("querycondition".equals(evt.getItemKey())) {
            // The suffix picks the list: "" gives billlistap, and "1" to "3" give billlistap1 to
            // billlistap3.
            this.openConditonPage("");
        }
        if ("querycondition1".equals(evt.getItemKey())) {
            this.openConditonPage("1");
        }
        if ("querycondition2".equals(evt.getItemKey())) {
            this.openConditonPage("2");
        }
        if ("querycondition3".equals(evt.getItemKey())) {
            this.openConditonPage("3");
        }
    }

    /**
     * 打开查询条件过滤页面 参数：suffix  列表标识后缀
     */
    private void openConditonPage(String suffix){
        FormShowParameter parameter = new FormShowParameter();
        // The entry key joined with the data source forms the pageKey under which the dialog's
        // result and scheme id are cached.
        String curEntryKey = "billlistap" + suffix;
        parameter.setFormId("til_query_condition");
        parameter.setCustomParam("entryKey", curEntryKey);
        String datasources = (String)this.getModel().getValue("datasources");
        //公共入参
        parameter.setCustomParam("datasources", datasources);

        NcpJsdkFormEnum ncpJsdkFormEnum = NcpJsdkFormEnum.getEnumByDataSource(datasources);
        parameter.setCustomParam("billType", ncpJsdkFormEnum.getEntityName());
        /* 添加入参【filterConditonField】 参与过滤条件的字段*/
        parameter.setCustomParam("filterConditonField", new ArrayList<>(16) );
        //传入已选中的查询方案
        Map<String, String> allQueryPlanCache = getAllQueryPlanCache("writeOffPageFilter");
        // If a scheme was chosen earlier for this page, its id is passed so that the dialog opens
        // with it preselected.
        String pageKey = datasources + curEntryKey;
        if(allQueryPlanCache != null && !allQueryPlanCache.isEmpty()){
            String schemeid = allQueryPlanCache.get(pageKey + "schemeid");
            if(null != schemeid){
                parameter.setCustomParam("schemeid", schemeid);
            }
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close action id "queryConditionCallBack" is the one closedCallBack accepts.
        parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "queryConditionCallBack"));
        this.getView().showForm(parameter);
    }

    /**
     * 查询条件页面关闭回调
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object object = e.getReturnData();
        // Only a non-null result from the query-condition dialog is handled; closing without data
        // does nothing.
        if (object != null && "queryConditionCallBack".equals(actionId)) {
            JSONObject returnData = (JSONObject)object;
            String filterValue = returnData.getString("filtervalue");
            String pageKey = returnData.getString("pagekey");
            String billEntity = returnData.getString("billEntity");
            String isDBData = returnData.getString("DBData");
            String schemeid = returnData.getString("schemeid");

            //保存到缓存
            updateQueryPlanCache(filterValue,pageKey,billEntity,schemeid);

            //刷新单据
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            // 未选择组织时不刷新，缓存的条件在选择组织后生效
            if (org != null) {
                setFiltersAndRefresh(Long.valueOf(org.getLong("id")));
            }

            // The refresh clears the selection, so the totals are recomputed, normally to zero.
            calPanelData(getDataSourceNumber());

            //如果当前是默认方案，修改缓存要忽略默认方案
            if("false".equals(isDBData)){
                // When isDBData is "false", the filter text is wiped after use and the scheme id
                // is kept; later refreshes then fall back to the default scheme.
                updateQueryPlanCache(null,pageKey,billEntity,schemeid);
            }
            Logger.info("closeCallBackQueryPlan ==pagekey=={}==filter==" + "{}", pageKey, this.getPageCache().get("writeOffPageFilter"));
        }
    }


    /**
     * 更新查询方案缓存
     */
    void updateQueryPlanCache(String filterValue,String pageKey,String billEntity,String schemeid){
        // Each page key owns three map entries: the filter text under the key itself, and the
        // entity and scheme id under the key with "billEntity" and "schemeid" appended. Example:
        // data source "4" and list "billlistap" give the keys "4billlistap",
        // "4billlistapbillEntity" and "4billlistapschemeid".
        Map<String,String> filterMap = getCacheValue("writeOffPageFilter");
        filterMap.put(pageKey, filterValue);
        filterMap.put(pageKey + "billEntity", billEntity);
        filterMap.put(pageKey + "schemeid", schemeid);
        this.getPageCache().put("writeOffPageFilter", SerializationUtils.toJsonString(filterMap));
    }

    /**
     * Any earlier bill entry that references one of the ids blocks the save, including the bill
     * this form saved last.
     */
    private boolean checkHG(List<Object> ids) {
        DynamicObjectCollection query = queryHistory(ids);
        //海关专用缴款书只能整单抵扣，已有抵扣记录即不能再次抵扣
        if (query.size() > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选择的发票数据已计算抵扣，不能再次抵扣。",
                    "NcpJsdkFormPlugin_12", "taxc-til", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * For each source id with history, the recorded rates are summed and rounded to two places.
     * When the form has no saved bill yet, the current rate is added, and a total above 0.1 blocks
     * the save. Example: history 0.09 plus new 0.09 gives 0.18, which is rejected; history 0.05
     * plus new 0.05 gives 0.10, which passes. Ids with no history pass.
     */
    private boolean checkPTFP(List<Object> ids, BigDecimal taxrate) {
        DynamicObjectCollection query = queryHistory(ids);

        String id = this.getPageCache().get(CACHE_ID_FLAGE);
        if (query.size() > 0) {
            Map<String, List<DynamicObject>> historyByDataId = query.stream().collect(Collectors.groupingBy(item -> item.getString("dataid")));
            for (Map.Entry<String, List<DynamicObject>> entry : historyByDataId.entrySet()) {
                List<DynamicObject> value = entry.getValue();
                if (value != null) {
                    //累计计算抵扣的税率
                    BigDecimal rateSum = value.stream().map(item -> new BigDecimal(item.getString("taxrate"))).reduce(BigDecimal.ZERO, BigDecimal::add);
                    rateSum = rateSum.setScale(2, BigDecimal.ROUND_HALF_UP);
                    // When a saved bill id is cached, that bill's own rate is already part of the
                    // history, so the current rate is not added a second time.
                    if (StringUtil.isEmpty(id)) {
                        //如果是新增单据，那么需要累计
                        rateSum = rateSum.add(taxrate);
                    }
                    if (rateSum.doubleValue() > PERCENT10) {
                        this.getView().showErrorNotification(ResManager.loadKDString("所选择的发票数据累计计算抵扣税额不得超过发票金额的10%",
                                "NcpJsdkFormPlugin_13", "taxc-til", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 查询历史数据
     */
    private DynamicObjectCollection queryHistory(List<Object> ids) {
        // The ids are turned into strings before they go into the "in" filter on
        // entryentity.dataid.
        List<String> idStrings = ids.stream().map(entryId -> String.valueOf(entryId)).collect(Collectors.toList());
        QFilter qFilter = new QFilter("entryentity.dataid", "in", idStrings);
        // The search covers every saved bill with no org or period condition, and returns one row
        // per matching entry with that bill's rate.
        return QueryServiceHelper.query(BILL_ENTITY,"taxrate,entryentity.dataid as dataid",qFilter.toArray());
    }
}
