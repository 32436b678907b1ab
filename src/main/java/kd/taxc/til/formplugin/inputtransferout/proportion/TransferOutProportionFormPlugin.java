/*
 * Drives the input-tax transfer-out proportion bill form. It fills the accounting organisation and
 * month, then calls the tcvat TransferOutProportionService to compute unablededucttax, totalsales
 * and projectsales. New data, a successful reset, and edits to org, transferouttype or
 * transferoutdate, or turning manualregiste off, all lead to preRunDraf. preRunDraf builds a
 * parameter map, adds income figures from queryIncomeDraft and writes the service result back to
 * the model. With manualregiste on, automatic recalculation is skipped and reset zeroes the three
 * amounts. The accountorg F7 list is limited to the organisations related to the tax org on that
 * date, and save copies any list cached under the bill number in the tcvat app cache into
 * callbackinfo.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBillPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 进项转出比例分摊
 */
public class TransferOutProportionFormPlugin extends AbstractLicenseCheckBillPlugin implements BeforeF7SelectListener {

    /**
     * LOGGER
     */
    private static Log logger = LogFactory.getLog(TransferOutProportionFormPlugin.class);

    InvoiceCallBackInfoService invoiceCallBackInfoService = new InvoiceCallBackInfoService();

    /**
     * 固定变量、需要与单据模型中的属性标识一致
     */
    private static final String ORG = "org";
    private static final String ACCOUNT_ORG = "accountorg";
    private static final String TRANSFER_OUT_DATE = "transferoutdate";

    /**
     * Holds the taxmethodtype codes whose summary tax amounts are added into jyzstaxamount in
     * queryIncomeDraft; codes are compared as strings.
     */
    private static final Set<String> TAX_METHOD_JYZS = new HashSet<String>(){
        {
            add("4");
            add("5");
        }
    };

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin so that beforeF7Select runs when the accountorg lookup is opened.
        BasedataEdit listener = this.getControl(ACCOUNT_ORG);
        listener.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置核算组织
        boolean success = setAccountOrg();

        //设置税期
        this.getModel().setValue(TRANSFER_OUT_DATE, DateUtils.getFirstDateOfMonth((Date)this.getModel().getValue(TRANSFER_OUT_DATE)));

