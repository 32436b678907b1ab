/*
 * Runs the dialog that manually registers a transferred-out input invoice bill. On open,
 * afterCreateNewData chooses a default tax organization from the current organization, the user's
 * permitted organizations and the accounting-to-tax organization relations. beforeF7Select limits
 * the org and checkorg pickers in the same spirit. Pressing btnok validates the organization and
 * the period, and submitClick builds and saves a til_in_transfer_out_bill with its entry rows. It
 * then triggers voucher writing, refreshes the parent list and closes the dialog.
 */
package kd.taxc.til.formplugin.tio;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;
import kd.taxc.til.formplugin.utils.SbbQueryUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 【转出进项发票】手工登记弹窗插件
 */
public class IntransferOutHandDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(IntransferOutHandDialogPlugin.class);

    /**
     * Key of the confirm button; click reacts only to this control.
     */
    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);

        // 税务组织过滤
        BasedataEdit org = this.getControl("org");
        // org and checkorg register the same listener; beforeF7Select tells them apart by property
        // name.
        org.addBeforeF7SelectListener(this);

        // 核算组织过滤
        BasedataEdit checkorg = this.getControl("checkorg");
        checkorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Picks the default org. If the current org is a tax org the user may use, it is taken as
        // is. Otherwise the tax orgs related to the current org are narrowed to the permitted list
        // and the first is taken. Example: current org 100 is a tax org not in permitted
        // [200,300]; related orgs [300,400] are narrowed to [300], so org becomes 300. If the
        // permitted list is empty, no narrowing happens and the first related org is used.
        long userId = RequestContext.get().getCurrUserId();
        long bizUnitOrgId = RequestContext.get().getOrgId();
        String appid = getView().getFormShowParameter().getAppId();
        //当前有权限的税务组织
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(userId, appid, "til_in_transfer_out_bill", "2+/L8/818OJN");
        List<Long> hasPermOrgIds = taxResult.getData();
        if(this.isTaxOrg(bizUnitOrgId)){
            if (CollectionUtils.isNotEmpty(hasPermOrgIds) && hasPermOrgIds.contains(bizUnitOrgId)) {
                getModel().setValue("org", bizUnitOrgId);
            }else {
                TaxResult<List<Long>> taxcOrgIdsRs = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(bizUnitOrgId);
                List<Long> taxOrgIds = taxcOrgIdsRs.getData();
                if (CollectionUtils.isNotEmpty(hasPermOrgIds)) {
                    taxOrgIds.retainAll(hasPermOrgIds);
                }
                if (CollectionUtils.isNotEmpty(taxOrgIds)) {
                    getModel().setValue("org", taxOrgIds.get(0));
                } else {
                    // In the tax-org branch the error appears only when narrowing leaves nothing;
                    // when bizUnitOrgId was permitted there is no message.
                    getView().showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "IntransferOutHandDialogPlugin_0", "taxc-til", new Object[0]));
                }
            }
        }else{
            //会计组织
            if(this.isAccountOrg(bizUnitOrgId)){
                TaxResult<List<Long>> taxcOrgIdsRs = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(bizUnitOrgId);
                List<Long> taxOrgIds = taxcOrgIdsRs.getData();
                if (CollectionUtils.isNotEmpty(hasPermOrgIds)) {
                    taxOrgIds.retainAll(hasPermOrgIds);
                }
                getModel().setValue("org",CollectionUtils.isNotEmpty(taxOrgIds) ? taxOrgIds.get(0) : null);
            }else{
                //不是税务组织也不是会计组织，默认为空，并给出提示
                getModel().setValue("org",null);
            }

            // The non-tax-org paths share one emptiness check after either setting the org or
            // clearing it.
            if(getModel().getValue("org") == null){
                getView().showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "IntransferOutHandDialogPlugin_0", "taxc-til", new Object[0]));
            }
        }
    }

    /**
     * 判断是否为会计组织
     */
    private boolean isAccountOrg(long bizUnitOrgId) {
        // True only when a bos_org row has this id and fisaccounting is true.
        return QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("id", "=", bizUnitOrgId)
                , new QFilter("fisaccounting", "=", true),});
    }

    /**
     * 判断是否为税务组织
     */
    private boolean isTaxOrg(long bizUnitOrgId) {
        // Unboxes the Boolean returned by the tax-main lookup.
        return TaxcMainDataServiceHelper.isTaxcMainByOrgId(bizUnitOrgId).getData();
    }

    /**
     * 会计组织找默认税务组织
     */
    private Long findByOrgRelation(long bizUnitOrgId) {
        // Reads the bos_org_typerelation row numbered orgunit2tax, then the bos_org_orgrelation
        // rows of that type whose fromorg is the given org. It returns the first toorg, or null
        // when there is none.
        QFilter[] typeRelationFilter = {new QFilter("number", "=", "orgunit2tax")};
        DynamicObject relationtype = QueryServiceHelper.queryOne("bos_org_typerelation", "id,number", typeRelationFilter);
        QFilter[] orgRelationFilter = {new QFilter("typerelation", "=", relationtype.getLong("id"))
                .and("fromorg", "=", bizUnitOrgId)};
        DynamicObjectCollection toorgs = QueryServiceHelper.query("bos_org_orgrelation", "toorg", orgRelationFilter);
        return CollectionUtils.isEmpty(toorgs) ? null : toorgs.get(0).getLong("toorg");
    }

    /**
     * 动态取默认税务组织的值
     */
    private Long getDefaultOrgId() {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView().getParentView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Long orgId = OrgCheckUtil.setDefaultOrg(null, RequestContext.get().getOrgId(), col);
        // Returns 0L, not null, when no default org is found.
        return orgId != null ? orgId : 0L;
    }

    @Override
    public void click(EventObject evt) {
        // Checks run in order and each stops on failure: an org is chosen, the org passes the
        // tax-main check, and no declaration exists for the transfer date's period. Only then is
        // the bill saved, the parent list refreshed and the dialog closed.
        Control control = (Control) evt.getSource();
        if (BTN_OK.equals(control.getKey())) {

            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                getView().showErrorNotification(ResManager.loadKDString("税务组织不能为空。", "IntransferOutHandDialogPlugin_1", "taxc-til", new Object[0]));
                return;
            }

            if (TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData() == false) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "IntransferOutHandDialogPlugin_2", "taxc-til", new Object[0]));
                return;
            }

            Long orgid = org.getLong("id");

            Date transferdate = (Date) getModel().getValue("transferdate");
            if (SbbQueryUtils.existsSbb(orgid, transferdate)) {
                // Year and month fill the %1$s and %2$s slots of the message.
                int yearOfDate = DateUtils.getYearOfDate(transferdate);
                int monthOfDate = DateUtils.getMonthOfDate(transferdate);
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("当前选中的“转出所属税期%1$s年%2$s月”已存在申报记录，请重新选择。",
                                        "IntransferOutHandDialogPlugin_3", "taxc-til", new Object[0]),
                                yearOfDate, monthOfDate));
                return;
            }

            submitClick(orgid);

            IFormView parentView = getView().getParentView();
            // Refreshing after submitClick lets the parent list show the bill just saved.
            BillList billList = parentView.getControl("billlistap");

            // 刷新列表数据
            billList.refresh();

            getView().close();
        }
    }

    /**
     * 点击操作按钮执行的方法
     */
    private void submitClick(Long orgid) {
        // Builds a new bill from the dialog fields. org is set before numbering because the bill
        // itself is passed to the code rule service.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("til_in_transfer_out_bill"));
        bill.set("org", getModel().getValue("org"));
        bill.set("billno", getNumber(bill));
        BigDecimal signamount = (BigDecimal) getModel().getValue("signtaxamount");
        bill.set("signamount", getModel().getValue("signtaxamount"));

        String signtype = (String) getModel().getValue("signtype");
        bill.set("signtype", signtype);

        bill.set("projecttype", getProjecttype());
        // Sign type "1" gives allocatestate "1"; any other sign type gives "2".
        bill.set("allocatestate", signtype.equals("1") ? "1" : "2");

        // The transfer date is stored as the first day of its month, so any day in a month maps to
        // the same period.
        bill.set("transferdate", DateUtils.getFirstDateOfMonth((Date) getModel().getValue("transferdate")));
        bill.set("datasource", "2"); // 手工登记
        bill.set("billstatus", "C");
        bill.set("mark", getModel().getValue("mark"));
        bill.set("invoicecode", ""); // 发票代码
        bill.set("invoiceno", ""); // 发票号码

        bill.set("modifier", RequestContext.get().getUserId());
        bill.set("modifytime", new Date());

        bill.set("invoicesigntype", InvoiceSignTypeEnum.manualsign.getType()); // 登记类型：手工登记

        bill.set("checkorg", getModel().getValue("checkorg"));

        DynamicObjectCollection subTable = bill.getDynamicObjectCollection("entryentity");
        createSubTable(signamount, signtype, getProjecttype(), subTable);

        // The first returned object is the saved bill and carries the generated id used for the
        // voucher call.
        Object[] savedBills = SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObject savedBill = (DynamicObject) savedBills[0];

        //生成凭证
        Boolean dapResult = DapBuildVoucherCommonUtil.executeWriteBillDBOperation("til_in_transfer_out_bill", "audit", Collections.singletonList(savedBill.getLong("id")), DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
        // The voucher result is only logged; the success notice is shown whatever it returns.
        LOGGER.info("til id : {},dapResult:{}", savedBill.getLong("id"), dapResult);

        // Shown on the parent view because this dialog closes right after.
        getView().getParentView().showSuccessNotification(ResManager.loadKDString("登记成功", "IntransferOutHandDialogPlugin_4", "taxc-til", new Object[0]));
    }

    private String getProjecttype() {
        String signtype = (String) getModel().getValue("signtype");
        // Sign type "1" forces project type "1"; any other sign type keeps the chosen project
        // type.
        return "1".equals(signtype) ? "1" : (String) getModel().getValue("projecttype");
    }

    private String getNumber(DynamicObject bill) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.getNumber("til_in_transfer_out_bill", bill, null);
    }

    private void createSubTable(BigDecimal signamount, String signtype, String projecttype,
                                DynamicObjectCollection subTable) {

        // Only sign type "1" carries the signed amount into the rows; other sign types write zero.
        // Because sign type "1" also forces project type "1", it always reaches the last branch.
        // Example: sign type "1", amount 500 gives one row with the form's type, amount 500 and
        // seq 1.
        BigDecimal amount = signtype.equals("1") ? signamount : BigDecimal.ZERO;

        // Project type "4" gets two placeholder rows with seq 1 and 2; types "2" and "3" get one
        // placeholder row.
        if ("4".equals(projecttype)) {
            createRow(subTable, "——", amount, 1);
            createRow(subTable, "——", amount, 2);
        } else if ("3".equals(projecttype) || "2".equals(projecttype)) {
            createRow(subTable, "——", amount, 1);
        } else {
            createRow(subTable, (String) getModel().getValue("type"), amount, 1);
        }
    }

    private void createRow(DynamicObjectCollection subTable, String type, BigDecimal amount, int seq) {
        DynamicObject row = subTable.addNew();
        row.set("type", type);
        row.set("amount", amount);
        // seq is set explicitly so the rows keep the order given by the caller.
        row.set("seq", seq);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        long userId = RequestContext.get().getCurrUserId();
        String appid = getView().getFormShowParameter().getAppId();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        // When the user holds all-org permission for this entity, neither picker gets a filter.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(appid, "til_in_transfer_out_bill", "2+/L8/818OJN");

        if (beforeF7SelectEvent.getProperty().getName().equals("org")) {
            //只能选择当前有权限的税务组织
            HasPermOrgResult taxRs = PermissionServiceHelper.getAllPermOrgs(userId, "40", appid, "til_in_transfer_out_bill", "2+/L8/818OJN");
            List<Long> taxOrgs = taxRs.getHasPermOrgs();
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                HasPermOrgResult accountingRs = PermissionServiceHelper.getAllPermOrgs(userId, "10", appid, "til_in_transfer_out_bill", "2+/L8/818OJN");
                List<Long> accOrgs = accountingRs.getHasPermOrgs();
                TaxResult<List<Long>> taxcOrgIds = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgIds(accOrgs);
                taxOrgs.addAll(taxcOrgIds.getData());
                if (EmptyCheckUtils.isNotEmpty(taxOrgs)) {
                    listFilterParameter.setFilter(new QFilter("id", "in", taxOrgs));
                } else {
                    // An empty combined list narrows the picker to id 0 instead of leaving it
                    // unfiltered.
                    listFilterParameter.setFilter(new QFilter("id", "=", 0));
                }
            }
        } else if (beforeF7SelectEvent.getProperty().getName().equals("checkorg")) {
            //只能选择当前有权限的会计组织
            HasPermOrgResult accountingRs = PermissionServiceHelper.getAllPermOrgs(userId, "10", appid, "til_in_transfer_out_bill", "2+/L8/818OJN");
            List<Long> accOrgs = accountingRs.getHasPermOrgs();
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                HasPermOrgResult taxRs = PermissionServiceHelper.getAllPermOrgs(userId, "40", appid, "til_in_transfer_out_bill", "2+/L8/818OJN");
                List<Long> taxOrgs = taxRs.getHasPermOrgs();
                TaxResult<List<Long>> accOrgIds = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgIds(taxOrgs);
                accOrgs.addAll(accOrgIds.getData());
                if (EmptyCheckUtils.isNotEmpty(accOrgs)) {
                    listFilterParameter.setFilter(new QFilter("id", "in", accOrgs));
                } else {
                    listFilterParameter.setFilter(new QFilter("id", "=", 0));
                }
            }
        }
    }
}
