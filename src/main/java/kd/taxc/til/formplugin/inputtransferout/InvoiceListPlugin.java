/*
 * List plugin for rim_invoice input invoices of one type, chosen by the invoicetype custom
 * parameter that the tree form sets; the value "0" keeps the invoice type filter and hides the
 * registered and generatevoucher buttons. The "registered" operation checks the selected invoices,
 * stores the ids to register and the reason state in the page cache, and opens the
 * til_transfer_register modal. It opens the modal either directly or, after a confirmation,
 * through confirmCallBack. The "unregistered" operation clears the transfer fields and saves in a
 * background task. Closing the list returns "close" to the parent, and closing any child form
 * refreshes the list.
 */
package kd.taxc.til.formplugin.inputtransferout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 *
 * <p>根据发票类型查看进项发票信息</p>
 */
public class InvoiceListPlugin extends AbstractListPlugin {
    /**
     * Fields on rim_invoice that unregistering resets.
     */
    private static String REAL_OUTPUT_AMOUNT = "real_output_amount";
    private static String REAL_TRANSFERDATE = "real_transferdate";
    private static String OUTPUT_SIGNTYPE = "output_signtype";
    private static String OUTPUT_TYPE = "output_type";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.getControl("toolbarap");
        this.addClickListeners("registered","unregistered");

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // String.valueOf turns a missing parameter into "null", so the invoice_type.name filter is
        // kept only when the value is exactly "0".
        String invoicetype = String.valueOf(customParams.get("invoicetype") );
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if(!"0".equals(invoicetype)) {
            filterColumnList.removeIf(e -> "invoice_type.name".equals(e.getFieldName()));
        }

