/*
 * Drives the list page of input-tax transfer-out registrations: it formats list cells, opens the
 * registration, detail and allocation pop-ups, and checks, cancels or deletes allocations and
 * registrations. Toolbar operations arrive in afterDoOperation, which sends each to sign, unsign,
 * allocate, unallocate or a refresh. Those handlers load the selected bills with their org,
 * transfer date and allocatestate, and check whether the period has been declared through
 * SbbQueryUtils.existsSbb. When a step needs the user to agree, confirmTips shows a dialog whose
 * callback id picks the branch in confirmCallBack. Confirmations can chain: one dialog's Yes opens
 * the next, and only the final Yes changes data.
 */
package kd.taxc.til.formplugin.tio;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;
import kd.taxc.til.formplugin.utils.DataFormat;
import kd.taxc.til.formplugin.utils.SbbQueryUtils;

public class InTransferOutListPlugin extends AbstractListPlugin{

    /**
     * Entity key of the transfer-out bill; every load, delete and operation-log call in this class
     * uses it.
     */
    private final static String TIL_IN_TRANSFER_OUT_BILL = "til_in_transfer_out_bill";
    private static Log LOGGER = LogFactory.getLog(InTransferOutListPlugin.class);
    /**
     * Returned by getMainOrg and passed to the registration pop-up as "mainorg".
     */
    private static String DEFAULT_ORG = "tax_org";
    private static String CHECK_ORG = "check_org";
    @Override
    public void initialize() {
        // Both listeners are attached to the "billlistap" list control, the same control whose
        // selection the operation handlers read.
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this::setFilter);
        // 绑定行加载事件
        billList.addPackageDataListener(this::packageData);
    }

    /**
     * 列表渲染
     */
    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e){
        // Called once per rendered cell, so the column key picks the rule. Where a rule applies,
        // the cell's link is removed and its text replaced. Cells that match no rule keep their
        // default value and link. For amount cells, that link is what billListHyperLinkClick uses
        // to open the allocation form.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        DynamicObject d = e.getRowData();
        if (columnDesc.getKey().equals("amount")) {
            // allocatestate "1" is the state that allocate rejects as directly registered. The
            // amount is not computed here; the entry amount is simply shown through
            // DataFormat.formatMicrometer.
            if("1".equals(d.getString("allocatestate"))){
                BigDecimal amount = d.getBigDecimal("entryentity.amount");
                e.setNoLinkKey(Collections.singletonList("amount"));
                e.setFormatValue(DataFormat.formatMicrometer(amount.toString()));
            }else if("2".equals(d.getString("allocatestate"))){
                e.setNoLinkKey(Collections.singletonList("amount"));
                e.setFormatValue("——");
            }
        }else if(columnDesc.getKey().equals("invoiceno")){
            // For datasource "2", both the invoice number and the invoice code cells show a dash
            // with no link.
            if("2".equals(d.getString("datasource"))){
                e.setNoLinkKey(Collections.singletonList("invoiceno"));
                e.setFormatValue("——");
            }
        }else if(columnDesc.getKey().equals("invoicecode")){
            if("2".equals(d.getString("datasource"))){
                e.setNoLinkKey(Collections.singletonList("invoicecode"));
                e.setFormatValue("——");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void destory() {
        super.destory();
    }

    public void itemClick( ItemClickEvent evt){
    }

    /**
     * 按钮过程中的各种操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The operate key picks the handler. Keys known to InvoiceSignTypeEnum are checked first
        // and open a registration pop-up. The remaining keys are matched case-insensitively.
        // Unmatched keys only get the superclass handling.
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if (InvoiceSignTypeEnum.exists(itemKey)) {
            sign(itemKey);
        }else if("unsign".equalsIgnoreCase(itemKey)){
            unsign(itemKey);
        }else if("allocate".equalsIgnoreCase(itemKey)){
            allocate();
        }else if("unallocate".equalsIgnoreCase(itemKey)){
            unallocate(itemKey);
        }else if("refresh".equalsIgnoreCase(itemKey)){
            refreshData();
        }
    }

    /**
     * The callback id is the key given to confirmTips, so each id here matches one dialog message
     * there. Every branch acts only on a Yes result.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if("unsign".equals(messageBoxClosedEvent.getCallBackId())){
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // The "unsign" dialog is the one telling the user that some rows cannot be
                // cancelled. Its Yes button is relabelled, and pressing it opens the second unsign
                // dialog.
                confirmTips("unsignReconfirm","",this.getView(),this);
            }
        }else if("unsignReconfirm".equals(messageBoxClosedEvent.getCallBackId())){
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                messageBoxClosedEvent.getResultValue();
            }
        }else if("allocateConfirm".equals(messageBoxClosedEvent.getCallBackId())){
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // The selection is read again here because this runs in a later event, after the
                // dialog closes, and not inside allocate.
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
                if(EmptyCheckUtils.isEmpty(listSelectedRows) || listSelectedRows.size() == 0){
                    getView().showTipNotification(ResManager.loadKDString("未选中记录","InTransferOutListPlugin_0","taxc-til",new Object[0]));
                    return;
                }
                Object[] pkids = listSelectedRows.getPrimaryKeyValues();
                openAllocateForm("edit",pkids);
            }
        }else if("unallocate".equals(messageBoxClosedEvent.getCallBackId())){
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // cancelAllocate changes only rows in state "3". The refresh then clears the
                // selection so the list shows the saved states.
                cancelAllocate();
                refreshData();
            }
        }else if("unallocateReconfirm".equals(messageBoxClosedEvent.getCallBackId())){
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // The custom value set by unallocate comes back here. "reReconfirm" means at least
                // one selected row was allocated, so only then does the real cancel dialog follow.
                // With an empty value the dialog was purely informational.
                String customVaule = messageBoxClosedEvent.getCustomVaule();
                if("reReconfirm".equals(customVaule)){
                    confirmTips("unallocate","",this.getView(),this);
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    /**
     * 超链接点击事件
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 覆盖默认超链接效果
        args.setCancel(true);
        // Default link handling is cancelled above, so the row's primary key is the only input
        // both pop-ups get. The two field checks are independent ifs, but a field name can match
        // at most one of them.
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        if(args.getFieldName().equals("look")){
            openDetailForm(primaryKeyValue);
        }
        if(args.getFieldName().equals("amount")){
            // A single-element array is used so the allocation form receives the same "pkids" list
            // shape as the batch path, with "look" as its mode.
            openAllocateForm("look",new Object[]{primaryKeyValue});
        }
    }

    /**
     * 进项转出分摊计算校验
     * 1、校验属期是否有已申报的，有，提示“已申报的属期不支持登记税额分摊计算，请重新选择数据”；
     * 2、校验是否存在直接登记转出的数据，存在，提示“直接登记转出的数据不需要进行税额分摊计算，请重新选择数据”；
     */
    private void allocate() {
        // Keys "1" and "2" make each message appear at most once however many rows fail. Both
        // messages can be shown together, and any error stops the action.
        Map<String,String> errors = new HashMap<>();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        // An empty selection returns silently here, unlike unallocate, which shows a tip.
        if(EmptyCheckUtils.isEmpty(listSelectedRows) || listSelectedRows.size() == 0){
            return;
        }
        Object[] pkids = listSelectedRows.getPrimaryKeyValues();
        // Only org, transferdate and allocatestate are loaded, which is all the checks below read.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(TIL_IN_TRANSFER_OUT_BILL,
                " org,transferdate,allocatestate ", new QFilter[]{new QFilter("id", "in", pkids)});
        // 存在属期已申报
        boolean exists = Arrays.stream(dynamicObjects).anyMatch(s -> SbbQueryUtils.existsSbb(((DynamicObject) s.get("org")).getLong("id"), s.getDate("transferdate")));
        if(exists){
            errors.put("1",ResManager.loadKDString("已申报的属期不支持登记税额分摊计算，请重新选择数据。","InTransferOutListPlugin_1","taxc-til",new Object[0]));
        }
        boolean hasDirectSigned = Arrays.stream(dynamicObjects).anyMatch(s -> s.getString("allocatestate").equals("1"));
        if(hasDirectSigned){
            errors.put("2",ResManager.loadKDString("直接登记转出的数据不需要进行税额分摊计算，请重新选择数据。","InTransferOutListPlugin_2","taxc-til",new Object[0]));
        }
        Collection<String> values = errors.values();
        if(!CollectionUtils.isEmpty(values)){
            values.stream().forEach(s -> getView().showErrorNotification(s));
            return;
        }
        // 是否存在已分摊过的记录，存在则先确认是否重新分摊
        boolean hasAllocated = Arrays.stream(dynamicObjects).anyMatch(s -> s.getString("allocatestate").equals("3"));
        if(hasAllocated){
            confirmTips("allocateConfirm","",this.getView(),this);
        }else{
            openAllocateForm("edit",pkids);
        }
    }

    /**
     * 取消分摊的规则
     *
     * 1：所选数据中存在属期已申报的数据时，提示"已选数据当中包含了已完成增值税申报的数据，已申报增值税的数据不允许操作取消分摊，请重新选择数据"。
     *
     * 2：所选数据全部为已分摊时，提示"取消分摊后，已选数据的分摊过程、分摊结果和分摊记录将被清空，确认取消分摊吗？"。
     *
     * 3：否则提示"选中数据中存在尚未分摊或者直接登记转出的登记记录，无需操作取消分摊。"，其中至少有一条已分摊时，确认后再进入取消分摊确认提示。
     */
    private void unallocate(String itemKey) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        if(EmptyCheckUtils.isEmpty(listSelectedRows) || listSelectedRows.size() == 0){
            getView().showTipNotification(ResManager.loadKDString("未选中记录","InTransferOutListPlugin_0","taxc-til",new Object[0]));
            return;
        }
        Object[] pkids = listSelectedRows.getPrimaryKeyValues();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(TIL_IN_TRANSFER_OUT_BILL,
                " org,transferdate,allocatestate ", new QFilter[]{new QFilter("id", "in", pkids)});
        // 存在属期已申报
        boolean exists = Arrays.stream(dynamicObjects).anyMatch(s -> SbbQueryUtils.existsSbb(((DynamicObject) s.get("org")).getLong("id"), s.getDate("transferdate")));
        if(exists){
            getView().showErrorNotification(ResManager.loadKDString("已选数据当中包含了已完成增值税申报的数据，已申报增值税的数据不允许操作取消分摊，请重新选择数据", "InTransferOutListPlugin_3", "taxc-til", new Object[0]));
            return;
        }
        // 全部为已分摊，则提示框为取消分摊确认提示
        boolean allAllocated = Arrays.stream(dynamicObjects).allMatch(s -> s.getString("allocatestate").equals("3"));
        // 至少有一个为已分摊
        boolean anyAllocated = Arrays.stream(dynamicObjects).anyMatch(s -> s.getString("allocatestate").equals("3"));
        if(allAllocated){
            confirmTips(itemKey,"",this.getView(),this);
        }else{
            // 至少存在一个已分摊的记录
            if(anyAllocated){
                confirmTips("unallocateReconfirm","reReconfirm",this.getView(),this);
            } else {
                confirmTips("unallocateReconfirm","",this.getView(),this);
            }
        }
    }

    private void refreshData(){
        BillList billList = this.getControl("billlistap");
        // The selection is cleared before refreshing, so later operations cannot act on rows the
        // user has not chosen again.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 取消登记的规则
     * 可以取消时，直接删除选中数据并记录操作日志；
     * 否则提示"选中数据中存在部分申报表非暂存状态，该部分数据不支持取消转出登记"；
     */
    private void unsign(String itemKey) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        if(EmptyCheckUtils.isEmpty(listSelectedRows) || listSelectedRows.size() == 0){
            return;
        }
        Object[] pkids = listSelectedRows.getPrimaryKeyValues();
        // billno is added to the fields used by canCancel so the log entry can list the bill
        // numbers.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(TIL_IN_TRANSFER_OUT_BILL,
                " org,billno,transferdate,allocatestate ", new QFilter[]{new QFilter("id", "in", pkids)});
        Boolean canCancel = canCancel(dynamicObjects);
        if(canCancel){
            // The numbers are joined through List.toString with the brackets removed. For example,
            // [A001, A002] becomes "A001, A002" and fills the %s in the log text.
            List<String> billnos = Arrays.stream(dynamicObjects).map(s -> s.getString("billno")).collect(Collectors.toList());
            String operateName = ResManager.loadKDString("取消登记", "InTransferOutListPlugin_4", "taxc-til", new Object[0]);
            String operateDescription = String.format(String.format(ResManager.loadKDString("编号%s,取消登记成功", "InTransferOutListPlugin_5", "taxc-til", new Object[0]), billnos.toString().substring(1,billnos.toString().length()-1)));
            // The operation log is written before the delete runs.
            OperatorDialogUtils.operateDialog("zzs", TIL_IN_TRANSFER_OUT_BILL, operateName, operateDescription);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(TIL_IN_TRANSFER_OUT_BILL), pkids);
            getView().showSuccessNotification(ResManager.loadKDString("取消登记成功", "InTransferOutListPlugin_6", "taxc-til", new Object[0]));
            refreshData();
        } else {
            // Not allowed: the "unsign" dialog explains why, and nothing is deleted.
            confirmTips(itemKey,"",this.getView(),this);
        }
    }

    /**
     * Returns true when no selected row falls in a declared period. Otherwise, cancelling is
     * allowed only if every row is in state "2". Example: one declared row in state "3" gives
     * false. All rows in state "2" give true even if declared.
     */
    private Boolean canCancel(DynamicObject[] dynamicObjects) {
        boolean exists = Arrays.stream(dynamicObjects).anyMatch(s -> SbbQueryUtils.existsSbb(((DynamicObject) s.get("org")).getLong("id"), s.getDate("transferdate")));
        if(exists){
            return Arrays.stream(dynamicObjects).allMatch(s -> s.getString("allocatestate").equals("2"));
        }
        return true;
    }

    public void sign(String code) {
        // Values of the list's "checkorg.id" filter are passed on with blank entries removed. When
        // that filter is absent, null is passed.
        ControlFilters controlFilters = ((IListView)this.getView()).getControlFilters();
        Map<String, ControlFilter> mapFilter = controlFilters.getFilters();
        Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();
        long org = RequestContext.get().getOrgId();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs,true);
        // The default org comes from the current request org and the orgs the user has permission
        // for.
        Long orgid = OrgCheckUtil.setDefaultOrg(null,org,col);
        List<Object> checkorgids = mapFilter.containsKey("checkorg.id") ? (List)mapFilter.get("checkorg.id").getValue().stream().filter(s -> StringUtil.isNotBlank(s.toString())).collect(Collectors.toList()) : null;
        customMap.put("orgid",String.valueOf(orgid));
        customMap.put("checkorgid",checkorgids);
        customMap.put("mainorg",getMainOrg());
        // The operate key must be an InvoiceSignTypeEnum constant name, because valueOf throws on
        // anything else. afterDoOperation guarantees this through the exists check. The enum
        // supplies the modal form id.
        PageShowCommon.showForm(ShowType.Modal, InvoiceSignTypeEnum.valueOf(code).getSignPop(), this.getView(), customMap,this);

        String operateName = ResManager.loadKDString("登记", "InTransferOutListPlugin_7", "taxc-til", new Object[0]);
        String operateDescription = String.format(String.format(ResManager.loadKDString("进项转出手工登记弹窗打开成功", "InTransferOutListPlugin_8", "taxc-til", new Object[0])));
        // The log entry records that the pop-up was opened, not that anything was saved.
        OperatorDialogUtils.operateDialog("zzs", TIL_IN_TRANSFER_OUT_BILL, operateName, operateDescription);
    }

    /**
     * Value sent as "mainorg" to the registration pop-up.
     */
    public String getMainOrg(){
        return DEFAULT_ORG;
    }

    /**
     * 取消分摊
     * 将已分摊（状态3）的记录改为状态2并清空分摊数据
     */
    private void cancelAllocate() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        Object[] pkids = listSelectedRows.getPrimaryKeyValues();
        // Full bills are loaded, unlike the checks above, because the entry rows must be
        // rewritten.
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkids,
                EntityMetadataCache.getDataEntityType(TIL_IN_TRANSFER_OUT_BILL));
        for (DynamicObject bill : bills) {
            // Rows not in state "3" are left unchanged, so a mixed selection that reaches this
            // point is safe to pass. All loaded bills are still handed to the update call.
            if("3".equals(bill.getString("allocatestate"))){
                bill.set("modifier",RequestContext.get().getUserId());
                bill.set("modifytime",new Date());
                bill.set("allocatestate","2");
                DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryentity : entryentitys) {
                    // Each entry's projectamount, sumincome and amount are reset to zero and its
                    // type to a dash, which clears the stored allocation result.
                    entryentity.set("projectamount",BigDecimal.ZERO);
                    entryentity.set("sumincome",BigDecimal.ZERO);
                    entryentity.set("amount",BigDecimal.ZERO);
                    entryentity.set("type","——");
                }
            }
        }
        SaveServiceHelper.update(bills);
    }

    /**
     * The message is chosen from the callback key, and an unknown key shows an empty message. The
     * "unsign" and "unallocateReconfirm" dialogs relabel Yes as an acknowledgement. Those two
     * still go through confirmCallBack, which decides whether anything follows. customValue is
     * returned to the callback as getCustomVaule.
     */
    private static void confirmTips(String itemKey, String customValue, IFormView view, IFormPlugin plugin) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(itemKey, plugin);
        Map<Integer,String> btnNameMaps = new HashMap<>();
        String msg = "";
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String ikonw = ResManager.loadKDString("我知道了", "InTransferOutListPlugin_9", "taxc-til", new Object[0]);
        if("unsign".equals(itemKey)) {
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ikonw);
            msg = ResManager.loadKDString("选中数据中存在部分申报表非暂存状态，该部分数据不支持取消转出登记",
                    "InTransferOutListPlugin_10", "taxc-til", new Object[0]);
        } else if("unsignReconfirm".equals(itemKey)) {
            msg = ResManager.loadKDString("取消登记后，转出登记记录对应的转出结果、分摊过程、分摊结果和分摊记录数据将被清空，确认取消登记吗？",
                    "InTransferOutListPlugin_11", "taxc-til", new Object[0]);
        } else if("allocateConfirm".equals(itemKey)) {
            msg = ResManager.loadKDString("您要分摊的登记记录中包含已经进行过分摊计算的登记记录，继续操作将会对已分摊的登记记录重新进行分摊。",
                    "InTransferOutListPlugin_12", "taxc-til", new Object[0]);
        } else if("unallocate".equals(itemKey)) {
            msg = ResManager.loadKDString("取消分摊后，已选数据的分摊过程、分摊结果和分摊记录将被清空，确认取消分摊吗？",
                    "InTransferOutListPlugin_13", "taxc-til", new Object[0]);
        } else if("unallocateReconfirm".equals(itemKey)) {
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ikonw);
            msg = ResManager.loadKDString("选中数据中存在尚未分摊或者直接登记转出的登记记录，无需操作取消分摊。",
                    "InTransferOutListPlugin_14", "taxc-til", new Object[0]);
        }
        view.showConfirm(msg,"", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, customValue);
    }

    private void openDetailForm(Object primaryKeyValue) {
        // The bill's invoicesigntype must name an InvoiceSignTypeEnum constant; that constant
        // gives the detail form id.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                EntityMetadataCache.getDataEntityType(TIL_IN_TRANSFER_OUT_BILL));
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The org id and invoice id are the only keys this method adds before the detail form
        // opens.
        customParams.put("orgid",((DynamicObject)bill.get("org")).getString("id"));
        customParams.put("invoiceid",bill.getString("invoiceid"));
        String invoicesigntype = bill.getString("invoicesigntype");
        String detailPop = InvoiceSignTypeEnum.valueOf(invoicesigntype).getDetailPop();
        showForm(customParams,detailPop);
    }

    private void openAllocateForm(String type,Object[] pkids) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The ids are sent as a List together with the mode, "edit" for allocating or "look" from
        // the amount link.
        customParams.put("pkids", Arrays.stream(pkids).collect(Collectors.toList()));
        customParams.put("type", type);
        showForm(customParams,"til_transfer_allocate_l");
    }

    /**
     * All pop-ups from this list open as modal forms in ADDNEW status. The custom parameters map
     * is handed over as the new form's parameters.
     */
    private void showForm(Map<String, Object> customParams,String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        getView().showForm(parameter);
    }

}
