/*
 * Adds a dashboard of summary cards above the customs payment list (til_customs_payment) and lets
 * each card act as a list filter. When the filter panel first initializes, the org filter is
 * limited to the orgs OrgUtils returns for this entity and defaults to the first of them.
 * doLoadingBoard then works out the tax period for that org, queries that month's records and
 * writes counts and rounded totals into the card fields. Clicking a card stores its key as active,
 * and setFilter rebuilds the list filters from that key on each query. The page cache carries the
 * org, period, active card and org list between requests, and refresh, delete or a search with a
 * different org reloads the board.
 */
package kd.taxc.til.formplugin.customs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.address.RegisterAddressUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.formplugin.customs.enums.CustomsCardFilterEnum;

public class InCustomsPaymentListPlugin extends AbstractListPlugin {
    /**
     * Active-key value meaning no card is selected: setFilter then keeps the list's own filters
     * and setClickStyle gives every card the plain border.
     */
    private static final String NONE="none";//中立卡片 key
    private static final String ORG_ID = "org.id";
    /**
     * CACHE_ORG and CACHE_PERIOD hold the org and period the board was last loaded for, and
     * getFilters reads them; ORG_ID_CACHE holds the org last chosen in the filter panel.
     */
    private static final String CACHE_ORG = "cache_org";
    private static final String CACHE_PERIOD = "cache_period";
    private static final String ORG_ID_CACHE = "orgIdCache";
    private static final String CARD_TITLE = "cardtitle";
    private static final String BILLLISTAP = "billlistap";
    private static final String ACTIVE_KEY="active_key";
    private static final String TIL_CUSTOMS_PAYMENT = "til_customs_payment";

    /**
     * Maps label control keys to localized texts; it is filled once in the static block and
     * applied to the labels by initCardDatas.
     */
    private static final Map<String,String> initMap = new HashMap<>();
    /**
     * Only these card keys get click listeners, take part in the highlight switching and turn into
     * list filters when clicked.
     */
    private static final List<String> cardNames = Arrays.asList("cp121", "cp122", "cp221");