        // 核算组织设置成功则预运行
        if (success) {
            preRunDraf();
        }
    }

    /**
     * <h>设置核算组织</h>
     * <p>默认选中本级核算组织</p>
     *
     * @return 是否设置成功，true=成功 false=失败
     */
    private boolean setAccountOrg() {
        //获取当前主体税务组织
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue(ORG);
        // With no tax org, the method shows an error and returns false, so afterCreateNewData
        // starts no calculation.
        if (ObjectUtils.isEmpty(taxOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TransferOutProportionFormPlugin_0", "taxc-til", new Object[0]));
            return false;
        }

        //组织判断是否有此应用
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        String orgid = org.getString("id");
        TaxAppEnum taxAppEnum = TaxAppEnum.getEnumInstanceByAppid("tcvat");
        // The category code is passed only when tcvat resolves to a TaxAppEnum, otherwise null. A
        // true result is treated as failure: org is cleared and false is returned.
        Boolean checkResult = OrgCheckUtil.withoutLicenseCheck(this.getView(), orgid, "tcvat", taxAppEnum!=null ? taxAppEnum.getCategoryCode() : null);
        if (checkResult) {
            this.getModel().setValue(ORG, null);
            return false;
        }

        //获取税期
        Date transferOuDate = (Date) this.getModel().getValue(TRANSFER_OUT_DATE);
        List<Long> accountOrgIdList = getAccountOrgIdList(taxOrg.getLong("id"), transferOuDate);
        // Defaults to the first organisation in the take relation for that date, and to the tax
        // org's own id when there is none. For example, a relation list [A, B] gives A, and an
        // empty list gives the tax org itself.
        this.getModel().setValue(ACCOUNT_ORG, accountOrgIdList.size() > 0 ? accountOrgIdList.get(0) : Long.valueOf(taxOrg.getLong("id")));
        return true;
    }

    /**
     * <h2>获取核算组织idList</h2>
     *
     * @param taxorg 税务组织
     * @return List<Long>
     */
    private List<Long> getAccountOrgIdList(Long taxorg, Date transferOuDate) {
        // Looks up only the one tax org, passing the same date in both date positions.
        return TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxorg), transferOuDate, transferOuDate);
    }

    /**
     * F7查询的字段名称
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the accountorg lookup is filtered; other F7 fields open unchanged.
        if (ACCOUNT_ORG.equals(name)) {
            setAccountOrgFilter(beforeF7SelectEvent);
        }
    }

    /**
     * <h2>设置核算组织过滤条件</h2>
     */
    private void setAccountOrgFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        //税务组织
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue(ORG);
        if (ObjectUtils.isEmpty(taxOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TransferOutProportionFormPlugin_0", "taxc-til", new Object[0]));
            // Cancelling keeps the lookup from opening when there is no organisation to filter by.
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        //获取税期
        Date transferOuDate = (Date) this.getModel().getValue(TRANSFER_OUT_DATE);
        List<Long> accountOrgIdList = getAccountOrgIdList(taxOrg.getLong("id"), transferOuDate);
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Restricts the list to the ids in the take relation for the current tax org and date, the
        // same source setAccountOrg takes its default from.
        QFilter filter = new QFilter("id", "in", accountOrgIdList);
        formShowParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * 重置操作成功后重新计算金额
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if ("reset".equals(itemKey)) {
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            // Only a successful reset triggers a refill; a failed reset or any other operation
            // leaves the amounts alone.
            if (opResult != null && opResult.isSuccess()) {
                Boolean manualregiste = (Boolean) this.getModel().getValue("manualregiste");
                // In manual mode the three amounts are zeroed; otherwise they are recomputed from
                // the service.
                if(manualregiste){
                    this.getModel().setValue("unablededucttax", BigDecimal.ZERO);
                    this.getModel().setValue("totalsales", BigDecimal.ZERO);
                    this.getModel().setValue("projectsales", BigDecimal.ZERO);
                }else {
                    preRunDraf();
                }

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate)args.getSource();
        String itemKey = source.getOperateKey();
        if ("save".equals(itemKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(org != null){
                // A tax org not confirmed as tax main data cancels the save, but the callback info
                // below is still copied onto the model.
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TransferOutProportionFormPlugin_1", "taxc-til", new Object[0]));
                    args.setCancel(true);
                }
            }

            String billno = (String) this.getModel().getValue("billno");
            IAppCache cache = AppCache.get("tcvat");
            // preRunDraf clears this cache entry before each service call. So what save serialises
            // here is whatever was stored under the bill number after the latest calculation.
            List<Map<String, Object>> list = cache.get(billno, List.class);
            if (list != null) {
                // The list is stored as JSON in callbackinfo; with no cache entry, callbackinfo
                // keeps its old value.
                String callbackinfo = SerializationUtils.toJsonString(list);
                this.getModel().setValue("callbackinfo", callbackinfo);
            }
        }
    }

    /**
     * 预运行
     */
    private void preRunDraf() {
        // Does nothing when no transfer-out type is chosen. Any failure is logged and shown, and
        // the form amounts keep their previous values.
        Map<String, Object> params = new HashMap<>();
        try {
            DynamicObject transferouttype = (DynamicObject) this.getModel().getValue("transferouttype");
            if(null==transferouttype){
                return;
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Date date = (Date) this.getModel().getValue("transferoutdate");
            // Both bounds use yyyy-MM-dd and span the first to the last day of the chosen date's
            // month.
            String firstDateOfMonthStr = DateUtils.getFirstDateOfMonthStr(date, "yyyy-MM-dd");
            String lastDateOfMonthStr = DateUtils.getLastDateOfMonthStr(date, "yyyy-MM-dd");

            // A missing org throws here; the catch below logs it and shows the message.
            List<Long> accountOrgIdList = getAccountOrgIdList(org.getLong("id"), date);
            //组织
            params.put("ybnsrOrgRelation",accountOrgIdList);
            params.put("org", org.getString("id"));
            //开始和结束日期
            params.put("startDate",firstDateOfMonthStr);
            params.put("endDate",lastDateOfMonthStr);
            //税期
            params.put("taxperiod", DateUtils.formatMonth(date));
            //上下文
            params.put("requestcontext", RequestContext.getOrCreate());
            //类型
            params.put("taxpayertype", "zzsybnsr");
            params.put("rulePurpose","nssb");
            params.put("transferouttype",transferouttype.getString("number"));

            // queryIncomeDraft reads transferouttype from params, so that entry must be put in
            // first. Its result, possibly an empty map, is passed on under incomeamount.
            Map<String, BigDecimal> incomeAmountMap = queryIncomeDraft(params);
            params.put("incomeamount", incomeAmountMap);

            String billno = (String) this.getModel().getValue("billno");
            params.put("billno", billno);
            IAppCache cache = AppCache.get("tcvat");
            // Clears any cached entry for this bill number before the service runs, so a later
            // save cannot pick up data from an earlier run.
            cache.remove(billno);

            logger.info("进项转出比例分摊参数"+params);
            Map<String, BigDecimal> result = (Map<String, BigDecimal>)
                    DispatchServiceHelper.invokeBizService("taxc", "tcvat", "TransferOutProportionService", "getAmount", new Object[]{params});
            logger.info("进项转出比例分摊结算结果"+result);
            //设置界面值
            this.getModel().setValue("unablededucttax", result.get("unablededucttax"));
            this.getModel().setValue("totalsales", result.get("totalsales"));
            this.getModel().setValue("projectsales", result.get("projectsales"));
            this.getView().showSuccessNotification(ResManager.loadKDString("重新计算成功。", "TransferOutProportionFormPlugin_2", "taxc-til",
                    new Object[0]));
        } catch (Exception ex) {
            logger.error("进项转出比例分摊异常", ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    private Map<String, BigDecimal> queryIncomeDraft(Map<String, Object> params) {
        Map<String, BigDecimal> resultMap = new HashMap<>(8);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Date date = (Date) this.getModel().getValue("transferoutdate");
        String transferouttype = (String)params.get("transferouttype");
        // Rules are fetched for the org with the APPORTION type and the ybnsr and nssb arguments,
        // and only the APPORTION entry of the returned map is searched.
        List<DynamicObject> apportionRuleList = RuleUtils.getSharingAndOrgRules(org.getLong("id"), RuleTypeEnum.APPORTION, "ybnsr", "nssb").get(RuleTypeEnum.APPORTION);
        DynamicObject resultRule = null;
        // The first rule whose wfhfzclx equals the bill's transferouttype number is used; later
        // matches are ignored.
        for(DynamicObject rule:apportionRuleList){
            String ruleTransferOutType = rule.getString("wfhfzclx");
            if(ruleTransferOutType.equals(transferouttype)){
                resultRule = rule;
                break;
            }
        }
        if(null==resultRule){
            // With no matching rule, an empty map goes to the service.
            return resultMap;
        }
        boolean taxAmountFromIncomeDraft = resultRule.getBoolean("isfromdraft1");
        // The project-sales flag field depends on the rule: isfromdraft12 when wfhfzclx is "1",
        // and isfromdraft11 for any other value.
        boolean projectSalesFromIncomeDraft = resultRule.getBoolean(("1".equals(resultRule.getString("wfhfzclx")) ? "isfromdraft12" : "isfromdraft11"));
        if(taxAmountFromIncomeDraft || projectSalesFromIncomeDraft) {
            QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
            // taxperiod is matched against the month's last day formatted as yyyy-MM, which keeps
            // only year and month.
            QFilter taxPeriodFilter = new QFilter("taxperiod", "=", DateUtils.getLastDateOfMonthStr(date, "yyyy-MM"));
            //存在汇总数据则直接取汇总数据，否则调用收入引擎
            String appId = "tcvat";
            DynamicObject[] summaryRows = BusinessDataServiceHelper.load("tcvat_account_summary"
                    , "description,taxamount,accountingamount,invoiceamount,businessamount,taxmethodtype,taxrate,taxperiod,serialno,jzjt,businesstype,taxreductioncode," +
                            "taxreductionname,taxreductiontype,taxreductionid,taxmethod,org,ruleid,invoicetaxamount,nonetaxamount,specialinvoiceamount,otherinvoiceamount," +
                            "othertaxamount,totaltaxamount,pricetaxamount,specialtaxamount,deadline,initaccountingamount,id", new QFilter[]{orgFilter, taxPeriodFilter});
            // Stored summary rows take priority; the income engine is called with the full params
            // only when no row exists for the org and month.
            if(summaryRows.length>0){
                BigDecimal taxAmount = BigDecimal.ZERO;
                BigDecimal jyzsTaxAmount = BigDecimal.ZERO;
                BigDecimal msTaxAmount = BigDecimal.ZERO;
                BigDecimal ckmsAmount = BigDecimal.ZERO;
                // Worked example: rows with taxmethodtype 4 (10), 3 (5) and 19 (2) give taxamount
                // 17, jyzstaxamount 10, mstaxamount 5 and ckmsamount 2. Each row counts toward the
                // total and toward at most one of the three subtotals.
                for(DynamicObject object:summaryRows){
                    taxAmount = taxAmount.add(object.getBigDecimal("taxamount"));
                    if(TAX_METHOD_JYZS.contains(object.getString("taxmethodtype"))){
                        jyzsTaxAmount = jyzsTaxAmount.add(object.getBigDecimal("taxamount"));
                    }
                    if("3".equals(object.getString("taxmethodtype"))){
                        msTaxAmount = msTaxAmount.add(object.getBigDecimal("taxamount"));
                    }
                    if("19".equals(object.getString("taxmethodtype"))){
                        ckmsAmount = ckmsAmount.add(object.getBigDecimal("taxamount"));
                    }
                }
                resultMap.put("taxamount",taxAmount);
                resultMap.put("jyzstaxamount",jyzsTaxAmount);
                resultMap.put("mstaxamount",msTaxAmount);
                resultMap.put("ckmsamount",ckmsAmount);
            }else {
                // The engine's map replaces the empty one, and its keys are whatever the service
                // returns.
                resultMap = (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("taxc", appId, "IncomeEngineService", "execute", new Object[]{params});
            }
        }
        return resultMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is looked at, and a cleared value returns early
        // without recalculating.
        Object newValue = e.getChangeSet()[0].getNewValue();

        if(null==newValue){
            return;
        }
        // Turning manual mode off recalculates at once; turning it on leaves the amounts as they
        // are.
        if(name.equals("manualregiste")){
            boolean value = (boolean)newValue;
            if(!value){
                preRunDraf();
                return;
            }
        }

        // Org or type edits recalculate only outside manual mode.
        if (name.equals(ORG) || name.equals("transferouttype")) {
            Boolean manualregiste = (Boolean) this.getModel().getValue("manualregiste");
            if(manualregiste){
                return;
            }
            preRunDraf();
        }
        // In manual mode a date edit returns here, before the date is moved to the first of its
        // month.
        if (name.equals(TRANSFER_OUT_DATE)) {
            Boolean manualregiste = (Boolean) this.getModel().getValue("manualregiste");
            if(manualregiste){
                return;
            }
        }
        if (name.equals(TRANSFER_OUT_DATE)) {
            //设置税期
            this.getModel().setValue(TRANSFER_OUT_DATE, DateUtils.getFirstDateOfMonth((Date)newValue));
            Date transferOutDate = (Date) this.getModel().getValue(TRANSFER_OUT_DATE);
            if(0==DateUtils.getDayDiff((Date) newValue, transferOutDate)) {
                preRunDraf();
            }
        }
    }
}
