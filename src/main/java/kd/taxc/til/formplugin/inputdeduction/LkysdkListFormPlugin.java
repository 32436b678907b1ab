/*
 * Drives a tabbed list page of invoice records in which each tab pairs a bill list with a summary
 * board of record counts and tax-amount totals, and lets the user assign records to a tax period
 * or clear them from one. The page cache is the shared state. The filter container's init picks an
 * organization and stores it under VERIFY_ORG, and initBoard derives the working period, caches it
 * under TAXPERIOD and fills the board. setFilter, board clicks and toolbar actions all read those
 * two keys back to build their organization and period filters. Clicking a board panel underlines
 * it and narrows the list to that panel's subset. Toolbar actions assign a period through a modal
 * picker, clear periods or run voucher operations, then recompute the board so the totals follow
 * the saved data.
 */
package kd.taxc.til.formplugin.inputdeduction;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.address.RegisterAddressUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.formplugin.inputdeduction.enums.LkysdkCheckCertBoardEnum;
import kd.taxc.til.formplugin.inputdeduction.enums.LkysdkCheckCertEnum;
import kd.taxc.til.formplugin.utils.VoucherOperationEnum;
import kd.taxc.til.formplugin.utils.VoucherUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for the tabbed page; it also registers itself as the tab listener so that switching
 * tabs recomputes the board and list for the newly shown tab.
 */
public class LkysdkListFormPlugin extends AbstractListPlugin implements TabSelectListener, IListPlugin {
    private static final String FILTER_CONTAINER_AP = "filtercontainerap";
    private static final String TAX_AMOUNT = "taxamount";
    private static final String TAB_AP = "tabap";
    private static final String CARD_TITLE = "cardtitle";
    private static final String SELECTED_FLEX_KEY = "selectedflexkey";
    // 可抵扣-本期待抵扣
    private static final String SEL_COUNT = "selcount";
    /**
     * The board field suffixes are never used alone; doInitBoard and getQFilterList prepend the
     * current tab's code, so every tab has its own set of board fields.
     */
    private static final String SEL_TOTAL = "seltotal";
    // 可抵扣-剩余待抵扣
    private static final String SEL_CAN_COUNT = "selcancount";
    private static final String SEL_CAN_TOTAL = "selcantotal";
    // 可抵扣-本年累计抵扣
    private static final String AUTH_SEL_TOTAL = "authseltotal";
    // 抵扣勾选所属期
    public static final String TAXPERIOD = "taxperiod";
    // 企业核查组织
    public static final String VERIFY_ORG = "verifyOrg";
    // 勾选
    public static final String DOPERIOD = "doperiod";
    // 取消勾选
    public static final String CANCELPERIOD = "cancelperiod";
    // 生成凭证
    public static final String GENERATEVOUCHER = "generatevoucher";
    // 删除凭证
    public static final String DELETEVOUCHER = "deletevoucher";
    // 查看凭证
    public static final String PREVIEWVOUCHER = "previewvoucher";
    // 刷新列表
    public static final String REFRESH = "refresh";
    /**
     * Serves as both the form id of the period picker opened by the assign action and the
     * close-callback action id that closedCallBack matches to write the chosen period.
     */
    public static final String TIL_JXDK_SSQQ_SELECT = "til_jxdk_ssqq_select";
    // 发票对应税期
    public static final String TAXPERIODDATE = "taxperioddate";
    
    /**
     * For this entity code the record date field is issuedate, and for every other entity it is
     * invoicedate; the same branch recurs in the filters, the validation and the board query.
     */
    public static final String TDM_INPUT_ARIPORT = "tdm_input_ariport";

    private static Log log = LogFactory.getLog(LkysdkListFormPlugin.class);
    /**
     * Cache key that holds the tab whose list last received a search; once it is set, tabSelected
     * copies that list's filter parameter instead of applying the default current-month filter.
     */
    private static final String FILTER_TAB = "filterTab";
    /**
     * Fixed cutoff date: records dated before it are refused by the assign action and never
     * counted as remaining in the board.
     */
    private static Date specialDate;

    static {
        specialDate = DateUtils.stringToDate("2019-04-01");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("toolbarap");
        this.addTabSelectListener(this, TAB_AP);
        for (LkysdkCheckCertEnum checkCertEnum : LkysdkCheckCertEnum.values()) {
            addBoardClickListener(checkCertEnum);

        }
    }

    /**
     * Binds the filter container to its own form id and wires its init, search and F7 events, then
     * routes every tab's bill list through setFilter so each list query picks up the organization,
     * period and panel conditions.
     */
    public void initialize() {

        // 初始化过滤面板
        FilterContainer filterContainer = getView().getControl(FILTER_CONTAINER_AP);
        filterContainer.setBillFormId("tdm_input_ariport_inh");
        filterContainer.addFilterContainerInitListener(
            (FilterContainerInitEvent event) -> this.filterContainerInit(event));
        filterContainer.addSearchClickListener((SearchClickEvent event) -> this.filterSearchClickEvent(event));
        filterContainer.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);

