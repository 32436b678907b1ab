/*
 * Runs a list page of agricultural-product input-deduction bills together with a board of six
 * amount panels for one organisation and one tax period. The page cache carries the shared state:
 * verifyOrg (chosen organisation), taxperiod ("yyyy-MM"), selectedflexkey (highlighted panel),
 * init and orgListCache. filterContainerInit settles the organisation and filters the list by it.
 * afterBindData builds the board once through initBoard, which gets the period from
 * getQFilterList, loads the matching bills and lets doInitBoard total them. Clicking a panel
 * highlights it and narrows the list through addFilters, which needs verifyOrg and taxperiod
 * already cached. Deleting a bill or closing the entry form refreshes the list and recomputes the
 * board.
 */
package kd.taxc.til.formplugin.inputdeduction;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.address.RegisterAddressUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.formplugin.inputdeduction.enums.NcpCheckCertBoardEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *农产品计算进项抵扣面板
 *
 */
public class NcpJsdkListPlugin extends AbstractListPlugin implements IListPlugin, BeforeFilterF7SelectListener {
	public static final String XZ = "xz";
	public static final String  TPO_TAX_CALENDAR = "tpo_tax_calendar";
    private static Log LOGGER = LogFactory.getLog(NcpJsdkListPlugin.class);
    public static final String VERIFY_ORG = "verifyOrg";
    public static final String NCPJSDK_FORM = "til_jxdk_ncpjsdk_form";
    public static final String BILL_ENTITY = "til_jxdk_ncpjsdk_bill";
    private static final String FILTER_CONTAINER_AP = "filtercontainerap";
    public static final String DATASOURCES = "datasources";
	public static final String BILLLISTAP = "billlistap";
	private static final String CARD_TITLE = "cardtitle";
	public static final String TOOLBARAP = "toolbarap";
	private static final String SELECTED_FLEX_KEY = "selectedflexkey";
	/**
	 * Keys of the six clickable board panels; initialize registers a click listener for each,
	 * click ignores every other control, and each key is turned into a NcpCheckCertBoardEnum whose
	 * filter narrows the list.
	 */
	private static final String[] clickPanels = new String[]{"fpyrflex","sgxzflex","ygrzjeflex","fpyrjeflex","sgxzjeflex","dkzseflex"};
	
	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners(new String[] { TOOLBARAP });
		this.addClickListeners(new String[] { TOOLBARAP });
    }

	@Override
    public void initialize() {
		BillList billList = this.getControl(BILLLISTAP);
		// Routes list cell formatting through packageData so the billno column can show a
		// data-source label instead of the raw value.
		billList.addPackageDataListener(this::packageData);
		for(String clickPanel:clickPanels) {
			this.addClickListeners(new String[] { clickPanel });

		}

	}


    @Override
    public void afterBindData(EventObject e) {
		// The init flag keeps the board from being recomputed on each rebind; later recomputation
		// happens through refreshData or an organisation change in filterContainerInit.
		if (StringUtil.isEmpty(this.getPageCache().get("init"))) {
			String orgid = this.getPageCache().get(VERIFY_ORG);
			initBoard(orgid);
			this.getPageCache().put("init","true");
		}

    }
    /**
     * Maps a data-source code to its display label; only "4" and "3" are known, so any other code,
     * including null, returns null.
     */
    private String getDataSourceLabel(String datasources){
		Map<String,String> labelBySource = new LinkedHashMap<String,String>(4);
		labelBySource.put("4", ResManager.loadKDString("小规模纳税人增值税专用发票", "NcpJsdkListPlugin_0", "taxc-til", new Object[0]));
		labelBySource.put("3", ResManager.loadKDString("农产品收购发票和销售发票（增值税普通发票）", "NcpJsdkListPlugin_1", "taxc-til", new Object[0]));
		return labelBySource.get(datasources);
	}

	/**
	 * Only the billno column is changed: rows whose datasources is "xz" show the manual-entry
	 * label, the rest show the label from getDataSourceLabel.
	 */
	public void packageData(final PackageDataEvent e) {
		final Object source = e.getSource();
		if (source instanceof ColumnDesc) {
			final ColumnDesc columnDesc = (ColumnDesc) source;
			if ("billno".equals(columnDesc.getKey())) {
				final String datasources = e.getRowData().getString("datasources");
				if (XZ.equals(datasources)) {
					e.setFormatValue(ResManager.loadKDString("手工新增", "NcpJsdkListPlugin_2", "taxc-til", new Object[0]));
					return;
				}
				e.setFormatValue(getDataSourceLabel(datasources));
			}
		}
	}

    @Override
	public void filterContainerInit(FilterContainerInitArgs event) {
		List<FilterColumn> filterColumnList = event.getCommonFilterColumns();
		CommonFilterColumn orgColumn = null;

		for (FilterColumn column : filterColumnList) {
			// If several common filter columns start with "org.", the last one in the list is
			// kept.
			if (column.getFieldName().startsWith("org.")) {
				orgColumn = (CommonFilterColumn)column;
			}
		}

		// A reinitialised filter container drops any panel highlight and its cache key, so
		// setFilter stops replacing the list filters with a panel filter.
		String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);
		if (EmptyCheckUtils.isNotEmpty(oldselectflexkey)) {
			this.getPageCache().remove(SELECTED_FLEX_KEY);
			this.removeOldSelectFlex(oldselectflexkey);
		}

		QFilter qFilter = null;
		if (orgColumn != null) {
			// The first organisation in the combo becomes the default; with no organisations the
			// filter compares org with the string "-1", which leaves the list with nothing for a
			// real organisation.
			List<ComboItem> orgCombos = this.getOrgComboItem();
			if (!orgCombos.isEmpty()) {
				orgColumn.setDefaultValue(orgCombos.get(0).getValue());
				qFilter = new QFilter("org", "=", Long.valueOf(orgCombos.get(0).getValue()));
			} else {
				qFilter = new QFilter("org", "=", "-1");
			}

			// Turns the organisation filter into a required enum choice limited to the
			// organisations from getOrgComboItem.
			orgColumn.setType("enum");
			orgColumn.setMustInput(true);
			orgColumn.setComboItems(orgCombos);
		}

		BillList billlist = this.<BillList>getControl(BILLLISTAP);
		if (qFilter != null) {
			// Reads the private selectedCommomFilterFieldValues field by reflection to learn the
			// organisation the user already picked; if any of the reflective steps fails, the
			// error is logged and both the list filter and the cached organisation stay as they
			// were.
			Class<CommonFilterColumn> clas = CommonFilterColumn.class;

			try {
				Field field = clas.getDeclaredField("selectedCommomFilterFieldValues");
				field.setAccessible(true);
				// orgColumn cannot be null here, because qFilter is only set inside the orgColumn
				// != null branch.
				List<Object> list = (List<Object>)field.get(orgColumn);
				if (EmptyCheckUtils.isNotEmpty(list)) {
					qFilter = new QFilter("org", "=", Long.valueOf(String.valueOf(list.get(0))));
				}

				// The filter value is a Long for a real organisation or the string "-1" when none
				// exist; either way it is cached as a string.
				String newOrgVal = String.valueOf(qFilter.getValue());
				String oldOrgVal = this.getPageCache().get(VERIFY_ORG);
				if(EmptyCheckUtils.isEmpty(oldOrgVal)) {
					this.getPageCache().put(VERIFY_ORG, newOrgVal);
				}else {
					// On an organisation change the board is rebuilt for the new one; the put
					// below stores newOrgVal in every branch, whether or not initBoard succeeded.
					if(EmptyCheckUtils.isNotEmpty(oldOrgVal) && !StringUtils.equalsIgnoreCase(oldOrgVal, newOrgVal)) {
						//更新缓存的orgvalue、
						if(this.initBoard(newOrgVal)) {
							this.getPageCache().put(VERIFY_ORG, newOrgVal);
						}
					}
				}
				this.getPageCache().put(VERIFY_ORG, newOrgVal);

				billlist.getFilterParameter().setFilter(qFilter);
			} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
				LOGGER.error(ResManager.loadKDString("获取多选组织失败", "NcpJsdkListPlugin_9", "taxc-tctb-formplugin", new Object[0]), e);
			}

		}
	}


	/**
	 * Caches the organisation list as JSON in the page cache under orgListCache; a missing value
	 * or the text "[]" makes it query OrgUtils again and re-cache the result.
	 */
	private List<ComboItem> getOrgComboItem() {
		String orgListCache = "orgListCache";
		String orgListCacheString = this.getPageCache().get(orgListCache);
		List<Map<String, String>> orgList = new ArrayList<>();
		if (orgListCacheString != null && !StringUtils.equals(orgListCacheString, "[]")) {
			orgList = (List)SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
		} else {
			orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(), new String[]{"tctrc_risk_run_list"}, null, null);
			this.getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
		}

		return OrgUtils.getComboItems(orgList);
	}

	/**
	 * Builds one filter parameter from the fast, common and scheme filter values and hands it to
	 * the list; when a panel is selected, setFilter later swaps these filters for the panel
	 * filter.
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs searchClickEvent) {
		BillList billList = this.getView().getControl(BILLLISTAP);
		Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
		List<Map<String, List<Object>>> customlist = map.get("customfilter");
		List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
		List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
		FilterParameter fastFilterParameter = searchClickEvent.getFilterModel().getFastFilterParameter(fastlist);
		//获取常规过滤条件
		List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();
		FilterParameter commonFilterParameter = searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
		//自定义过滤条件
		List<QFilter> commonQFilterList=commonFilterParameter.getQFilters();
		FilterParameter schemaFilterParameter = searchClickEvent.getFilterModel().getSchemeFilterParameter(schemelist);
		List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();
		// The common and scheme conditions are appended to the list returned by the fast
		// parameter, and that parameter is the one set on the list below.
		fastQFilterList.addAll(commonQFilterList);
		fastQFilterList.addAll(schemaQFilterList);
		billList.setFilterParameter(fastFilterParameter);
		billList.clearSelection();
		billList.refresh();
	}
    @Override
    public void afterCreateNewData(EventObject e) {
    	BigDecimal zero = BigDecimal.ZERO;
    	this.getModel().setValue("fpyr", zero);
    	this.getModel().setValue("fpyrje", zero);
    	this.getModel().setValue("sgxz", zero);
    	this.getModel().setValue("sgxzje", zero);
    	this.getModel().setValue("ygrzje", zero);
    	this.getModel().setValue("bqjsdkse", zero);
        String cardTitleFormat = ResManager.loadKDString("%1$s年%2$s月税期看板", "NcpJsdkListPlugin_3", "taxc-til", new Object[0]);
        Date date = DateUtils.addMonth(new Date(), -1);
        this.getModel().setValue(CARD_TITLE,
         String.format(cardTitleFormat, DateUtils.getYearOfDate(date), DateUtils.getMonthOfDate(date)));
    }
    
   
    @Override
    public void setFilter(SetFilterEvent e) {
		// Only acts while a panel is selected. The loop removes the head element size times,
		// emptying the event's own filter list, so any user conditions are replaced by the panel,
		// period and organisation filters.
		if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get(SELECTED_FLEX_KEY))){
			NcpCheckCertBoardEnum boardEnum = NcpCheckCertBoardEnum.getEnumByKey("", this.getPageCache().get(SELECTED_FLEX_KEY));
        	List<QFilter> qFilters = e.getQFilters();
        	int size = qFilters.size();
        	for (int i = 0; i < size; i++) {
        		qFilters.remove(0);
        	}
        	// addFilters throws KDBizException when the cached organisation or tax period is
        	// missing.
        	addFilters(qFilters, boardEnum);
		}
    }
    
    
    @Override
    public void itemClick(ItemClickEvent evt) {
		// "addnew" opens the entry form in a new tab with the cached organisation as the "org"
		// parameter and this plugin as the callback target, then records an operation log entry;
		// "refresh" only reloads the list and leaves the board totals as they are.
		if (evt.getItemKey().equals("addnew")) {
			String orgid = this.getPageCache().get(VERIFY_ORG);
			Map<String, Object> customParams = new HashMap<>();
			customParams.put("org", orgid);
			PageShowCommon.showForm(ShowType.MainNewTabPage, NCPJSDK_FORM, getView(), customParams, this);
			AppLogInfo appLogInfo = new AppLogInfo();
			appLogInfo.setBizAppID("/RFP+MBMR+I6");
			appLogInfo.setBizObjID("til_jxdk_ncpjsdk_bill");
			ILogService service = ServiceFactory.getService(ILogService.class);
			appLogInfo.setOpName(ResManager.loadKDString("新增", "NcpJsdkListPlugin_4", "taxc-til", new Object[0]));
			appLogInfo.setOpDescription(
					ResManager.loadKDString("打开农产品计算抵扣新增页面", "NcpJsdkListPlugin_5", "taxc-til", new Object[0]));
			service.addLog(appLogInfo);
		} else if (evt.getItemKey().equals("refresh")){
			BillList billList = this.getControl(BILLLISTAP);
			billList.refresh();
		}

    }


	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Reacts only to a closed page whose action id is NCPJSDK_FORM, so bills saved from the
		// entry form show up in both the list and the board totals.
		if (NCPJSDK_FORM.equals(closedCallBackEvent.getActionId())) {
			refreshData();

		}
    }
    
    /**
     * Reloads the list and recomputes the board for the cached organisation; initBoard reports its
     * own errors as notifications.
     */
    private void refreshData() {
    	BillList billList = this.getControl(BILLLISTAP);
		billList.refresh();
    	String orgid = this.getPageCache().get(VERIFY_ORG);
		this.initBoard(orgid);
	}



	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		String operateKey = eventArgs.getOperateKey();
		// Only the delete operation triggers a refresh, since removed bills change the board
		// totals.
		if ("delete".equals(operateKey)) {
			refreshData();
		}
	}


	@Override
    public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Controls outside clickPanels, such as the toolbar registered in registerListener, are
		// ignored here.
		if(!Arrays.asList(clickPanels).contains(key)) {
			return;
		}
		NcpCheckCertBoardEnum boardEnum = NcpCheckCertBoardEnum.getEnumByKey("", key);
		if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get(SELECTED_FLEX_KEY))){
			String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);
			// Clicking the already highlighted panel leaves the highlight unchanged but still
			// reapplies its filter and refreshes the list.
			if(!StringUtils.equalsIgnoreCase(oldselectflexkey, key)) {
				removeOldSelectFlex(oldselectflexkey);
				addNewSelectFlex(key);
			}
		}else{
			addNewSelectFlex(key);
		}
        BillList billList = this.getControl(BILLLISTAP);
		List<QFilter> qFilters = new ArrayList<>(4);
		addFilters(qFilters, boardEnum);
    	// The same filter list object is set as the list's filter, client query filter and query
    	// filter parameters before the refresh.
    	billList.getFilterParameter().setQFilters(qFilters);
    	billList.getClientQueryFilterParameter().setQFilters(qFilters);
    	billList.getQueryFilterParameter().setQFilters(qFilters);
        billList.clearSelection();
        billList.refresh();		
    }

	/**
	 * Appends the panel's own filter, if it has one, then a month range and the organisation; for
	 * a cached period whose month part is "02" the range runs from the first to the last day of
	 * February of that year.
	 */
	private void addFilters(List<QFilter> qFilters, NcpCheckCertBoardEnum boardEnum) {
		if (EmptyCheckUtils.isNotEmpty(boardEnum.getqFilter())) {
			qFilters.add(boardEnum.getqFilter());
		}
    	String orgid = this.getPageCache().get(VERIFY_ORG);
		if(EmptyCheckUtils.isEmpty(orgid)) {
			throw new KDBizException(ResManager.loadKDString("请维护组织税务信息", "NcpJsdkListPlugin_6", "taxc-til", new Object[0]));
		}
		String taxperiod = this.getPageCache().get("taxperiod");
		if(EmptyCheckUtils.isEmpty(taxperiod)) {
			throw new KDBizException(ResManager.loadKDString("请维护组织税务信息", "NcpJsdkListPlugin_6", "taxc-til", new Object[0]));
		}
		Date date = DateUtils.stringToDate(taxperiod, "yyyy-MM");
		QFilter taxperiodQFilter = (new QFilter("taxperiod", ">=", DateUtils.getFirstDateOfMonth(date)).and("taxperiod", "<=", DateUtils.getLastDateOfMonth(date)));
		qFilters.add(taxperiodQFilter);
		// A cached organisation value that is not numeric makes parseLong throw
		// NumberFormatException.
		QFilter orgFilter = new QFilter("org","=",Long.parseLong(orgid));
		qFilters.add(orgFilter);
	}


	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// For manually added rows (datasources "xz"), the entry columns fpje and fpdkse show the
		// header values ncpmj and dktax; each copy happens only when both properties exist in the
		// loaded row type, and rows with other sources are returned untouched.
		args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if(CollectionUtils.isEmpty(rows)) {
                	return rows;
                }
                DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
                for (DynamicObject row : rows) {
                	if(properties.containsKey(DATASOURCES)) {
                		String datasource = row.getString(DATASOURCES);
                		if(XZ.equals(datasource)) {
                			if(properties.containsKey("entryentity.fpje") && properties.containsKey("ncpmj")) {
                        		row.set("entryentity.fpje", row.get("ncpmj"));
                			}
                			if(properties.containsKey("entryentity.fpdkse") && properties.containsKey("dktax")) {
                        		row.set("entryentity.fpdkse", row.get("dktax"));
                			}
                		}
                	}
                }
                return rows;
            }
        });
	}
	
	
	
	/**
	 * Returns false when there is no organisation to filter by or a KDBizException occurs, such as
	 * missing organisation data; the exception's message is shown as an error notification.
	 * Matching ids are queried first, then the full bills are loaded, because doInitBoard reads
	 * datasources, dktax and ncpmj from them.
	 */
	private boolean initBoard(String orgid) {
		try {
			List<QFilter> qFilterList = getQFilterList(orgid);
			if(EmptyCheckUtils.isEmpty(qFilterList)) {
				return false;
			}
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(BILL_ENTITY, "id", qFilterList.toArray(new QFilter[0]));
			List<Object> ids = dynamicObjects.stream().map(row -> row.get("id")).collect(Collectors.toList());
			DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(BILL_ENTITY));
			doInitBoard(Arrays.asList(load));
			return true;
		}catch(KDBizException ex) {
			this.getView().showErrorNotification(ex.getMessage());
			return false;
		}
	}
	/**
	 * Groups bills by datasources: "xz" rows add dktax to sgxz and ncpmj to sgxzje, and rows of
	 * every other source add to fpyr and fpyrje; null amounts count as zero. For example, one "xz"
	 * bill with dktax 9 and ncpmj 100 and one "3" bill with dktax 13 and ncpmj 200 give ygrzje 300
	 * and bqjsdkse 22. A row whose datasources is null makes groupingBy throw
	 * NullPointerException.
	 */
	private void doInitBoard(List<DynamicObject> dynamicObjects) {
		BigDecimal fpyr = BigDecimal.ZERO;
    	BigDecimal sgxz = BigDecimal.ZERO;
    	BigDecimal fpyrje = BigDecimal.ZERO;
    	BigDecimal sgxzje =BigDecimal.ZERO;
		Map<String, List<DynamicObject>> rowsBySource = dynamicObjects.stream().collect(Collectors.groupingBy(
                row -> row.getString(DATASOURCES)));
		List<DynamicObject> xz = rowsBySource.get(XZ);
		if(xz != null) {
    		for(DynamicObject dynamicObject:xz) {
    			sgxz = sgxz.add(dynamicObject.getBigDecimal("dktax") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal(
            			"dktax"));
    			sgxzje = sgxzje.add(dynamicObject.getBigDecimal("ncpmj") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("ncpmj"));
    		}
		}
		// Removing the "xz" group leaves only invoice-sourced groups for the second loop, so no
		// bill is counted twice.
		rowsBySource.remove(XZ);
		for(Map.Entry<String, List<DynamicObject>> entry:rowsBySource.entrySet()) {
			List<DynamicObject> value = entry.getValue();
			for(DynamicObject dynamicObject:value) {
				fpyr = fpyr.add(dynamicObject.getBigDecimal("dktax") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal(
            			"dktax"));
				fpyrje = fpyrje.add(dynamicObject.getBigDecimal("ncpmj") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("ncpmj"));
			}
		}

    	BigDecimal ygrzje = sgxzje.add(fpyrje);
    	BigDecimal bqjsdkse = sgxz.add(fpyr);
    	this.getModel().setValue("fpyr", fpyr);
    	this.getModel().setValue("fpyrje", fpyrje);
    	this.getModel().setValue("sgxz", sgxz);
    	this.getModel().setValue("sgxzje", sgxzje);
    	this.getModel().setValue("ygrzje", ygrzje);
    	this.getModel().setValue("bqjsdkse", bqjsdkse);
    	// Redraws the board container so the new model values become visible.
    	this.getView().updateView("flexpanelap2");
	}
	/**
	 * An empty orgid falls back to the cached organisation; with neither available, an empty list
	 * is returned, which initBoard treats as nothing to show.
	 */
	private List<QFilter> getQFilterList(String orgid){
		if(EmptyCheckUtils.isEmpty(orgid)) {
			orgid = this.getPageCache().get(VERIFY_ORG);
			if(EmptyCheckUtils.isEmpty(orgid)) {
				return new ArrayList<QFilter>();
			}
		}
		Date date = new Date();
		int month = DateUtils.getMonthOfDate(date);
		int year = DateUtils.getYearOfDate(date);
		Date endDate;
		try {
			// A KDBizException while reading the monthly VAT filing end date is shown as a
			// notification and yields an empty list, but a null date is thrown as KDBizException
			// for initBoard to catch.
			endDate = RegisterAddressUtil.findZZSMonthApplyEndDate(orgid);
		}catch(KDBizException e) {
			this.getView().showErrorNotification(e.getMessage());
			return new ArrayList<QFilter>();
		}
		if(endDate == null) {
			throw new KDBizException(ResManager.loadKDString("请完善组织信息", "NcpJsdkListPlugin_7", "taxc-til", new Object[0]));
		}
		// Both dates go through the same format and parse round trip, so the comparison below is
		// made between values of the same form.
		endDate = DateUtils.stringToDate(DateUtils.format(endDate));
		date = DateUtils.stringToDate(DateUtils.format(date));

		//如果当前申报月为当前月，则取上个月认证
		if(endDate.getTime() >= date.getTime()) {
			month = month - 1;
			if (month == 0){
				month = 12;
				year = year - 1;
			}
		}
		String cardTitleFormat = ResManager.loadKDString("%1$s年%2$s月税期看板", "NcpJsdkListPlugin_3", "taxc-til", new Object[0]);
		this.getModel().setValue(CARD_TITLE,
			String.format(cardTitleFormat, year, month));

		// The month is left-padded to two digits, so 3 becomes "03" and the cached period reads
		// year-03.
		String months = StringUtil.fillCharAtLeft(month, 2, '0');
		List<QFilter> qFilters = new ArrayList<>(2);
		String taxperiod = Stream.of(year,months).map(value -> String.valueOf(value)).collect(
            Collectors.joining("-"));
		// addFilters reads this cached period when a panel is clicked or setFilter runs, so those
		// only work after a board initialisation has reached this line.
		this.getPageCache().put("taxperiod", taxperiod);
		date = DateUtils.stringToDateInAnyFormat(taxperiod);
		QFilter taxperiodQFilter = (new QFilter("taxperiod", ">=", DateUtils.getFirstDateOfMonth(date)).and("taxperiod", "<=", DateUtils.getLastDateOfMonth(date)));
		qFilters.add(taxperiodQFilter);
		QFilter orgFilter = new QFilter("org","=",Long.parseLong(orgid));
		qFilters.add(orgFilter);
		
		return qFilters;
	}


	/**
	 * Marks a panel as selected with a 2px blue border through a control metadata update and
	 * records its key, which click and setFilter read.
	 */
	private void addNewSelectFlex(String key) {
		Map<String, Object> styleMap = new HashMap<>(8);
		String selectedlinestyle = "2px_solid_#5582F3";
		Map<String, Object> style = new HashMap<>();
		Map<String, Object> border = new HashMap<>();
		border.put("b",selectedlinestyle);
		style.put("b",border);
		styleMap.put("s",style);
		this.getView().updateControlMetadata(key,styleMap);
		this.getPageCache().put(SELECTED_FLEX_KEY, key);
	}

	/**
	 * Restores the 1px grey border but leaves the cache key alone; callers either remove it or
	 * overwrite it through addNewSelectFlex.
	 */
	private void removeOldSelectFlex(String oldselectflexkey) {
        Map<String, Object> styleMap = new HashMap<>(8);
		String unselectedLineStyle = "1px_solid_#d9d9d9";
		Map<String, Object> style = new HashMap<>();
		Map<String, Object> border = new HashMap<>();
		border.put("b",unselectedLineStyle);
		style.put("b",border);
		styleMap.put("s",style);
		this.getView().updateControlMetadata(oldselectflexkey,styleMap);

	}

	/**
	 * Required by BeforeFilterF7SelectListener; no selection filter is applied.
	 */
	@Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
    }

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default link handling and first checks that the bill still exists, so a bill
		// deleted elsewhere produces a notification instead of an empty form; existing bills open
		// read-only in a new tab.
		args.setCancel(true);
		BillList list = this.getControl(BILLLISTAP);
		Long primaryKey = (Long) list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		Map<String, Object> customParams = new HashMap<String, Object>();
		//查询数据是否存在
		if(!QueryServiceHelper.exists(BILL_ENTITY, primaryKey)){
			this.getView().showErrorNotification(ResManager.loadKDString("数据已被删除，请刷新页面后再试！", "NcpJsdkListPlugin_8", "taxc-til", new Object[0]));
			return;
		}

		customParams.put("primaryKey", primaryKey);
		PageShowCommon.showForm(OperationStatus.VIEW, ShowType.MainNewTabPage, NCPJSDK_FORM, getView(), customParams, this);
	}
}
