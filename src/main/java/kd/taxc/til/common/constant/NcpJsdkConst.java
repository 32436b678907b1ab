/*
 * Holds string keys for form controls and parameters: a data-source key, query-condition panel and
 * list identifiers with numbered variants, filter and toolbar keys, and parameter names for bill
 * type, entry key, a query-condition callback and a write-off page filter.
 */
package kd.taxc.til.common.constant;

/**
 * 参数key
 */
public class NcpJsdkConst {

    public static final String DATA_SOURCES = "datasources";

    /**
     * 查询条件面板
     */
    public static final String QUERY_CONDITION = "querycondition";

    /**
     * Each numbered variant is its base key with a 1 to 3 suffix, matching BILLLISTAP1 to
     * BILLLISTAP3.
     */
    public static final String QUERY_CONDITION1 = "querycondition1";

    public static final String QUERY_CONDITION2 = "querycondition2";

    public static final String QUERY_CONDITION3 = "querycondition3";

    /**
     * 列表标识
     */
    public static final String BILLLISTAP = "billlistap";

    public static final String BILLLISTAP1 = "billlistap1";

    public static final String BILLLISTAP2 = "billlistap2";

    public static final String BILLLISTAP3 = "billlistap3";

    public static final String KEY_FILTER = "filter";

    public static final String KEY_FILTERNAME = "filtername";

    public static final String KEY_TOOLBARAP = "toolbarap";

    public static final String BILL_TYPE = "billType";

    public static final String ENTRY_KEY = "entryKey";

    public static final String QUERY_CONDITION_CALLBACK = "queryConditionCallBack";

    public static final String WRITEOFF_PAGE_FILTER = "writeOffPageFilter";

}