        for (LkysdkCheckCertEnum checkCertEnum : LkysdkCheckCertEnum.values()) {
            BillList billList = this.getControl(checkCertEnum.getBillap());
            billList.addSetFilterListener(this::setFilter);
        }

    }
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
       
        if ("bos_org".equals(args.getRefEntityId())) {
            // 获取数据权限过滤后的组织
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(this.getView());
            if (result != null) {
                // 当前登录用户拥有所有组织权限
                if (result.hasAllOrgPerm()) {
                    return;
                }
            } else {
                return;
            }

            OrgUtils.addFilterByConditionBeforeF7Select(args, this.getView(),
                    new String[] {"til_jxdk_lkysdk_list"}, null, null);
        }
    }

    private void addBoardClickListener(LkysdkCheckCertEnum checkCertEnum) {
        for (LkysdkCheckCertBoardEnum certBoardEnum : LkysdkCheckCertBoardEnum.values()) {
            this.addClickListeners(checkCertEnum.getCode() + certBoardEnum.getFlexKey());
        }
    }

    /**
     * The init_flag marks the first load: while it is present, setFilter without a selected panel
     * adds the current calendar month; any click or search removes it.
     */
    public void afterCreateNewData(EventObject e) {
        this.getPageCache().put("init_flag", "true");
    }

    /**
     * Resolves the clicked control to a board panel of the current tab; a click that is not a
     * panel key gives an empty enum and returns early. init_flag is removed before that check, so
     * every click ends the first-load state.
     */
    public void click(EventObject evt) {
        this.getPageCache().remove("init_flag");
        // 获取点击控件key
        String key = ((Control)evt.getSource()).getKey();
        // 转成枚举
        LkysdkCheckCertEnum checkCertEnum = getCurrentCheckCertEnum();
        LkysdkCheckCertBoardEnum boardEnum = LkysdkCheckCertBoardEnum.getEnumByKey(checkCertEnum.getCode(), key);

        if (EmptyCheckUtils.isEmpty(boardEnum)) {
            return;
        }

        // 选中面板动态添加下划线
        if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get(SELECTED_FLEX_KEY))) {
            String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);
            if (!(oldselectflexkey.equalsIgnoreCase(key))) {
                removeOldSelectFlex(oldselectflexkey);
                addNewSelectFlex(key);
            }

        } else {
            addNewSelectFlex(key);
        }

        displayDataByBoardSelected(boardEnum, checkCertEnum);

    }
    @Override
    public void destory() {

        super.destory();
    }

    /**
     * Merges the fast, common and scheme filter conditions into the list obtained from
     * fastFilterParameter, adds an organization condition when needed, and hands that parameter to
     * the current tab's list, clearing the selection before the refresh.
     */
    private void filterSearchClickEvent(SearchClickEvent searchClickEvent) {
        this.getPageCache().remove("init_flag");
        LkysdkCheckCertEnum checkCertEnum = this.getCurrentCheckCertEnum();
        BillList billList = this.getView().getControl(checkCertEnum.getBillap());

        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");

        FilterParameter fastFilterParameter = searchClickEvent.getFilterModel().getFastFilterParameter(fastlist);
        List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();

        FilterParameter commonFilterParameter = searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
        List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();

        FilterParameter schemaFilterParameter = searchClickEvent.getFilterModel().getSchemeFilterParameter(schemelist);
        List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();

        fastQFilterList.addAll(commonQFilterList);
        fastQFilterList.addAll(schemaQFilterList);

        // When the user's common filters carry no org.id condition, the organization filter
        // already on the list is kept so the search stays limited to one organization.
        QFilter orgFilter = getOrgFilter(commonQFilterList, billList.getFilterParameter().getQFilters());

        if (EmptyCheckUtils.isNotEmpty(orgFilter)) {
            fastQFilterList.add(orgFilter);
        }

        // 保存过滤条件
        Tab tabap = this.getControl(TAB_AP);
        String currentTab = tabap.getCurrentTab();
        this.getPageCache().put(FILTER_TAB, currentTab);

        billList.setFilterParameter(fastFilterParameter);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Returns null when the common filters already hold an org.id condition. Otherwise it scans
     * the list's existing filters from last to first and returns the newest one on property org;
     * for example, [org=1, x, org=2] yields org=2. It also returns null when no such filter
     * exists.
     */
    private QFilter getOrgFilter(List<QFilter> commonQFilterList, List<QFilter> qFilters) {

        for (QFilter qFilter : commonQFilterList) {
            if (qFilter.getProperty().equalsIgnoreCase("org.id")) {
                return null;
            }
        }
        for (int i = qFilters.size() - 1; i >= 0; i--) {
            if (qFilters.get(i).getProperty().equalsIgnoreCase("org")) {
                return qFilters.get(i);
            }
        }

        return null;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String billListKey = ((BillList)e.getSource()).getKey();
        LkysdkCheckCertEnum checkCertEnum = getCurrentCheckCertEnum();
        String selectFlexKey = this.getPageCache().get(SELECTED_FLEX_KEY);
        String orgid = this.getPageCache().get(VERIFY_ORG);
        String taxperiod = this.getPageCache().get(TAXPERIOD);
        String initFlag = this.getPageCache().get("init_flag");

        if (checkCertEnum.getBillap().equalsIgnoreCase(billListKey)) {

            if (EmptyCheckUtils.isNotEmpty(selectFlexKey)) {
                // 已选中看板的情况
                if (selectFlexKey.length() < 4) {
                    return;
                }
                LkysdkCheckCertBoardEnum boardEnum =
                    LkysdkCheckCertBoardEnum.getEnumByKey(checkCertEnum.getCode(), selectFlexKey.substring(3));
                if (EmptyCheckUtils.isEmpty(boardEnum)) {
                    return;
                }

                List<QFilter> qFilters = e.getQFilters();
                // Clearing the query's filters makes the selected panel's conditions replace any
                // search conditions for this query.
                qFilters.clear();
                if (EmptyCheckUtils.isNotEmpty(boardEnum.getqFilter())) {
                    qFilters.add(boardEnum.getqFilter());
                }
                // A missing organization or period in the cache means initBoard never completed,
                // and the query is stopped with the same message in both cases.
                if (EmptyCheckUtils.isEmpty(orgid)) {
                    throw new KDBizException(
                        ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_0", "taxc-til", new Object[0]));
                }
                QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
                qFilters.add(orgFilter);

                if (EmptyCheckUtils.isEmpty(taxperiod)) {
                    throw new KDBizException(
                        ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_0", "taxc-til", new Object[0]));
                }

                addTaxperiodFilter(checkCertEnum, boardEnum, qFilters, taxperiod);
            } else {
                // 未选中看板的情况
                List<QFilter> qFilters = e.getQFilters();
                if (EmptyCheckUtils.isEmpty(orgid)) {
                    throw new KDBizException(
                        ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_0", "taxc-til", new Object[0]));
                }
                QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
                qFilters.add(orgFilter);

                // The first-load month comes from the system clock, not from the cached TAXPERIOD,
                // so it can differ from the board's period while the filing deadline has not yet
                // passed.
                if ("true".equals(initFlag)) {
                    Date date = new Date();
                    Date startdate = DateUtils.getFirstDateOfMonth(date);
                    Date enddate = DateUtils.getLastDateOfMonth(date);
                    QFilter currentMonthFilter = new QFilter(TAXPERIODDATE, ">=", startdate);
                    currentMonthFilter = currentMonthFilter.and(TAXPERIODDATE, "<=", enddate);
                    qFilters.add(currentMonthFilter);
                }
            }
            // The tab's fixed filter is appended in both branches, so each tab only ever lists its
            // own subset.
            if (checkCertEnum.getqFilter() != null) {
                e.getQFilters().add(checkCertEnum.getqFilter());
            }
        }

    }

    /**
     * Replaces the list's QFilters with a new list holding the panel filter, the period filter and
     * the organization filter, so earlier search conditions are dropped. It throws when the
     * organization or period is not cached, then clears the selection and refreshes.
     */
    private void displayDataByBoardSelected(LkysdkCheckCertBoardEnum boardEnum,
        LkysdkCheckCertEnum checkCertEnum) {
        BillList billList = this.getControl(checkCertEnum.getBillap());
        List<QFilter> qFilters = new ArrayList<>(4);
        String taxperiod = this.getPageCache().get(TAXPERIOD);
        String orgid = this.getPageCache().get(VERIFY_ORG);

        if (EmptyCheckUtils.isEmpty(orgid)) {
            throw new KDBizException(
                ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_0", "taxc-til", new Object[0]));
        }

        if (EmptyCheckUtils.isEmpty(taxperiod)) {
            throw new KDBizException(
                ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_0", "taxc-til", new Object[0]));
        }

        if (EmptyCheckUtils.isNotEmpty(boardEnum.getqFilter())) {
            qFilters.add(boardEnum.getqFilter());
        }

        addTaxperiodFilter(checkCertEnum, boardEnum, qFilters, taxperiod);

        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        qFilters.add(orgFilter);

        billList.getFilterParameter().setQFilters(qFilters);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Adds the period condition for the chosen panel. selflex covers taxperioddate from the first
     * to the last day of the cached yyyy-MM month. selcanflex covers records with no period and a
     * date on or after the cutoff. authselflex runs from the first day of the current year to the
     * end of the current month by the system clock. Other flex keys add nothing.
     */
    private void addTaxperiodFilter(LkysdkCheckCertEnum checkCertEnum, LkysdkCheckCertBoardEnum boardEnum,
        List<QFilter> qFilters, String taxperiod) {
        Date currentPeriod = DateUtils.stringToDate(taxperiod, "yyyy-MM");
        Date start = DateUtils.getFirstDateOfMonth(currentPeriod);

        Date date = new Date();

        switch (boardEnum.getFlexKey()) {
            case "selflex":
                Date lastDateOfMonth = DateUtils.getLastDateOfMonth(currentPeriod);
                qFilters.add(new QFilter(TAXPERIODDATE, ">=", start).and(TAXPERIODDATE, "<=", lastDateOfMonth));
                break;
            case "selcanflex":
                if(checkCertEnum.getEntityCode().equals(TDM_INPUT_ARIPORT)) {
                    qFilters.add(new QFilter("issuedate", ">=", specialDate).and(QFilter.isNull(TAXPERIODDATE)));
                }else {
                    qFilters.add(new QFilter("invoicedate", ">=", specialDate).and(QFilter.isNull(TAXPERIODDATE)));
                }                
                break;
            case "authselflex":
                Date lastDateOfMonth1 = DateUtils.getLastDateOfMonth(date);
                Date firstDateOfYear = DateUtils.getFirstDateOfYear(date);
                QFilter qFilter = new QFilter(TAXPERIODDATE, ">=", firstDateOfYear).and(TAXPERIODDATE, "<=", lastDateOfMonth1);
                qFilters.add(qFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the selected tab key to its enum and throws when the tab control cannot be found.
     */
    private LkysdkCheckCertEnum getCurrentCheckCertEnum() {

        Tab tabap = this.getControl(TAB_AP);

        if (tabap != null) {
            String currentTab = tabap.getCurrentTab();
            return LkysdkCheckCertEnum.getEnumByPageAp(currentTab);
        }
        throw new KDBizException("tab is not exist");
    }

    /**
     * Pushes a border-style metadata update to the panel control and records its key as the
     * selected panel; the key must be stored here because click, setFilter and tab or filter
     * resets all read it back.
     */
    private void addNewSelectFlex(String key) {
        Map<String, Object> styleMap = new HashMap<>(8);
        String selectedlinestyle = "2px_solid_#5582F3";
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("b", selectedlinestyle);
        style.put("b", border);
        styleMap.put("s", style);
        this.getView().updateControlMetadata(key, styleMap);
        this.getPageCache().put(SELECTED_FLEX_KEY, key);
    }

    /**
     * Restores the lighter border but leaves the cache alone; callers remove or overwrite
     * SELECTED_FLEX_KEY themselves.
     */
    private void removeOldSelectFlex(String oldselectflexkey) {
        Map<String, Object> styleMap = new HashMap<>(8);
        String unselectedLineStyle = "1px_solid_#d9d9d9";
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("b", unselectedLineStyle);
        style.put("b", border);
        styleMap.put("s", style);
        this.getView().updateControlMetadata(oldselectflexkey, styleMap);
    }

    /**
     * Names with no matching Tab control are skipped, so passing an absent tab key is harmless.
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        int len = tabName.length;
        for (int i = 0; i < len; i++) {
            Tab tab = this.getControl(tabName[i]);
            if (tab == null) {
                continue;
            }
            tab.addTabSelectListener(form);
        }
    }

    /**
     * 过滤容器初始化回调
     */
    private void filterContainerInit(FilterContainerInitEvent event) {

        // 初始化组织信息
        List<FilterColumn> filterColumnList = event.getCommonFilterColumns();
        CommonFilterColumn orgColumn = null;

        // When several org.* columns exist, the last one found is used.
        for (FilterColumn column : filterColumnList) {
            if (column.getFieldName().startsWith("org.")) {
                orgColumn = (CommonFilterColumn)column;
            }
        }

        String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);

        if (EmptyCheckUtils.isNotEmpty(oldselectflexkey)) {
            this.getPageCache().remove(SELECTED_FLEX_KEY);
            removeOldSelectFlex(oldselectflexkey);
        }

        QFilter qFilter = null;
        if (orgColumn != null) {
            List<ComboItem> orgCombos = getOrgComboItem();
            if (!orgCombos.isEmpty()) {
                orgColumn.setDefaultValue(orgCombos.get(0).getValue());
                qFilter = new QFilter("org", "=", Long.parseLong(orgCombos.get(0).getValue()));
            } else {
                // With no permitted organization, an org value of -1 is used so that the list
                // still receives an organization filter.
                qFilter = new QFilter("org", "=", -1L);
            }
            
            orgColumn.setType("enum");
            orgColumn.setMustInput(Boolean.TRUE);
            orgColumn.setComboItems(orgCombos);
        }

        // 查询条件初始化时，增加组织信息
        LkysdkCheckCertEnum checkCertEnum = getCurrentCheckCertEnum();
        BillList billlist = this.getControl(checkCertEnum.getBillap());
        if (qFilter != null) {
            // The selected values sit in a private field of CommonFilterColumn, which is read
            // through reflection; when it is non-empty, its first value replaces the default
            // organization.
            Class<CommonFilterColumn> clas = CommonFilterColumn.class;
            try {
                Field field = clas.getDeclaredField("selectedCommomFilterFieldValues");
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>)field.get(orgColumn);
                if (EmptyCheckUtils.isNotEmpty(list)) {
                    qFilter = new QFilter("org", "=", Long.parseLong(String.valueOf(list.get(0))));
                }
                String newOrgVal = String.valueOf(qFilter.getValue());
                String oldOrgVal = this.getPageCache().get(VERIFY_ORG);
                // On first init the organization is cached and the board built. On a later change
                // the new organization is cached only if initBoard returns true, so an
                // organization whose period cannot be derived leaves the previous one cached. The
                // same organization rebuilds nothing, but the list filter below is set in every
                // case.
                if (EmptyCheckUtils.isEmpty(oldOrgVal)) {
                    this.getPageCache().put(VERIFY_ORG, newOrgVal);
                    initBoard(checkCertEnum, newOrgVal);
                } else if (EmptyCheckUtils.isNotEmpty(oldOrgVal) && !oldOrgVal.equalsIgnoreCase(newOrgVal)) {
                    if (initBoard(getCurrentCheckCertEnum(), newOrgVal)) {
                        this.getPageCache().put(VERIFY_ORG, newOrgVal);
                    }
                }
                billlist.getFilterParameter().setFilter(qFilter);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                log.error("获取多选组织失败", e);
            }
        }

    }

    /**
     * 为组织下拉框初始化添加可选值
     */
    private List<ComboItem> getOrgComboItem() {
        String orgListCache = "orgListCache";
        String orgListCacheString = this.getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList<>();

        if (orgListCacheString != null && !StringUtils.equals(orgListCacheString, "[]")) {
            orgList = SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        } else {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(getView(), new String[] {"til_jxdk_lkysdk_list"}, null,
                null);
            this.getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        }
        return OrgUtils.getComboItems(orgList);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        LkysdkCheckCertEnum currentCheckCertEnum = getCurrentCheckCertEnum();
        BillList billList = this.getControl(currentCheckCertEnum.getBillap());
        ArrayList<String> handledItems =
            Lists.newArrayList(DOPERIOD, CANCELPERIOD, GENERATEVOUCHER, DELETEVOUCHER, PREVIEWVOUCHER, REFRESH);
        // 勾选\取消勾选\生成凭证\删除凭证\查看凭证\刷新
        if (handledItems.contains(itemKey) || VoucherOperationEnum.getKeys().contains(itemKey)) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (!itemKey.equals(REFRESH) && selectedRows.size() == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "LkysdkListFormPlugin_1", "taxc-til", new Object[0]));
                return;
            }
            // 生成、查询、删除凭证
            if (VoucherOperationEnum.getKeys().contains(itemKey)) {
                // The voucher helper receives the primary keys both as an ordered list and as a
                // de-duplicated set.
                List<Object> pklist =
                    selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                Set<Object> billIds =
                    selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                VoucherUtils.doVoucherOperation(itemKey, currentCheckCertEnum.getEntityCode(), billIds, pklist,
                    this.getView(), this);
            }
            // 勾选
            else if (DOPERIOD.equalsIgnoreCase(itemKey)) {
                // Before the period picker opens, every selected record is checked and the first
                // failure stops the whole action with nothing changed. A record fails when its
                // period month is earlier than the cached period, or when its issue or invoice
                // date is missing or before the cutoff.
                List<Object> ids =
                    selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(),
                    MetadataServiceHelper.getDataEntityType(currentCheckCertEnum.getEntityCode()));
                Date taxperiod = DateUtils.stringToDate(this.getPageCache().get(TAXPERIOD), "yyyy-MM");
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date taxperioddate = dynamicObject.getDate(TAXPERIODDATE);
                    if (taxperioddate != null) {
                        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(taxperioddate);
                        // Both sides are month starts; for example, a record assigned to the month
                        // before the cached period is refused, while the same month or a later one
                        // passes.
                        if (firstDateOfMonth.before(taxperiod)) {
                            this.getView()
                                .showErrorNotification(ResManager.loadKDString("操作失败，不能操作历史税期的发票，请重新选择。 ",
                                    "LkysdkListFormPlugin_2", "taxc-til", new Object[0]));
                            return;
                        }
                    }
                    Date kprq;
                    if(currentCheckCertEnum.getEntityCode().equals(TDM_INPUT_ARIPORT)) {
                        kprq = dynamicObject.getDate("issuedate");
                    }else {
                        kprq = dynamicObject.getDate("invoicedate"); 
                    }
                   
                    if (kprq == null || kprq.before(specialDate)) {
                        this.getView()
                            .showErrorNotification(ResManager.loadKDString("操作失败，抵扣2019年4月1日以后开具的发票，请重新选择。",
                                "LkysdkListFormPlugin_3", "taxc-til", new Object[0]));
                        return;
                    }
                }
                // The period is not written here: the picker opens modally with the cached period,
                // and closedCallBack saves the chosen period to the rows that are selected when
                // the picker closes.
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(TIL_JXDK_SSQQ_SELECT);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, TIL_JXDK_SSQQ_SELECT));
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("taxperiod", this.getPageCache().get(TAXPERIOD));
                parameter.setCustomParams(customParams);
                this.getView().showForm(parameter);
            }
            // 取消勾选
            else if (CANCELPERIOD.equalsIgnoreCase(itemKey)) {
                // Validation runs over every record before any change, so a single record with no
                // period or a period earlier than the cached one cancels the whole batch.
                List<Object> ids =
                    selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(),
                    MetadataServiceHelper.getDataEntityType(currentCheckCertEnum.getEntityCode()));
                Date taxperiod = DateUtils.stringToDate(this.getPageCache().get(TAXPERIOD), "yyyy-MM");
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date taxperioddate = dynamicObject.getDate(TAXPERIODDATE);
                    if (taxperioddate == null) {
                        this.getView()
                            .showErrorNotification(ResManager.loadKDString("操作失败，不能取消所属期为空的数据，请重新选择。",
                                "LkysdkListFormPlugin_5", "taxc-til", new Object[0]));
                        return;
                    }
                    Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(taxperioddate);
                    if (firstDateOfMonth.before(taxperiod)) {
                        this.getView()
                            .showErrorNotification(ResManager.loadKDString("操作失败，不能取消历史税期的数据，请重新选择。",
                                "LkysdkListFormPlugin_4", "taxc-til", new Object[0]));
                        return;
                    }
                }
                // Both period fields are cleared together, which puts the records back among the
                // unassigned records counted by the remaining panel.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    dynamicObject.set(TAXPERIOD, null);
                    dynamicObject.set(TAXPERIODDATE, null);
                }
                SaveServiceHelper.update(dynamicObjects);
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功。", "LkysdkListFormPlugin_6", "taxc-til", new Object[0]));
                billList.clearSelection();
            }
            // 刷新列表
            else if (REFRESH.equalsIgnoreCase(itemKey)) {
                billList.clearSelection();
            }
            
            // For the assign action this refresh runs right after the picker opens, before any
            // period is saved; closedCallBack refreshes again after saving.
            billList.refresh();
          
            initBoard(currentCheckCertEnum, this.getPageCache().get(VERIFY_ORG));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // 凭证已生成：确认后联查凭证
        if ("voucher_callback".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            VoucherUtils.traceVoucher(new HashSet<>(JSONArray.parseArray(event.getCustomVaule(), Long.class)), this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionid = closedCallBackEvent.getActionId();
        if (TIL_JXDK_SSQQ_SELECT.equalsIgnoreCase(actionid)) {
            if (null != closedCallBackEvent.getReturnData()) {
                LkysdkCheckCertEnum currentCheckCertEnum = getCurrentCheckCertEnum();
                BillList billList = this.getControl(currentCheckCertEnum.getBillap());
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                List<Object> ids =
                    selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                if (ids.size() > 0) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>)closedCallBackEvent.getReturnData();
                    Date period = (Date)map.get("period");
                    String periodText = DateUtils.format(period, "yyyy-MM");
                    DynamicObject[] dynamicObjects =
                        BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(currentCheckCertEnum.getEntityCode()));
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set(TAXPERIOD, periodText);
                        dynamicObject.set(TAXPERIODDATE, period);
                    }
                    SaveServiceHelper.update(dynamicObjects);
                    initBoard(currentCheckCertEnum, this.getPageCache().get(VERIFY_ORG));
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功。", "LkysdkListFormPlugin_6", "taxc-til", new Object[0]));
                   
                    billList.clearSelection();
                    billList.refresh();
                }
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        // 页签点击事件回调刷新面板信息
        String tabkey = tabSelectEvent.getTabKey();
        LkysdkCheckCertEnum checkCertEnum = LkysdkCheckCertEnum.getEnumByPageAp(tabkey);

        String orgid = this.getPageCache().get(VERIFY_ORG);
        initBoard(checkCertEnum, orgid);

        String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);

        if (EmptyCheckUtils.isNotEmpty(oldselectflexkey)) {
            this.getPageCache().remove(SELECTED_FLEX_KEY);
            removeOldSelectFlex(oldselectflexkey);
        }

        // 判断是否已保存过滤条件
        String filterTab = this.getPageCache().get(FILTER_TAB);

        if (null != filterTab) {
            refreshCurrentBill(checkCertEnum);
        } else {
            refreshCurrentBillWithDefaultCondition(checkCertEnum);
        }
    }

    /**
     * Replaces the list's QFilters with the current calendar month, taken from the system clock,
     * and the cached organization; a missing organization throws before anything changes.
     */
    private void refreshCurrentBillWithDefaultCondition(LkysdkCheckCertEnum checkCertEnum) {
        BillList billList = this.getControl(checkCertEnum.getBillap());
        List<QFilter> qFilters = new ArrayList<>(4);
        String orgid = this.getPageCache().get(VERIFY_ORG);

        if (EmptyCheckUtils.isEmpty(orgid)) {
            throw new KDBizException(
                ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_0", "taxc-til", new Object[0]));
        }

        Date date = new Date();
        Date startdate = DateUtils.getFirstDateOfMonth(date);
        Date enddate = DateUtils.getLastDateOfMonth(date);
        QFilter currentMonthFilter = new QFilter(TAXPERIODDATE, ">=", startdate);
        currentMonthFilter = currentMonthFilter.and(TAXPERIODDATE, "<=", enddate);
        qFilters.add(currentMonthFilter);

        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        qFilters.add(orgFilter);

        billList.getFilterParameter().setQFilters(qFilters);
        billList.clearSelection();
        billList.refresh();

    }

    /**
     * Takes the filter parameter from the list on the tab recorded under FILTER_TAB and applies it
     * to this tab's list, so a search made on one tab also governs the others.
     */
    private void refreshCurrentBill(LkysdkCheckCertEnum checkCertEnum) {
        String filterTab = this.getPageCache().get(FILTER_TAB);
        BillList filterBillList =
            (BillList)this.getControl(LkysdkCheckCertEnum.getEnumByPageAp(filterTab).getBillap());
        FilterParameter filterParameter = filterBillList.getFilterParameter();
        BillList billList = this.getControl(checkCertEnum.getBillap());
        billList.clearSelection();
        billList.setFilterParameter(filterParameter);
        billList.refresh();

    }

    /**
     * Returns false and leaves the board untouched when no filters could be built, which happens
     * with no organization or a failed deadline lookup. Otherwise it queries id, period, amount,
     * period date and the entity's date field, fills the board and returns true. A missing
     * deadline throws from getQFilterList instead of returning false.
     */
    private boolean initBoard(LkysdkCheckCertEnum checkCertEnum, String orgid) {
        List<QFilter> qFilterList = getQFilterList(checkCertEnum, orgid);
        if (EmptyCheckUtils.isEmpty(qFilterList)) {
            return false;
        }
        
        String fileds = "id,taxperiod,taxamount,taxperioddate";
        if(checkCertEnum.getEntityCode().equals(TDM_INPUT_ARIPORT)) {
            fileds = fileds + ",issuedate";
        }else {
            fileds = fileds + ",invoicedate";
        }

        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query(checkCertEnum.getEntityCode(), fileds, qFilterList.toArray(new QFilter[0]));
        doInitBoard(checkCertEnum, dynamicObjects);
        return true;
    }

    private List<QFilter> getQFilterList(LkysdkCheckCertEnum checkCertEnum, String orgid) {
        // An empty argument falls back to the cached organization, and with neither available an
        // empty list is returned, which initBoard reads as failure.
        if (EmptyCheckUtils.isEmpty(orgid)) {
            orgid = this.getPageCache().get(VERIFY_ORG);
            if (EmptyCheckUtils.isEmpty(orgid)) {
                return new ArrayList<>();
            }
        }

        // 获取当前日期
        Date date = new Date();
        // The working period is the current month, or the month before it while today is on or
        // before the organization's monthly filing deadline. For example, on day 10 with a
        // deadline on day 15 the period is the previous month, and on day 20 it is the current
        // month; in January before the deadline it becomes December of the previous year.
        int month = DateUtils.getMonthOfDate(date);
        int year = DateUtils.getYearOfDate(date);
        Date endDate = null;
        try {
            endDate = RegisterAddressUtil.findZZSMonthApplyEndDate(orgid);
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            return new ArrayList<>();
        }
        if (null == endDate) {
            throw new KDBizException(
                ResManager.loadKDString("请维护组织税务信息", "LkysdkListFormPlugin_0", "taxc-til", new Object[0]));
        }
        // 申报截止日期和当前日期俩个属性只到天，不能精确到秒
        endDate = DateUtils.stringToDate(DateUtils.format(endDate));
        date = DateUtils.stringToDate(DateUtils.format(date));
        if (endDate.getTime() >= date.getTime()) {
            --month;
            if (month == 0) {
                month = 12;
                --year;
            }
        }

        // 设置面板标题
        String cardTitleFormat =
            ResManager.loadKDString("%1$s年%2$s月税期看板", "LkysdkListFormPlugin_7", "taxc-til", new Object[0]);
        String preFlag = checkCertEnum.getCode();
        // The board title is written to the tab-prefixed title field as a side effect of building
        // the filters.
        this.getModel().setValue(preFlag + CARD_TITLE, String.format(cardTitleFormat, year, month));

        // The month is padded to two digits so that the joined string parses with yyyy-MM; month 3
        // gives a string like YYYY-03.
        String months = StringUtil.fillCharAtLeft(month, 2, '0');
        List<QFilter> qFilters = new ArrayList<>(2);

        String taxperiod = Stream.of(year, months).map(String::valueOf).collect(Collectors.joining("-"));
        // Caching TAXPERIOD here makes this the only place the working period is set; setFilter,
        // the panel filters and the assign and cancel checks all read it.
        this.getPageCache().put(TAXPERIOD, taxperiod);
        Date periodDate = DateUtils.stringToDate(taxperiod, "yyyy-MM");
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(periodDate);
        // Unassigned records (null period) are included so the remaining panel can count them
        // alongside records assigned from the start of the period's year.
        QFilter taxperiodQFilter = new QFilter(TAXPERIODDATE, ">=", firstDateOfYear).or(QFilter.isNull(TAXPERIODDATE));
        qFilters.add(taxperiodQFilter);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        qFilters.add(orgFilter);

        if (checkCertEnum.getqFilter() != null) {
            qFilters.add(checkCertEnum.getqFilter());
        }
        return qFilters;
    }

    /**
     * A single pass sorts each record into the three board figures, and one record can count in
     * more than one of them. Amounts are summed with BigDecimalUtil.addObject. Any exception
     * inside the loop is logged and the totals gathered so far are still written to the
     * tab-prefixed fields.
     */
    private void doInitBoard(LkysdkCheckCertEnum checkCertEnum, DynamicObjectCollection dynamicObjects) {

        // 初始化数值
        Long selcount = 0L;
        BigDecimal seltotal = BigDecimal.ZERO;
        Long selcancount = 0L;
        BigDecimal selcantotal = BigDecimal.ZERO;
        BigDecimal authseltotal = BigDecimal.ZERO;
        String taxperiodCache = this.getPageCache().get(TAXPERIOD);

        // 遍历该税期发票，根据未勾选、当期已勾选，累计已抵扣赋值
        try {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date ccrq;
                if(checkCertEnum.getEntityCode().equals(TDM_INPUT_ARIPORT)) {
                   ccrq = dynamicObject.getDate("issuedate");
                }else {
                   ccrq = dynamicObject.getDate("invoicedate"); 
                }
               
                final Date taxperiod = dynamicObject.getDate(TAXPERIODDATE);
                if (isSYDk(taxperiod, ccrq)) {
                    selcancount = selcancount + 1;
                    selcantotal = BigDecimalUtil.addObject(selcantotal, dynamicObject.get(TAX_AMOUNT));
                }
                if (isDQDK(taxperiod, taxperiodCache)) {
                    seltotal = BigDecimalUtil.addObject(seltotal, dynamicObject.get(TAX_AMOUNT));
                    selcount = selcount + 1;
                }
                // The year total uses the system clock while the current-period test uses the
                // cached period, so in January, while the cached period is still the previous
                // December, records of that period count toward the current-period total but not
                // the year total.
                if (isBYDK(taxperiod)) {
                    authseltotal = BigDecimalUtil.addObject(authseltotal, dynamicObject.get(TAX_AMOUNT));
                }
            }
        } catch (Exception e) {
            log.error("Exception:", e);
        }
        // 抵扣勾选情况表赋值并刷新
        String preFlag = checkCertEnum.getCode();

        this.getModel().setValue(preFlag + SEL_COUNT, selcount);
        this.getModel().setValue(preFlag + SEL_TOTAL, seltotal);
        this.getModel().setValue(preFlag + SEL_CAN_COUNT, selcancount);
        this.getModel().setValue(preFlag + SEL_CAN_TOTAL, selcantotal);
        this.getModel().setValue(preFlag + AUTH_SEL_TOTAL, authseltotal);

    }

    /**
     * True only for a record with no period and a date on or after the cutoff; a missing date
     * returns false.
     */
    private boolean isSYDk(final Date taxperiod, final Date ccrq) {
        // 剩余待抵扣场景：所属期为空，且开票日期在2019-04-01号或之后
        if (taxperiod == null && ccrq != null && !ccrq.before(specialDate)) {
            return true;
        }
        return false;
    }

    /**
     * Compares month starts, so any taxperioddate within the cached yyyy-MM month matches,
     * whatever its day.
     */
    private boolean isDQDK(final Date taxperiod, final String taxperiodCache) {
        if (taxperiod == null) {
            return false;
        }
        Date cachedPeriod = DateUtils.stringToDate(taxperiodCache, "yyyy-MM");
        Date cachedPeriodStart = DateUtils.getFirstDateOfMonth(cachedPeriod);
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(taxperiod);
        return cachedPeriodStart.equals(firstDateOfMonth);
    }

    /**
     * Half-open range that includes the first day of the current year and excludes the first day
     * of the next month, so the whole current month counts.
     */
    private boolean isBYDK(final Date taxperiod) {
        if (taxperiod == null) {
            return false;
        }
        Date date = new Date();
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(date);
        Date firstDateOfNextMonth = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(date, 1));
        return taxperiod.compareTo(firstDateOfYear) >= 0 && taxperiod.before(firstDateOfNextMonth);
    }
}
