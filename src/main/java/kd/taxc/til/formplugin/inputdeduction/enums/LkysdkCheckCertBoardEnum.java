/*
 * Identifies the three boards of a passenger-transport tab by their flex key; getqFilter adds no
 * condition of its own.
 */
package kd.taxc.til.formplugin.inputdeduction.enums;

import kd.bos.orm.query.QFilter;

/**
 * 旅客运输抵扣看板：本期已勾选、剩余可勾选、本年累计已勾选
 */
public enum LkysdkCheckCertBoardEnum {
    SEL("selflex"),
    SELCAN("selcanflex"),
    AUTHSEL("authselflex");

    private final String flexKey;

    LkysdkCheckCertBoardEnum(String flexKey) {
        this.flexKey = flexKey;
    }

    public String getFlexKey() {
        return flexKey;
    }

    /**
     * 看板自身的过滤条件，没有时为null；税期条件由列表按看板添加
     */
    public QFilter getqFilter() {
        return null;
    }

    /**
     * key为页签编码加看板标识的完整控件标识，或去掉编码后的看板标识
     */
    public static LkysdkCheckCertBoardEnum getEnumByKey(String code, String key) {
        for (LkysdkCheckCertBoardEnum value : values()) {
            // The match ignores case and accepts the bare key or one prefixed by the tab code:
            // with code trn, both selflex and trnSelFlex give SEL; null when nothing matches.
            if (value.flexKey.equalsIgnoreCase(key) || (code + value.flexKey).equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }
}
