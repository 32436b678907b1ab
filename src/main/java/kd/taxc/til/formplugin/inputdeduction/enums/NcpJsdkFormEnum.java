/*
 * Describes each invoice source a list form can show: its list and filter-panel control keys, the
 * entity to query, the fields to select and display, the QFilter that limits rows, and its display
 * name. Callers find a source by id with getEnumByDataSource or by entity name with
 * getEnumByEntityName, then read the getters. Both lookups scan the constants in declaration
 * order, return the first match, and fall back to DEFAULT when nothing matches, so neither returns
 * null.
 */
package kd.taxc.til.formplugin.inputdeduction.enums;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum NcpJsdkFormEnum {
    /**
     * 参数说明：
     * 1 ：数据来源的id；
     * 2 ：动态表单中两个相同的动态表单包含的区别；
     * 3 ：动态表单特有的flexpanelap；
     * 4 ：数据来源的实体名称；
     * 5 ：需要查询的字段；
     * 6 ：动态表单同时需要显示的字段；
     * 7 ：查询所带的过滤条件，不同数据来源存在不同的筛选条件；
     * 8 ：数据来源的名称
     */
    BILLLISTAP1("3", "billlistap1", "advconap1", "rim_inv_ordinary", "id,effective_tax_amount,items.detail_amount as detailamount",
            Lists.newArrayList("tax_org.name", "invoice_code", "invoice_no", "invoice_date", "saler_name", "saler_tax_no", "invoice_amount", "total_tax_amount", "total_amount",
                "invoice_status", "transport_deduction", "tax_period", "remark", "goods_name", "goods_code",
                "unit_price", "num", "unit", "tax_rate", "spec_model", "detail_amount", "tax_amount"),
            new QFilter("items.tax_rate", "=", 0).and(new QFilter("items.goods_code", "like", "101%").or(new QFilter("items.goods_code", "like", "10301%"))).and(new QFilter("invoice_status", "=", "0")),
            new MultiLangEnumBridge("增值税普通发票", "NcpJsdkFormEnum_0", "taxc-til")),
    /**
     * The goods-code alternatives are grouped inside a single and() argument, so the filter reads:
     * rate in (0.03, 0.01) AND (code like 101% OR code like 10301%) AND status = "0". Only this
     * constant also selects deduction_purpose, under the alias deductionpurpose.
     */
    BILLLISTAP("4", "billlistap", "advconap", "rim_inv_special", "id,effective_tax_amount,items.detail_amount as detailamount,deduction_purpose as deductionpurpose",
            Lists.newArrayList("tax_org.name", "invoice_code", "invoice_no", "invoice_date", "saler_name", "saler_tax_no", "invoice_amount", "total_tax_amount", "total_amount",
                "effective_tax_amount", "invoice_status", "authenticate_flag", "tax_period", "remark", "goods_name",
                "goods_code", "unit_price", "num", "unit", "tax_rate", "spec_model", "detail_amount", "tax_amount"),
            new QFilter("items.tax_rate", "in", Arrays.asList(0.03, 0.01)).and(new QFilter("items.goods_code", "like", "101%").or(new QFilter("items.goods_code", "like", "10301%"))).and(new QFilter("invoice_status", "=", "0")),
            new MultiLangEnumBridge("小规模纳税人增值税专用发票", "NcpJsdkFormEnum_1", "taxc-til")),
    /**
     * This constant and the next share entity, flex key and panel key, and differ only in the rate
     * condition and the invoice_type value. Because this one is declared first,
     * getEnumByEntityName("rim_inv_electric") always returns it.
     */
    BILLLISTAP2("26", "billlistap3", "advconap3", "rim_inv_electric", "id,effective_tax_amount,items.detail_amount as detailamount",
            Lists.newArrayList("org.name", "invoice_no", "invoice_date", "saler_name", "saler_tax_no", "total_amount", "invoice_status", "tax_period",
                "remark", "goods_name", "goods_code", "unit_price", "num", "tax_rate", "tax_amount", "detail_amount", "total_tax_amount"),
            new QFilter("items.tax_rate", "=", 0).and(new QFilter("items.goods_code", "like", "101%").or("items.goods_code", "like", "10301%")).and(
                new QFilter("invoice_status", "=", "0")).and(new QFilter("invoice_type", "=", 1376129501813207040L)),
            new MultiLangEnumBridge("增值税全电普票", "NcpJsdkFormEnum_2", "taxc-til")),
    /**
     * Reachable only by data-source id "27", because the entity-name lookup stops at the previous
     * constant.
     */
    BILLLISTAP3("27", "billlistap3", "advconap3", "rim_inv_electric", "id,effective_tax_amount,items.detail_amount as detailamount",
            Lists.newArrayList("org.name", "invoice_no", "invoice_date", "saler_name", "saler_tax_no", "total_amount", "invoice_status", "tax_period",
                "remark", "goods_name", "goods_code", "unit_price", "num", "tax_rate", "tax_amount", "detail_amount", "total_tax_amount"),
            new QFilter("items.tax_rate", "in", Arrays.asList(0.03, 0.01)).and(new QFilter("items.goods_code", "like", "101%").or("items.goods_code", "like", "10301%")).and(
                new QFilter("invoice_status", "=", "0")).and(new QFilter("invoice_type", "=", 1376129725579325440L)),
            new MultiLangEnumBridge("小规模纳税人增值税全电专票", "NcpJsdkFormEnum_3", "taxc-til")),
    /**
     * Fallback for both lookups. Its field list is empty and getFilter returns null for it, so
     * callers that receive DEFAULT must handle a missing filter.
     */
    DEFAULT("", "", "", "rim_invoice", "", new ArrayList<>(10), null, new MultiLangEnumBridge("", "NcpJsdkFormEnum_4", "taxc-til"));

    // 数据来源的id
    private String dataSource;
    // 动态表单中两个相同的动态表单包含的区别
    private String flexKey;
    // 动态表单特有的flexpanelap
    private String flexpanelap;
    // 数据来源的实体名称
    private String entityName;
    // 需要查询的字段
    private String selectFields;
    // 动态表单同时需要显示的字段
    private List<String> filterFields;
    // 查询所带的过滤条件
    private QFilter filter;
    // 数据来源的名称
    private MultiLangEnumBridge dataSourceName;

    NcpJsdkFormEnum(String dataSource, String flexKey, String flexpanelap, String entityName, String selectFields, List<String> filterFields, QFilter filter, MultiLangEnumBridge dataSourceName) {
        this.dataSource = dataSource;
        this.flexKey = flexKey;
        this.flexpanelap = flexpanelap;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filterFields = filterFields;
        this.filter = filter;
        this.dataSourceName = dataSourceName;
    }

    /**
     * equals is called on each constant's own id, so a null argument matches nothing and yields
     * DEFAULT.
     */
    public static NcpJsdkFormEnum getEnumByDataSource(String dataSource) {
        for (NcpJsdkFormEnum enu : values()) {
            if (enu.getDataSource().equals(dataSource)) {
                return enu;
            }
        }

        return DEFAULT;
    }

    /**
     * For a name that no invoice constant uses, such as "rim_invoice", the loop reaches DEFAULT,
     * whose entity name that is, and returns it as a match.
     */
    public static NcpJsdkFormEnum getEnumByEntityName(String entityName) {
        for (NcpJsdkFormEnum enu : values()) {
            if (enu.getEntityName().equals(entityName)) {
                return enu;
            }
        }

        return DEFAULT;
    }

    public String getDataSource() {
        return this.dataSource;
    }

    public String getFlexKey() {
        return this.flexKey;
    }

    public String getFlexpanelap() {
        return this.flexpanelap;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public String getSelectFields() {
        return this.selectFields;
    }

    /**
     * Returns the constant's single QFilter instance, which every caller of this constant shares.
     */
    public QFilter getFilter() {
        return filter;
    }

    /**
     * Resolves the display name through the bridge on each call instead of keeping a stored
     * string.
     */
    public String getDataSourceName() {
        return this.dataSourceName.getDescription();
    }

    /**
     * Returns the constant's own list rather than a copy, so all callers share it.
     */
    public List<String> getFilterFields() {
        return filterFields;
    }

}
