/*
 * Drives a report form that lists input invoices and lets users tag them with prepayment projects,
 * mark them as split, allocate them across projects, and undo each of these steps. Toolbar
 * operations arrive in afterDoOperation, which reads the selected report rows through
 * getSelectRowDatas and checks them. It then either updates split flags on invoice-project link
 * records directly, or opens a project picker, an allocation form or a confirm box. The picker and
 * allocation form report back through closedCallBack, and the confirm box through confirmCallBack;
 * each of these re-reads the current selection, so the selection must still be the same rows when
 * they fire. Filter setup limits and defaults the organisation filters, and column creation hides
 * internal id columns.
 */
package kd.taxc.til.formplugin.project;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 预缴项目-进项发票标识
 */
public class TilInputInvoiceSignRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * Operation keys compared with getOperateKey in afterDoOperation. The unsign and undevide keys
     * are reused as confirm callback ids, and the sign and devide keys as close callback ids, so
     * renaming one breaks the matching callback branch.
     */
    private static final String BUTTON_UNSIGN_KEY = "cancelprojectsign";
    private static final String BUTTON_SIGN_KEY = "projectsign";
    public static final String BUTTON_SPLIT_KEY = "splitinvoice";
    public static final String BUTTON_UNSPLIT_KEY = "cancelsplitinvoice";
    /**
     * Devide is the allocation action: it opens ENTITY_PROJECT_DEVIDE and, when undone, removes
     * TCVAT_DEVIDE_DETAIL records.
     */
    public static final String BUTTON_DEVIDE_KEY = "devide";
    public static final String BUTTON_UNDEVIDE_KEY = "canceldevide";
    public static final String PROJECT_SELECT_FORM = "til_prepay_project_sele";
    public static final String PROJECT_ENTITY = "tcvat_prepay_project_info";
    public static final String REPORTLISTAP = "reportlistap";
    public static final String TOOLBARAP = "toolbarap";
    public static final String TCVAT_DEVIDE_DETAIL = "til_devide_detail";
    public static final String INVOICEID = "invoiceid";
    /**
     * Row type value of summary rows, which hyperLinkClick ignores.
     */
    public static final String TYPE_COUNT = "count";
    public static final String INVOICENO = "invoiceno";
    /**
     * Report column with the row's project id, or several ids joined by COMMA when one invoice is
     * tagged to more than one project; the split check and isSameProjects split it on that
     * separator.
     */
    public static final String PROJECTID = "projectid";
    public static final String COMMA = ",";
    public static final String ID = "id";
    public static final String TYPE = "type";
    /**
     * Dotted path to the invoice type number, used in filters on link and allocation records
     * together with the invoice id.
     */
    public static final String NEW_INVOICE_TYPE = "baseinvoicetype.number";
    public static final String NEW_INVOICE_TYPE_ENTITY = "baseinvoicetype";
    public static final String DEVIDESTATE = "devidestate";
    public static final String PROJECTNAME = "projectname";
    public static final String ENTITY_PROJECT_DEVIDE = "til_project_devide";
    public static final String PROJECT = "project";
    public static final String SPLITSIGN = "splitsign";
    public static final String ENTITY_INVOICE_PROJECT = "til_in_invoice_project";
    /**
     * Report column holding the comma-separated ids of the row's invoice-project link records;
     * confirmCallBack parses each part as a Long to delete those links.
     */
    public static final String FIDS = "fids";
    /**
     * Report column holding the row's allocation detail id, read with getLong by
     * deleteDivideDetails.
     */
    public static final String DEVIDEID = "devideid";
    public static final String SPLIT = "split";
    /**
     * Values stored in the split field of link records and shown in the splitsign column: true
     * marks a split invoice, false an unsplit one.
     */
    public static final String SPLIT_DO = "true";
    public static final String SPLIT_UNDO = "false";
    /**
     * Devidestate value marking an allocated row; an empty state is treated as not eligible for
     * allocation.
     */
    public static final String DEVIDESTATE_DEVIDED = "1";
    public static final String CREATETIME = "createtime";
    public static final String REFRESH = "refresh";
    public static final String TCVAT_PREPAY_PROJECT_INFO = "tcvat_prepay_project_info";
    public static final String TIL_IN_INVOICE_SIGN = "til_in_invoice_sign";

    /**
     * Makes this plugin the hyperlink listener of the report list so hyperLinkClick fires, and
     * registers the toolbar for itemClick.
     */
    public void registerListener(EventObject e) {
        ReportList reportlist = this.getView().getControl(REPORTLISTAP);
        reportlist.addHyperClickListener(this);
        addItemClickListeners(new String[]{TOOLBARAP});
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only the organisation picker is narrowed; other F7 pickers keep their default filters.
        if ("bos_org".equals(args.getRefEntityId())) {
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(this.getView());
            // A null permission result, or rights to all organisations, leaves the picker
            // unrestricted.
            if (result == null || result.hasAllOrgPerm()) {
                return;
            }
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                // Limits choices to permitted organisations that are also accounting organisations
                // (fisaccounting = 1), the same filter getAccountingOrg uses when picking a
                // default.
                QFilter idsFilter = new QFilter("id", "in", orgList).and("fisaccounting", QCP.equals, "1");
                args.getCustomQFilters().add(idsFilter);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // The request context organisation is the candidate default; it is applied only when the
        // user has all-org rights or it is among the accounting organisations the picker would
        // offer.
        Long orgId = RequestContext.get().getOrgId();
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
        List<Long> accountingOrg = getAccountingOrg(orgList);
        List<FilterColumn> commonFilters = contInitEvent.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            // The organisation filter is made single-select. When its default is set, the break
            // ends the whole loop, so any later column, including the tax organisation filter, is
            // left without a default.
            if (filterColumn.getFieldName().startsWith("orgs")) {
                CommonFilterColumn typeColumn = (CommonFilterColumn) filterColumn;
                //组织不允许多选
                typeColumn.setMulti(false);
                if (hasPermOrgResult.hasAllOrgPerm()) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    break;
                }
                if (accountingOrg.contains(orgId)) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    break;
                }

            }
            // Columns other than the organisation and tax organisation filters are skipped.
            if (!filterColumn.getFieldName().startsWith("taxorgs")) {
                continue;
            }
            CommonFilterColumn typeColumn = (CommonFilterColumn) filterColumn;
            typeColumn.setMulti(false);
            // Looks up the tax organisation of the current organisation, passing today as both
            // range bounds; when found, its taxorg value becomes the default and the loop stops.
            DynamicObject taxorg = OrgCheckUtil.getTaxOrgInfo(orgId, new Date(), new Date());
            if (null != taxorg) {
                filterColumn.setDefaultValue(taxorg.getString("taxorg"));
                break;
            }
        }
    }

    /**
     * Loads the bos_org records among orgList flagged fisaccounting = 1 and returns their ids;
     * used only to decide the default in filterContainerInit.
     */
    private List<Long> getAccountingOrg(List<Long> orgList) {
        QFilter idsFilter = new QFilter("id", "in", orgList).and("fisaccounting", QCP.equals, "1");
        DynamicObject[] bos_orgs = BusinessDataServiceHelper.load("bos_org", "id,fisaccounting", idsFilter.toArray());
        return Arrays.stream(bos_orgs).map(v -> v.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Opens the allocation detail bill for the clicked row in a modal, view-only, and passes this
     * form's own custom parameters along.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();
        String id = rowData.getString(ID);
        String type = rowData.getString(TYPE);
        // Summary rows of type count ignore the click. Other rows look up the detail that matches
        // both the invoice id and the invoice type number; if none exists, a tip is shown instead.
        if (!TYPE_COUNT.equals(type)) {
            QFilter qFilter = new QFilter(INVOICEID, QCP.equals, id).and(new QFilter(NEW_INVOICE_TYPE, QCP.equals, type));
            DynamicObject devideDetails = BusinessDataServiceHelper.loadSingle(TCVAT_DEVIDE_DETAIL, "id", new QFilter[]{qFilter});
            if (devideDetails == null) {
                getView().showTipNotification(ResManager.loadKDString("所选择数据行不存在分摊明细", "TilInputInvoiceSignRptPlugin_0", "taxc-til", new Object[0]));
            } else {
                PageShowCommon.showBill(ShowType.Modal, TCVAT_DEVIDE_DETAIL, devideDetails.getPkValue(), getView(), customMap, BillOperationStatus.VIEW);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the refresh toolbar item is handled here; the action buttons are handled in
        // afterDoOperation.
        if (StringUtils.equals(evt.getItemKey(), REFRESH)) {
            this.getView().refresh();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        //获取当前选择的数据，可能为多行，列表对象拷贝
        List<DynamicObject> selectRowsData = getSelectRowDatas();
        // With nothing selected, the unsign and undevide keys get one prompt and the sign, devide,
        // split and unsplit keys another. Any other operation key returns without a message.
        if (selectRowsData.size() == 0) {
            // 没有选择数据，判断是否为取消项目标识与取消分摊按钮
            if (!StringUtils.equals(itemKey, BUTTON_UNSIGN_KEY) && !StringUtils.equals(itemKey, BUTTON_UNDEVIDE_KEY)) {
                if (StringUtils.equals(itemKey, BUTTON_SIGN_KEY) || StringUtils.equals(itemKey, BUTTON_DEVIDE_KEY) || StringUtils.equals(itemKey, BUTTON_SPLIT_KEY) || StringUtils.equals(itemKey, BUTTON_UNSPLIT_KEY)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "TilInputInvoiceSignRptPlugin_2", "taxc-til", new Object[0]));
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先选择需要标识的数据行", "TilInputInvoiceSignRptPlugin_1", "taxc-til", new Object[0]));
            }
            return;
        }
        //获取选择数据中的组织
        if (StringUtils.equals(itemKey, BUTTON_SIGN_KEY)) {
            // Tagging is limited to one organisation. The set collapses duplicate org.id values,
            // so two rows of the same organisation give size 1, while rows from two organisations
            // give 2 and abort.
            Set<Long> orgs = selectRowsData.stream().map(obj -> obj.getLong("org.id")).collect(Collectors.toSet());
            if (orgs.size() > 1) {
                getView().showErrorNotification(ResManager.loadKDString("请勿跨组织选择数据！", "TilInputInvoiceSignRptPlugin_3", "taxc-til", new Object[0]));
                return;
            }
            // Any row already allocated (devidestate 1) or already split (splitsign true) aborts
            // the whole tag action, naming that invoice, before anything is changed.
            for (DynamicObject selectRowData : selectRowsData) {
                String invoiceno = selectRowData.getString(INVOICENO);
                if (StringUtil.equals(DEVIDESTATE_DEVIDED, selectRowData.getString(DEVIDESTATE))) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票已经分摊，请先取消分摊再进行操作！", "TilInputInvoiceSignRptPlugin_4", "taxc-til", new Object[0]), invoiceno));
                    return;
                }

                if (StringUtil.equals(SPLIT_DO, selectRowData.getString(SPLITSIGN))) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票已经分包，请先取消分包再进行操作！", "TilInputInvoiceSignRptPlugin_5", "taxc-til", new Object[0]), invoiceno));
                    return;
                }
            }
            //已标识的项目不做二次项目标识
            long count = selectRowsData.stream().filter(e -> !"".equals(e.get(PROJECTNAME))).count();
            // Counts rows whose projectname is not an empty string; a single tagged row blocks the
            // whole batch.
            if (count > 0) {
                getView().showErrorNotification(ResManager.loadKDString("已有发票已归集至项目，请勿重复归集", "TilInputInvoiceSignRptPlugin_6", "taxc-til", new Object[0]));
                return;
            }
            // 打开项目选择界面
            ListShowParameter parameter = ShowFormHelper.createShowListForm(PROJECT_ENTITY, true, 2);
            parameter.setCaption(ResManager.loadKDString("预缴项目信息列表", "TilInputInvoiceSignRptPlugin_7", "taxc-til", new Object[0]));
            List<Long> orgIds = selectRowsData.stream().map(e -> e.getLong("org.id")).collect(Collectors.toList());
            // Offers only projects of the selected rows' organisation whose projectstatus is not
            // close.
            QFilter orgFilter = new QFilter("org", "in", orgIds).and("projectstatus", "!=", "close");
            //构造自定义过滤参数对象
            ListFilterParameter filterParameter = new ListFilterParameter(Collections.singletonList(orgFilter), null);
            parameter.setListFilterParameter(filterParameter);
            parameter.setCloseCallBack(new CloseCallBack(this, BUTTON_SIGN_KEY));
            this.getView().showForm(parameter);
        } else if (StringUtils.equals(itemKey, BUTTON_UNSIGN_KEY)) {
            // Every row must already carry a project name; the first untagged row aborts before
            // the confirm box is shown.
            for (DynamicObject selectRowData : selectRowsData) {
                // 判断是否存在项目名称
                boolean isEmpty = StringUtil.isEmpty(selectRowData.getString(PROJECTNAME));
                if (isEmpty) {
                    String invoiceno = selectRowData.getString(INVOICENO);
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票未标识，无需取消标识", "TilInputInvoiceSignRptPlugin_8", "taxc-til", new Object[0]), invoiceno));
                    return;
                }
            }
            // Nothing is deleted here; the links and allocation details are removed in
            // confirmCallBack, and only if the user confirms.
            this.showConfirm(BUTTON_UNSIGN_KEY, ResManager.loadKDString("取消标识后，所选数据的项目标识及分摊数据将被清空，确认取消标识吗？", "TilInputInvoiceSignRptPlugin_9", "taxc-til", new Object[0]));
        } else if (StringUtils.equals(itemKey, BUTTON_DEVIDE_KEY)) {
            //分摊
            List<DynamicObject> undividedRows = selectRowsData.stream().filter(s -> "".equals(s.getString(DEVIDESTATE))).collect(Collectors.toList());
            if (undividedRows.size() > 0) {
                // Joins the ineligible rows' project names with commas, e.g. P1 and P2 give P1,P2.
                // An empty result means the rows carry no project tag; otherwise the names are
                // reported as single projects that need no allocation.
                String projectname = undividedRows.stream().map(obj -> obj.getString(PROJECTNAME)).reduce((a, b) -> a + COMMA + b).get();
                if (StringUtil.isEmpty(projectname)) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择已经项目标识的数据！", "TilInputInvoiceSignRptPlugin_10", "taxc-til", new Object[0]));
                } else {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%s项目为单一项目，无需分摊，请重新选择！", "TilInputInvoiceSignRptPlugin_11", "taxc-til", new Object[0]), projectname));
                }
                return;
            }
            // All rows must share one set of project ids, as checked by isSameProjects.
            boolean isSame = isSameProjects(selectRowsData);
            if (!isSame) {
                getView().showErrorNotification(ResManager.loadKDString("所选数据归属于不同的项目，请勿同时操作！", "TilInputInvoiceSignRptPlugin_12", "taxc-til", new Object[0]));
                return;
            }
            // 打开分摊界面，传递所有已选择的行的数据
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(ENTITY_PROJECT_DEVIDE);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            //回调
            parameter.setCloseCallBack(new CloseCallBack(this, BUTTON_DEVIDE_KEY));
            HashMap<String, Object> customParams = new HashMap<>();

            // The first row's projectid is sent as the representative, since isSameProjects has
            // just shown that every row holds the same set of ids, possibly in a different order.
            String projectid = selectRowsData.get(0).getString(PROJECTID);
            // Total taxamount of the selection, e.g. 100.00 and 50.50 give 150.50, passed to the
            // allocation form together with the selected row objects.
            BigDecimal selectSumTax = getSelectSumTax(selectRowsData);
            customParams.put("selectsumtax", selectSumTax);
            customParams.put(PROJECTID, projectid);
            customParams.put("invoices", selectRowsData);
            parameter.setCustomParams(customParams);
            this.getView().showForm(parameter);
        } else if (StringUtils.equals(itemKey, BUTTON_UNDEVIDE_KEY)) {
            //取消分摊
            for (DynamicObject selectRowData : selectRowsData) {
                // Each row must already be allocated; otherwise the first such invoice is named
                // and no confirm box appears.
                if (!StringUtil.equals(DEVIDESTATE_DEVIDED, selectRowData.getString(DEVIDESTATE))) {
                    String invoiceno = selectRowData.getString(INVOICENO);
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票不存在分摊数据，无需取消分摊", "TilInputInvoiceSignRptPlugin_13", "taxc-til", new Object[0]), invoiceno));
                    return;
                }
            }
            this.showConfirm(BUTTON_UNDEVIDE_KEY, ResManager.loadKDString("取消分摊后，所选数据的分摊明细数据将被清空，确认取消分摊吗？", "TilInputInvoiceSignRptPlugin_14", "taxc-til", new Object[0]));
        } else if (StringUtils.equals(itemKey, BUTTON_SPLIT_KEY)) {
            //  分包处理
            List<DynamicObject> list = new ArrayList<>(selectRowsData.size());
            for (DynamicObject data : selectRowsData) {
                String projectid = data.getString(PROJECTID);
                String invoiceno = data.getString(INVOICENO);
                // A row must be tagged to exactly one project: an empty projectid, or one
                // containing a comma, aborts.
                if (StringUtil.isEmpty(projectid)) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票未进行项目标识，请先标识预缴项目名称", "TilInputInvoiceSignRptPlugin_15", "taxc-til", new Object[0]), invoiceno));
                    return;
                }
                if (projectid.contains(COMMA)) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票用于多个项目，不支持分包标识", "TilInputInvoiceSignRptPlugin_16", "taxc-til", new Object[0]), invoiceno));
                    return;
                }

                String splitsign = data.getString(SPLITSIGN);
                // A splitsign of true means the invoice is already split, so it cannot be marked
                // again.
                if (splitsign.equals(SPLIT_DO)) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%s所选择项目已标识分包，请勿重复操作", "TilInputInvoiceSignRptPlugin_17", "taxc-til", new Object[0]), invoiceno));
                    return;
                }
                // Reads the project's split setting. A value of 0 refuses splitting; a missing
                // project or any other value lets the row proceed.
                DynamicObject project = QueryServiceHelper.queryOne(PROJECT_ENTITY,
                        SPLIT + COMMA + ID, new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(projectid))});
                if (project != null && StringUtil.equals(project.getString(SPLIT), "0")) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%s操作失败，所关联项目不支持分包", "TilInputInvoiceSignRptPlugin_18", "taxc-til", new Object[0]), invoiceno));
                    return;
                }

                // 构建某条发票及项目关联关系的实体对象的数据包
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_INVOICE_PROJECT,
                        "id" + COMMA + SPLIT, new QFilter[]{new QFilter(INVOICEID, QCP.equals, data.get(ID).toString())
                                .and(new QFilter(NEW_INVOICE_TYPE, QCP.equals, data.get(TYPE))).and(new QFilter(PROJECT, QCP.equals, Long.valueOf(projectid)))});

                dynamicObject.set(SPLIT, SPLIT_DO);
                list.add(dynamicObject);
            }
            // Saves all flagged link records in one update, then reports success and refreshes so
            // the splitsign column reflects the change.
            if (list.size() > 0) {
                SaveServiceHelper.update(list.toArray(new DynamicObject[list.size()]));
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TilInputInvoiceSignRptPlugin_19", "taxc-til", new Object[0]));
                this.getView().refresh();
            }

        } else if (StringUtils.equals(itemKey, BUTTON_UNSPLIT_KEY)) {
            // 取消分包
            List<DynamicObject> list = new ArrayList<>(selectRowsData.size());
            for (DynamicObject data : selectRowsData) {
                // A row whose splitsign is false aborts the batch. Other rows have their link
                // record, found by invoice id, type number and the row's project id, reverted to
                // false.
                if (SPLIT_UNDO.equals(data.getString(SPLITSIGN))) {
                    getView().showErrorNotification(ResManager.loadKDString("所选择项目未标识分包，无需取消分包", "TilInputInvoiceSignRptPlugin_20", "taxc-til", new Object[0]));
                    return;
                }
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_INVOICE_PROJECT,
                        "id" + COMMA + SPLIT, new QFilter[]{new QFilter(INVOICEID, QCP.equals, data.get(ID).toString())
                                .and(new QFilter(NEW_INVOICE_TYPE, QCP.equals, data.get(TYPE))).and(new QFilter(PROJECT, QCP.equals, Long.valueOf(data.getString(PROJECTID))))});
                dynamicObject.set(SPLIT, SPLIT_UNDO);
                list.add(dynamicObject);
            }
            if (list.size() > 0) {
                SaveServiceHelper.update(list.toArray(new DynamicObject[list.size()]));
                this.getView().showSuccessNotification(ResManager.loadKDString("取消成功！", "TilInputInvoiceSignRptPlugin_21", "taxc-til", new Object[0]));
                this.getView().refresh();
            }
        }
    }

    /**
     * Adds up taxamount across the rows, starting from the first row's value rather than zero,
     * e.g. 30.00 and 12.50 give 42.50; with no rows the result is null.
     */
    private BigDecimal getSelectSumTax(List<DynamicObject> selectRowDatas) {
        BigDecimal sum = null;
        for (DynamicObject rowData : selectRowDatas) {
            BigDecimal taxamount = rowData.getBigDecimal("taxamount");
            if (sum == null) {
                sum = taxamount;
            } else {
                sum = sum.add(taxamount);
            }
        }
        return sum;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Both branches act only on the Yes result; cancelling either confirm box changes nothing.
        if (BUTTON_UNSIGN_KEY.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // Re-reads the selection at confirm time rather than carrying it over from
                // afterDoOperation.
                List<DynamicObject> selectRowDatas = this.getSelectRowDatas();
                ArrayList<Long> invoiceProjectIds = new ArrayList<>();
                for (DynamicObject rowData : selectRowDatas) {
                    //待删除的发票与项目关联数据id
                    String fids = rowData.getString(FIDS);
                    // A fids value such as 12,34 yields link ids 12 and 34, all gathered into one
                    // delete.
                    String[] split = fids.split(COMMA);
                    List<Long> collect = Arrays.stream(split).map(a -> Long.valueOf(a)).collect(Collectors.toList());
                    invoiceProjectIds.addAll(collect);
                }
                //删除相关的项目分摊明细
                deleteDivideDetails(selectRowDatas);
                DeleteServiceHelper.delete(ENTITY_INVOICE_PROJECT, new QFilter[]{new QFilter(ID, QCP.in, invoiceProjectIds)});
                this.getView().showSuccessNotification(ResManager.loadKDString("取消成功！", "TilInputInvoiceSignRptPlugin_21", "taxc-til", new Object[0]));
                this.getView().refresh();
            }
        } else if (BUTTON_UNDEVIDE_KEY.equals(messageBoxClosedEvent.getCallBackId())) {
            // 用户点了确定按钮
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                //删除所选数据相关的项目分摊明细
                deleteDivideDetails(this.getSelectRowDatas());
                // 弹窗显示成功消息
                this.getView().showSuccessNotification(ResManager.loadKDString("取消成功！", "TilInputInvoiceSignRptPlugin_21", "taxc-til", new Object[0]));
                this.getView().refresh();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (BUTTON_SIGN_KEY.equals(closedCallBackEvent.getActionId())) {
            // Null return data means the picker closed without a choice, so nothing is written.
            if (closedCallBackEvent.getReturnData() != null) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
                //获取所选数据
                List<DynamicObject> selectRowDatas = this.getSelectRowDatas();

                // Maps system invoice types (issystem = 1) by number so that each row's type
                // string can be turned into the invoice type object that the link record stores.
                DynamicObject[] invoicetypes = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", QCP.equals, "1")});
                Map<String, DynamicObject> invoiceTypeMap = Arrays.stream(invoicetypes).collect(Collectors.toMap(o -> o.getString("number"), o -> o));
                //构建发票与项目关联关系的实体对象的数据包
                List<DynamicObject> projectInvoiceList = new ArrayList<>(primaryKeyValues.length * selectRowDatas.size());
                for (DynamicObject invoice : selectRowDatas) {
                    String id = String.valueOf(invoice.get(ID));//发票id
                    //发票类型
                    DynamicObject type = invoiceTypeMap.get(invoice.getString(TYPE));

                    //构建某条发票及项目关联关系的实体对象的数据包
                    for (Object primaryKeyValue : primaryKeyValues) {
                        // One new link per chosen project, holding the project key, the invoice
                        // id, the invoice type and the current time.
                        DynamicObject projectDynamic = BusinessDataServiceHelper.newDynamicObject(ENTITY_INVOICE_PROJECT);
                        projectDynamic.set(PROJECT, primaryKeyValue);
                        projectDynamic.set(INVOICEID, id);
                        projectDynamic.set(NEW_INVOICE_TYPE_ENTITY, type);
                        projectDynamic.set(CREATETIME, new Date());
                        projectInvoiceList.add(projectDynamic);
                    }
                    //执行删除该发票与标识项目已经关联的垃圾数据
                    DeleteServiceHelper.delete(ENTITY_INVOICE_PROJECT, new QFilter[]{new QFilter(INVOICEID, QCP.equals, id), new QFilter(NEW_INVOICE_TYPE, QCP.equals, type.get("number"))});
                }
                DynamicObject[] dynamicObjects = projectInvoiceList.toArray(new DynamicObject[projectInvoiceList.size()]);
                SaveServiceHelper.save(dynamicObjects);
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TilInputInvoiceSignRptPlugin_19", "taxc-til", new Object[0]));
                this.getView().refresh();
            }
        } else if (BUTTON_DEVIDE_KEY.equals(closedCallBackEvent.getActionId())) {
            //分摊成功处理
            if ("save_success".equals(closedCallBackEvent.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TilInputInvoiceSignRptPlugin_19", "taxc-til", new Object[0]), 3000);
                this.getView().refresh();
            }
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        List<AbstractReportColumn> list = event.getColumns();
        Iterator<AbstractReportColumn> columnIterator = list.iterator();
        while (columnIterator.hasNext()) {
            AbstractReportColumn abstractReportColumn = columnIterator.next();
            if (abstractReportColumn instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) abstractReportColumn;
                if (reportColumn.getFieldKey().equals(PROJECTID) || reportColumn.getFieldKey().equals(FIDS) || reportColumn.getFieldKey().equals(DEVIDEID) || reportColumn.getFieldKey().equals(ID)) {
                    reportColumn.setHide(true);
                }
            }
        }
    }

    /**
     * Collects each row's devideid and deletes the allocation detail records with those ids in one
     * call.
     */
    private void deleteDivideDetails(List<DynamicObject> selectRowDatas) {
        List<Long> devidIds = selectRowDatas.stream().map(a -> a.getLong(DEVIDEID)).collect(Collectors.toList());
        //删除所选数据的分摊明细
        DeleteServiceHelper.delete(TCVAT_DEVIDE_DETAIL, new QFilter[]{new QFilter(ID, QCP.in, devidIds)});
    }

    /**
     * Maps the report list's selected row indexes to row data through the report model. No
     * selection gives an empty list, which afterDoOperation uses to prompt the user to choose
     * rows.
     */
    private List<DynamicObject> getSelectRowDatas() {
        ReportList reportlist = this.getView().getControl(REPORTLISTAP);
        int[] rows = reportlist.getEntryState().getSelectedRows();
        if (rows.length > 0) {
            IReportListModel reportModel = reportlist.getReportModel();
            return Arrays.stream(rows).mapToObj(obj -> reportModel.getRowData(obj)).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    /**
     * 构建并打开询问模态框
     *
     * @param btnName 回调标识
     * @param msg     提示信息
     */
    private void showConfirm(String btnName, String msg) {
        // 创建回调,callBackId为任意字符串，用于标识回调
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(btnName, this);
        // 按钮显示名称
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
        // 弹出框有取消、确认两个按钮
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TilInputInvoiceSignRptPlugin_22", "taxc-til", new Object[0]));
        // Yes is labelled confirm; confirmCallBack acts only on Yes and receives btnName as the
        // callback id.
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TilInputInvoiceSignRptPlugin_23", "taxc-til", new Object[0]));
        // 弹出确认框
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 校验所选数据行是否为同属于同一项目
     */
    private boolean isSameProjects(List<DynamicObject> selectRowsData) {
        // Starts true and turns false at the first row whose project set differs from the first
        // row's; callers pass a non-empty list, since afterDoOperation returns early on an empty
        // selection.
        Boolean isSame = Boolean.TRUE;
        DynamicObject dynamicObject = selectRowsData.get(0);
        String projectid = dynamicObject.getString(PROJECTID);
        // Project ids are compared as sets, so 1,2 and 2,1 count as the same, while 1,2 versus
        // 1,3, or 1 versus 1,2, do not.
        String[] projectids = projectid.split(COMMA);
        Set<String> firstRowProjects = Arrays.stream(projectids).collect(Collectors.toSet());
        Set<String> result = new HashSet<>();
        for (int i = 0; i < selectRowsData.size(); i++) {
            if (i > 0) {
                String id = selectRowsData.get(i).getString(PROJECTID);
                // Identical strings pass without splitting; when the strings differ, an empty
                // value on either side fails at once.
                if (!StringUtil.equals(id, projectid)) {
                    if (StringUtil.isEmpty(id) || StringUtil.isEmpty(projectid)) {
                        isSame = Boolean.FALSE;
                        break;
                    }
                    String[] projects = id.split(COMMA);

                    Set<String> projectSet = Arrays.stream(projects).collect(Collectors.toSet());
                    // Sets of different sizes fail immediately, e.g. {1} against {1,2}.
                    if (projectSet.size() != firstRowProjects.size()) {
                        isSame = Boolean.FALSE;
                        break;
                    }
                    // Subtracts this row's set from a copy of the first row's set. With equal
                    // sizes, an empty remainder means the sets are equal; e.g. {1,2} minus {2,3}
                    // leaves {1}, so the check fails.
                    result.clear();
                    result.addAll(firstRowProjects);
                    result.removeAll(projectSet);
                    if (result.size() > 0) {
                        isSame = Boolean.FALSE;
                        break;
                    }
                }
            }
        }
        return isSame;
    }
}