        for (FilterColumn filterColumn : filterColumnList) {
            if(filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn){
                // The org.name common filter defaults to the accounting org chosen by
                // getAccountingDefaultOrgId.
                long accountingDefaultOrgId = getAccountingDefaultOrgId(getView());
                filterColumn.setDefaultValue(String.valueOf(accountingDefaultOrgId));
            }
        }
    }




    @Override
    public void afterCreateNewData(EventObject e) {
        // Both buttons start visible and are hidden only for invoicetype "0".
        this.getView().setVisible(Boolean.TRUE, "registered", "generatevoucher");
        Map<String,Object>customParams = this.getView().getFormShowParameter().getCustomParams();
        String nodeId = String.valueOf(customParams.get("invoicetype"));
        if (StringUtil.isNotBlank(nodeId)){
            if ("0".equals(nodeId)){
                this.getView().setVisible(Boolean.FALSE,"registered","generatevoucher");
            }
        }
    }

    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // 转出登记
        if ("registered".equals(key)){
            String operateName = ResManager.loadKDString("登记", "InvoiceListPlugin_0", "taxc-til");
            String operateDescription = ResManager.loadKDString("进项转出发票登记弹窗打开成功", "InvoiceListPlugin_1", "taxc-til");
            OperatorDialogUtils.operateDialog("zzs", "til_invoice_list", operateName, operateDescription);
            ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
            // With no selected rows the operation does nothing more.
            if (selectCollection.size() > 0){
                QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                DynamicObjectCollection query = QueryServiceHelper.query("rim_invoice",
                        "id,invoice_code,invoice_no,tax_org,serial_no,invoice_type,output_reason,invoice_status,real_transferdate",
                        new QFilter[] {idFilter});
                // AtomicInteger is used because the counters change inside the forEach lambda,
                // which can only capture effectively final variables.
                AtomicInteger emptyReason = new AtomicInteger(0);
                AtomicInteger notEmptyPeriod = new AtomicInteger(0);
                AtomicInteger declaredCount = new AtomicInteger(0);
                StringBuffer codeAndNoStr = new StringBuffer();
                List<String> specialSerialNos = new ArrayList<>(query.size());
                List<Long> invoiceidList = new ArrayList<>(query.size());
                Set<String> outputReasonSet = new HashSet<>(query.size());
                query.stream().forEach(e ->{
                    // Only invoices of these two invoice_type ids have their serial_no collected
                    // for the red-letter check below.
                    if("961639304377984000".equals(e.getString("invoice_type")) ||"961640097369875456".equals(e.getString("invoice_type"))){
                        specialSerialNos.add(e.getString("serial_no"));
                    }
                    if(StringUtil.isBlank(e.getString("output_reason"))){
                        emptyReason.incrementAndGet();
                    }
                    // 实际转出日期不为空
                    if (StringUtil.isNotBlank(e.getString(REAL_TRANSFERDATE))){
                        // 申报表是否已经生成
                        DynamicObject declareData = queryZzsSbb(e.getLong("tax_org"), "zzsybnsr",
                                DateUtils.getFirstDateOfMonthStr(e.getDate(REAL_TRANSFERDATE), "yyyy-MM-dd"),
                                DateUtils.getLastDateOfMonthStr(e.getDate(REAL_TRANSFERDATE), "yyyy-MM-dd"));
                        if (null != declareData){
                            declaredCount.incrementAndGet();
                            codeAndNoStr.append(e.getString("invoice_code")).append('-').append(e.getString("invoice_no")).append('；');
                        }else {
                            notEmptyPeriod.incrementAndGet();
                            invoiceidList.add(e.getLong("id"));
                        }
                    }else {// 实际转出日期未维护
                        invoiceidList.add(e.getLong("id"));
                    }
                    // Blank reasons are added too, so a blank reason and a filled reason make two
                    // entries.
                    outputReasonSet.add(e.getString("output_reason"));
                });
                // The ids and reason flag go into the cache before any check, because
                // confirmCallBack and openRegisterDialog read them from there later; "empty" means
                // at least one selected row has a blank reason.
                this.getPageCache().put("invoiceidlist",JsonUtil.toJson(invoiceidList));
                this.getPageCache().put("reason",emptyReason.get()>0?"empty":"notempty");
                //所选进项发票转出原因不一致
                if (outputReasonSet.size() > 1){
                    this.getView().showConfirm(ResManager.loadKDString("存在转出原因不一致的发票，请检查，并重新选择", "InvoiceListPlugin_2", "taxc-til"),
                            MessageBoxOptions.OK, new ConfirmCallBackListener(key,this));
                    return;
                }else {
                    // The single common reason is cached for the register dialog; when the query
                    // returns no rows the set is empty and nothing is cached.
                    outputReasonSet.stream().findFirst()
                            .ifPresent(s -> this.getPageCache().put("outputReason", s));
                }

                // True only when some rows, but not all, have a blank reason.
                if(emptyReason.get()>0 && emptyReason.get() != query.size()){
                    this.getView().showConfirm(ResManager.loadKDString("“转出原因”不允许同时包含空值和非空值 ，请分开勾选。", "InvoiceListPlugin_3", "taxc-til"),
                            MessageBoxOptions.OK, new ConfirmCallBackListener(key,this));
                    return;
                }
                //是否为红字发票
                QFilter serialNoFilter = new QFilter("serial_no", "in", specialSerialNos);
                // rim_inv_special rows whose serial_no matches the collected numbers are checked;
                // those with type "1" are counted and listed as the detail text of the message.
                DynamicObjectCollection special = QueryServiceHelper.query("rim_inv_special",
                        "id,type,invoice_code,invoice_no",
                        new QFilter[] {serialNoFilter});
                AtomicInteger redCount = new AtomicInteger(0);
                StringBuilder redCodeNo = new StringBuilder();
                redCodeNo.append(ResManager.loadKDString("红字发票:", "InvoiceListPlugin_4", "taxc-til"));
                special.stream().forEach(s -> {
                    if("1".equals(s.getString("type"))){
                        redCount.incrementAndGet();
                        redCodeNo.append(s.getString("invoice_code")).append('-').
                                append(s.getString("invoice_no")).append('、');
                    }
                });
                if (redCount.get() > 0){
                    this.getView().showConfirm(ResManager.loadKDString("红字发票不支持转出登记，请前往【涉税数据管理】-【进项发票】-【红字专用发票信息表】中登记", "InvoiceListPlugin_5", "taxc-til"),
                            redCodeNo.toString(),
                            MessageBoxOptions.OK, ConfirmTypes.Save, new ConfirmCallBackListener(key, this));
                    return;
                }
                //是否已登记
                if (notEmptyPeriod.get() > 0 || declaredCount.get() > 0){
                    StringBuilder msg = new StringBuilder();
                    //已生成申报表
                    if (declaredCount.get() > 0){
                        msg.append(String.format(ResManager.loadKDString("存在%1$s条发票在【实际转出税期】内已生成申报表, 本次不进入登记列表,发票代码-发票号码: “%2$s”。", "InvoiceListPlugin_6", "taxc-til"),
                                declaredCount, codeAndNoStr));
                    }
                    if (notEmptyPeriod.get() > 0){
                        msg.append(String.format(ResManager.loadKDString("存在%s条发票已登记，是否重新进行转出登记?", "InvoiceListPlugin_7", "taxc-til"),
                                notEmptyPeriod.get()));
                    }
                        this.getView().showConfirm(msg.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                        return;
                }

                // No selected invoice has a transfer date, so the dialog opens at once.
                openRegisterDialog(invoiceidList);
            }

        }
        // 取消登记
        if ("unregistered".equals(key)){
            ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
            if (selectCollection.size() > 0){
                QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                //登记方式不为空
                QFilter registerType = new QFilter(OUTPUT_TYPE, "is not null",null);
                //实际转出日期不为空
                QFilter transferDate = new QFilter(REAL_TRANSFERDATE, "is not null", null);
                // Only invoices with both output_type and real_transferdate set are loaded; the
                // other selected rows count as not registered.
                DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice",
                        "invoice_no,invoice_code,output_signtype,output_type,serial_no,invoice_type,output_reason,invoice_status,real_output_amount,real_transferdate"
                        ,new QFilter[] {idFilter,registerType,transferDate});
                if(invoices.length == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("所选发票未登记转出，无需取消。", "InvoiceListPlugin_8", "taxc-til"));
                    return;
                }

                // Each invoice is logged and reset: the date, sign type and output type become
                // null, and the amount becomes zero.
                for (DynamicObject invoice :invoices){
                    String operateName = ResManager.loadKDString("取消登记", "InvoiceListPlugin_9", "taxc-til");
                    String operateDescription = String.format(ResManager.loadKDString("发票代码%1$s，发票号码%2$s的发票取消登记成功", "InvoiceListPlugin_10", "taxc-til"), invoice.getString("invoice_code"),invoice.getString("invoice_no"));
                    OperatorDialogUtils.operateDialog("zzs", "til_invoice_list", operateName, operateDescription);
                    invoice.set(REAL_TRANSFERDATE,null);
                    invoice.set(REAL_OUTPUT_AMOUNT,BigDecimal.ZERO);
                    invoice.set(OUTPUT_SIGNTYPE,null);
                    invoice.set(OUTPUT_TYPE,null);
                }
                // The save runs as a PartitionSaveTask on the shared thread pool, and the success
                // message depends on submit returning true.
                boolean submit = ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(invoices)));
                if (submit){
                    if (selectCollection.size() > invoices.length){
                        // Example: five selected rows with three loaded invoices report two rows
                        // that needed no cancelling.
                        int unregisteredCount = selectCollection.size()-invoices.length;
                        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("取消登记成功。（其中%s条发票未登记转出，无需取消）", "InvoiceListPlugin_11", "taxc-til"), unregisteredCount));
                    }else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("取消登记成功",
                                "InvoiceListPlugin_12", "taxc-til"));
                    }
                }
                BillList billlist = this.getControl("billlistap");
                // The list is refreshed whether or not submit returned true.
                billlist.refresh();
            }

        }

    }

    /**
     * 查询申报表
     */
    public static DynamicObject queryZzsSbb(Long org, String type, String startData, String endData) {
        // Finds one tcvat_nsrxx row for the org and type whose skssqq equals the start date and
        // whose skssqz is no later than the last day of the end date's month, excluding billstatus
        // "A". Called with the first and last day of the transfer month, it matches a return whose
        // period starts that month. queryOne gives that row or null.
        QFilter orgidFilter = new QFilter("org", "in", org);
        QFilter stypeFilter = new QFilter("type", "=", type);
        QFilter startDataFilter = new QFilter("skssqq", "=", DateUtils.addMonth(DateUtils.stringToDate(startData), 0));
        QFilter endDataFilter = new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(endData), 0)));
        QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "org,id", new QFilter[] {
                orgidFilter, stypeFilter, billstatusFilter, startDataFilter, endDataFilter});
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // InputTransferOutPlugin closes itself when it receives "close".
        this.getView().returnDataToParent("close");
    }

    /**
     * 二次确认回调
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is the operation key passed to ConfirmCallBackListener, so only
        // confirmations raised by "registered" are handled here.
        String key = messageBoxClosedEvent.getCallBackId();
        //传入的 callBackId 在点击消息框上边的按钮后会被原样返回
        if ("registered".equals(key)) {
            //点击弹出框后的 “Yes”
            if ("Yes".equals(messageBoxClosedEvent.getResult().name())) {
                // The ids come from the JSON cached in afterDoOperation; the List type is
                // unchecked, so the element type depends on JsonUtil.
                List<Long> invoiceidlist = JsonUtil.fromJson(this.getPageCache().get("invoiceidlist"), List.class);
                openRegisterDialog(invoiceidlist);
            }
        }
    }

    private void openRegisterDialog(List<Long> invoiceIdList){
        FormShowParameter param = new FormShowParameter();
        Map<String,Object> customParams = new HashMap<>(10);
        customParams.put("invoicelist",invoiceIdList);
        // The reason values are read from the page cache when the dialog opens, so
        // afterDoOperation must have stored them first.
        customParams.put("reason",this.getPageCache().get("reason"));
        customParams.put("outputReason",this.getPageCache().get("outputReason"));
        param.setFormId("til_transfer_register");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("进项发票登记", "InvoiceListPlugin_13", "taxc-til"));
        // This callback makes closedCallBack run after the register dialog closes, which refreshes
        // the list.
        CloseCallBack closeCallBack =new CloseCallBack(this, "close");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Runs for every child form opened with this plugin as the callback target, whatever its
        // action id.
        BillList billlist = this.getControl("billlistap");
        billlist.refresh();
    }


    /**
     * 优先取当前组织，否则取第一个有权限的核算组织
     *
     * @return Long 默认核算组织ID
     */
    private static Long getAccountingDefaultOrgId(IFormView view) {
        // 从当前登录会话中获得组织
        Long orgId = RequestContext.get().getOrgId();
        // The session org is returned whenever it is an accounting org, before the permission list
        // is consulted.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        // 所有核算组织
        List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("10"); // 核算组织
        if (allOrg.contains(orgId)) {
            return orgId;
        }
        List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
        // Keeps only the permitted orgs that are also accounting orgs, in the permission list's
        // order.
        List<Long> permittedAccountingOrgs = orgList.stream().filter(allOrg::contains).collect(Collectors.toList());
        if (permittedAccountingOrgs.isEmpty()) {
            // 0 means no permitted accounting org; filterContainerInit then sets "0" as the org
            // default.
            return 0L;
        }
        if (permittedAccountingOrgs.contains(orgId)) {
            return orgId;
        }
        // Falls back to the first permitted accounting org.
        return permittedAccountingOrgs.get(0);
    }

}