    static {
            initMap.put("cp1_title",ResManager.loadKDString("本期增值税抵扣情况", "InCustomsPaymentListPlugin_0", "taxc-til", new Object[0]));
            initMap.put("cp1_name1",ResManager.loadKDString("本期已抵扣", "InCustomsPaymentListPlugin_1", "taxc-til", new Object[0]));
            initMap.put("cp1_name2", ResManager.loadKDString("剩余可抵扣", "InCustomsPaymentListPlugin_2", "taxc-til", new Object[0]));
            initMap.put("cp2_title", ResManager.loadKDString("本期稽核问题缴款书", "InCustomsPaymentListPlugin_3", "taxc-til", new Object[0]));
            initMap.put("cp2_name1", ResManager.loadKDString("总税款金额", "InCustomsPaymentListPlugin_4", "taxc-til", new Object[0]));

    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"toolbarap"});
        for(String clickCard:cardNames){
            this.addClickListeners(new String[]{clickCard});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setVisible(Boolean.FALSE,new String[]{"cp3","cp4","cp5"});//隐藏第三至第五张卡片
        initCardDatas();//初始化已配置的卡片
    }

    @Override
    public void click(EventObject evt) {
        // The stored key lets setFilter rebuild the same card filters on every later query, not
        // just this refresh.
        String key = ((Control)evt.getSource()).getKey();
        if(cardNames.contains(key))
        {
            getPageCache().put(ACTIVE_KEY,key);
            BillList billList = getControl(BILLLISTAP);
            List<QFilter> qFilters = getFilters(key);
            // The card filters go to the list's client and query filter parameters; setFilter
            // applies them to the rows while the card is active.
            billList.getClientQueryFilterParameter().setQFilters(qFilters);
            billList.getQueryFilterParameter().setQFilters(qFilters);
            // The selection is cleared before refreshing so that rows picked under the previous
            // filter are not carried over.
            billList.clearSelection();
            billList.refresh();
        }
    }

    @Override
    public void afterBindData(EventObject e) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey=eventArgs.getOperateKey();
        // Only a delete refreshes the list and board, so the counts stop including the removed
        // rows.
        if("delete".equals(operateKey))
        {
            refreshData();
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Each time the panel initializes, the active card is reset to none, so the list starts
        // out without card filters.
        getPageCache().put(ACTIVE_KEY,NONE);

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

        CommonFilterColumn orgColumn = null;
        // If more than one common column starts with "org.", the last one found is used.
        for (FilterColumn column : commonFilterColumns) {
            if (column.getFieldName().startsWith("org.")) {
                    orgColumn = (CommonFilterColumn) column;

            }
        }
        if (orgColumn != null) {
            List<ComboItem> orgCombos = getOrgComboItem();
            if (!orgCombos.isEmpty()) {
                orgColumn.setDefaultValue(orgCombos.get(0).getValue());
                // The default org is cached so the first board load, and later refreshes, know
                // which org to use.
                getPageCache().put(ORG_ID_CACHE,orgCombos.get(0).getValue());


            }
            orgColumn.setType("enum");
            orgColumn.setMustInput(true);
            orgColumn.setComboItems(orgCombos);
        }
        // The "init" flag means the board is loaded only on the first panel init of the page. If
        // no org was found, ORG_ID_CACHE is null and doLoadingBoard does nothing, but the flag is
        // still set.
        if(StringUtils.isEmpty(getPageCache().get("init")))
        {
            String orgId = getPageCache().get(ORG_ID_CACHE);
            doLoadingBoard(orgId);
            getPageCache().put("init","true");
        }



    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs searchClickEvent) {
        BillList billList = this.getView().getControl(BILLLISTAP);
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        FilterParameter fastFilterParameter = searchClickEvent.getFilterModel().getFastFilterParameter(fastlist);
        List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();
        FilterParameter commonFilterParameter = searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
        List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();
        FilterParameter schemaFilterParameter = searchClickEvent.getFilterModel().getSchemeFilterParameter(schemelist);
        List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();
        // Common and scheme filters are appended to the fast filter list; the org is then read
        // from the fast filter parameter.
        fastQFilterList.addAll(commonQFilterList);
        fastQFilterList.addAll(schemaQFilterList);
        String orgId = getSchemaOrg(fastFilterParameter.getQFilters());
        // getSchemaOrg returns String.valueOf, so a missing org comes back as "null"; "EMPTY" is
        // also rejected. In both cases the list is not refreshed.
        if ("EMPTY".equals(orgId) || "null".equals(orgId) ) {
            this.getView().showErrorNotification(ResManager.loadKDString("组织不能为空。", "InCustomsPaymentListPlugin_5", "taxc-til", new Object[0]));
        } else {
            this.getPageCache().put(ORG_ID_CACHE, orgId);
            String oldOrgId = getPageCache().get(CACHE_ORG);
            // The board is reloaded only when the org differs from the one it was last loaded for,
            // but the selected org is cached either way.
            if(!(orgId == null || orgId.equals(oldOrgId))) {
                doLoadingBoard(orgId);
            }
            billList.setFilterParameter(fastFilterParameter);
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * A filter on "org.id" or "org" gives the id directly and ends the scan. Each "org.number"
     * filter other than "is not null" is turned into a bos_org lookup on number, with the last one
     * winning, and it is used only when no id filter was seen. For example, org.number = "A1"
     * becomes a query for the id of the bos_org row whose number is "A1". If nothing matches, the
     * result is the string "null".
     */
    private String getSchemaOrg(List<QFilter> qFilters) {
        Object org = null;
        QFilter orgFilter =null;
        for (QFilter filter : qFilters) {
            if (ORG_ID.equals(filter.getProperty()) || "org".equals(filter.getProperty())) {
                org = filter.getValue();
                break;
            }else  if ("org.number".equals(filter.getProperty()) && !"is not null".equals(filter.getCP())) {
                orgFilter  =new QFilter("number", filter.getCP(), filter.getValue());
            }
        }
        if (org == null && orgFilter != null) {
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { orgFilter });
            if (orgObj != null) {
                org = orgObj.getString("id");
            }
        }

        return String.valueOf(org);
    }

    /**
     * The org list is kept in the page cache as JSON. It is queried again when the cache is absent
     * or holds "[]", so an empty list is never reused.
     */
    private List<ComboItem> getOrgComboItem(){
        String orgListCache = "orgListCache";
        String orgListCacheString = getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList<>();
        if (orgListCacheString == null || org.apache.commons.lang3.StringUtils.equals(orgListCacheString, "[]")) {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(), new String[] { TIL_CUSTOMS_PAYMENT }, null, null);
            getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        } else {
            orgList = (List) SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }
        return OrgUtils.getComboItems(orgList);
    }


    /**
     * 看板按钮切换点击样式
     */
    private void setClickStyle(String key) {
        // Passing NONE matches no card, so every card gets the inactive border.
        for(String card:cardNames)
        {
            if(card.equals(key))
            {
                setCardPanelStyle(key,true);
            }
            else{
                setCardPanelStyle(card,false);
            }
        }
    }

    /**
     * Builds the {"s": {"b": {"b": border}}} metadata that updateControlMetadata applies to the
     * card: a 2px blue border when active and a 1px grey one otherwise.
     */
    private void setCardPanelStyle(String key,boolean isActive) {
        Map<String,Object> map = new HashMap<>(8);
        Map<String,Object> style = new HashMap<>();
        Map<String,Object> border = new HashMap<>();
        if(isActive)
        {
            border.put("b","2px_solid_#5582F3");
        }
        else{
            border.put("b","1px_solid_#d9d9d9");
        }
        style.put("b",border);
        map.put("s",style);
        getView().updateControlMetadata(key,map);
    }

    private List<QFilter> getFilters(String key)
    {
        List<QFilter> qFilters = new ArrayList<>();
        String orgId = getPageCache().get(CACHE_ORG);
        String periodStr=getPageCache().get(CACHE_PERIOD);
        Date periodDate =DateUtils.stringToDate(periodStr);
        // The org and the period are those doLoadingBoard stored; one that is not stored yet adds
        // no filter.
        if (orgId != null) {
            qFilters.add(new QFilter("org","=",Long.parseLong(orgId)));
        }
        if (periodDate != null) {
            // The period filter spans the whole month of the stored period, for example the 1st to
            // the 31st when the stored period falls in March.
            qFilters.add(new QFilter("period",">=",DateUtils.getFirstDateOfMonth(periodDate)));
            qFilters.add(new QFilter("period","<=",DateUtils.getLastDateOfMonth(periodDate)));
        }
        qFilters.add(CustomsCardFilterEnum.getFilter(key));//按卡片ID的不同加入不同的条件
        return qFilters;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Nothing happens until filterContainerInit or a click has stored an active key.
        String activeKey = getPageCache().get(ACTIVE_KEY);
        if(StringUtils.isNotBlank(activeKey))
        {
            setClickStyle(activeKey);
            if(!NONE.equals(activeKey))
            {
                // The event's own list is emptied in place by removing the head size times and
                // then refilled, so the card filters replace every panel filter, the org one
                // included.
                List<QFilter> qFilters = e.getQFilters();
                int size=qFilters.size();
                for(int i=0;i<size;i++)
                {
                    qFilters.remove(0);
                }
                qFilters.addAll(getFilters(activeKey));
            }

        }


    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Refresh drops the active card, so the next query uses the panel filters again before the
        // list and board reload.
        if("tblrefresh".equals(evt.getItemKey()))
        {
            getPageCache().put(ACTIVE_KEY,NONE);
            setClickStyle(NONE);
            refreshData();
        }
    }

    /**
     * 刷新按钮/删除 后刷新数据
     */
    private void refreshData() {
        BillList billList = this.getControl(BILLLISTAP);
        billList.refresh();
        // The board reloads for the org last chosen in the panel, which may differ from CACHE_ORG.
        doLoadingBoard(getPageCache().get(ORG_ID_CACHE));
    }

    /**
     * CACHE_ORG is written before the period lookup. If getTaxPeriod returns null, the org is
     * still recorded while CACHE_PERIOD and the cards keep their previous values.
     */
    private void doLoadingBoard(Object org) {

        if (org != null) {
            this.getPageCache().put(CACHE_ORG, String.valueOf(org));
            Date taxPeriod = getTaxPeriod(org);
            if (taxPeriod == null) {
                return;
            }
            setCardTitle(taxPeriod);
            getView().updateView(CARD_TITLE);
            getPageCache().put(CACHE_PERIOD,DateUtils.format(taxPeriod));
            DynamicObjectCollection resultCol =  queryDatas(org, taxPeriod);
            //卡片1相关变量
            List<BigDecimal> curList = new ArrayList<>(); //本期增值税抵扣金额汇总
            List<BigDecimal> otherList = new ArrayList<>(); //本期增值税抵扣剩余金额汇总

            //卡片2相关变量
            List<BigDecimal> jhList = new ArrayList<>(); //本期稽核问题缴款金额汇总


            // Card 1 splits zzs records with verifystatus "true" by cometermstatus "yesverify" or
            // "not". Card 2 takes any type with verifystatus "false", "lack" or "repeat", so no
            // record is counted on both cards. Records with other combinations are not counted.
            // For example, two yesverify/true zzs rows of 100.005 and 50 give cp1_text1 = 2 and
            // cp1_value1 = 150.01.
            for(DynamicObject obj :resultCol)
            {
                String taxType=obj.getString("type");
                String cometermstatus=obj.getString("cometermstatus");
                String verifystatus=obj.getString("verifystatus");
                BigDecimal amount=obj.getBigDecimal("yxdkskje");

                if("yesverify".equals(cometermstatus)&&"true".equals(verifystatus)&&"zzs".equals(taxType))    //满足条件的:以下3个条件同时成立
                {
                    curList.add(amount);
                }
                if("not".equals(cometermstatus)&&"true".equals(verifystatus)&&"zzs".equals(taxType)) {
                    otherList.add(amount);
                }
                if("false".equals(verifystatus)||"lack".equals(verifystatus)||"repeat".equals(verifystatus)) {
                    jhList.add(amount);
                }
            }

            //对卡片1的条数和金额赋值
            getModel().setValue("cp1_text1",curList.size());
            getView().updateView("cp1_text1");
            // Reducing from ZERO makes an empty list show 0.00 rather than failing.
            BigDecimal curAmount=curList.stream().reduce(BigDecimal.ZERO,BigDecimal::add);
            // Rounded half up, so 12.345 shows as 12.35.
            getModel().setValue("cp1_value1",curAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            getView().updateView("cp1_value1");
            getModel().setValue("cp1_text2",otherList.size());
            getView().updateView("cp1_text2");
            BigDecimal otherAmount=otherList.stream().reduce(BigDecimal.ZERO,BigDecimal::add);
            getModel().setValue("cp1_value2",otherAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            getView().updateView("cp1_value2");

            //对卡片2的条数和金额赋值
            getModel().setValue("cp2_text1",jhList.size());
            getView().updateView("cp2_text1");
            BigDecimal jhAmount=jhList.stream().reduce(BigDecimal.ZERO,BigDecimal::add);
            getModel().setValue("cp2_value1",jhAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            getView().updateView("cp2_value1");

        }
    }

    /**
     * Limits the query to the org, the whole month of the period and the four verifystatus values
     * the card rules use, and fetches only the fields doLoadingBoard reads.
     */
    private DynamicObjectCollection queryDatas(Object org, Date taxPeriod) {
        List<QFilter> qFilters = new ArrayList<>();
        String orgId = String.valueOf(org);
        qFilters.add(new QFilter("org","=",Long.parseLong(orgId)));
        qFilters.add(new QFilter("period",">=",DateUtils.getFirstDateOfMonth(taxPeriod)));
        qFilters.add(new QFilter("period","<=",DateUtils.getLastDateOfMonth(taxPeriod)));
        qFilters.add(new QFilter("verifystatus", "in", Arrays.asList("true", "false","lack","repeat")));
        return QueryServiceHelper.query(TIL_CUSTOMS_PAYMENT,"id,yxdkskje,verifystatus,cometermstatus,type", qFilters.toArray(new QFilter[qFilters.size()]));
    }

    /**
     * Compares the org's VAT monthly filing end date with today. If today is on or before the end
     * date, the previous month is returned; otherwise the current month is. With an end date on
     * the 15th, today the 10th gives last month and today the 20th gives this month.
     */
    private Date getTaxPeriod(Object org) {
        try {

            Date endDate = RegisterAddressUtil.findZZSMonthApplyEndDate(org);
            if (endDate == null) {
                getView().showErrorNotification(ResManager.loadKDString("请完善组织信息。", "InCustomsPaymentListPlugin_6", "taxc-til", new Object[0]));
                return null;
            }

            // Both dates go through the same format and parse round trip, so they are compared in
            // the same form.
            endDate = DateUtils.stringToDate(DateUtils.format(endDate));

            Date periodDate = DateUtils.stringToDate(DateUtils.format(new Date()));
            if (endDate.getTime() >= periodDate.getTime()) {
                periodDate = DateUtils.addMonth(periodDate, -1);
            }
            return periodDate;

        } catch (Exception e) {
            // Any exception is shown as a notification and results in null, which stops
            // doLoadingBoard.
            getView().showErrorNotification(e.getMessage());
        }
        return null;
    }

    /**
     * 初始化已配置的卡片
     */
    private void initCardDatas() {
        // Writes the fixed label texts from initMap into their label controls.
        Iterator<Map.Entry<String, String>> it = initMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, String> entry = it.next();
            Label itemLabel = getControl(entry.getKey());
            itemLabel.setText(entry.getValue());
        }
         // The title shows the current month until doLoadingBoard replaces it with the computed
         // tax period.
         setCardTitle(new Date());
    }
    private void setCardTitle(Date date) {
        // The localized format takes the year as its first argument and the month as its second.
        String titleFormat = ResManager.loadKDString("%1$s年%2$s月税期看板", "InCustomsPaymentListPlugin_7", "taxc-til", new Object[0]);
        getModel().setValue(CARD_TITLE, String.format(titleFormat, DateUtils.getYearOfDate(date), DateUtils.getMonthOfDate(date)));
    }

}
