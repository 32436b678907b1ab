/*
 * Describes each passenger-transport tab by its tab page key, its list key, a three-letter control
 * prefix and the entity its list shows. The list finds the tab by page key and reads the other
 * values from the constant.
 */
package kd.taxc.til.formplugin.inputdeduction.enums;

import kd.bos.orm.query.QFilter;

/**
 * 旅客运输抵扣列表的页签：每个页签有自己的列表、看板（控件标识以3位编码开头）和实体
 */
public enum LkysdkCheckCertEnum {
    /**
     * 航空运输电子客票行程单
     */
    AIR("airtabpage", "airbillap", "air", "tdm_input_ariport"),
    /**
     * 火车票
     */
    TRAIN("traintabpage", "trainbillap", "trn", "tdm_input_train"),
    /**
     * 公路、水路客票
     */
    TRANSPORT("bustabpage", "busbillap", "bus", "tdm_input_transport");

    private final String pageAp;
    private final String billap;
    /**
     * Prefix of the tab's board control keys, as air in airselflex.
     */
    private final String code;
    private final String entityCode;

    LkysdkCheckCertEnum(String pageAp, String billap, String code, String entityCode) {
        this.pageAp = pageAp;
        this.billap = billap;
        this.code = code;
        this.entityCode = entityCode;
    }

    public String getBillap() {
        return billap;
    }

    public String getCode() {
        return code;
    }

    public String getEntityCode() {
        return entityCode;
    }

    /**
     * 页签自身的过滤条件，没有时为null
     */
    public QFilter getqFilter() {
        return null;
    }

    /**
     * The match on the tab page key ignores case; null for an unknown key.
     */
    public static LkysdkCheckCertEnum getEnumByPageAp(String pageAp) {
        for (LkysdkCheckCertEnum value : values()) {
            if (value.pageAp.equalsIgnoreCase(pageAp)) {
                return value;
            }
        }
        return null;
    }
}
