/*
 * Lists the six boards of the agricultural-product deduction view and the extra datasources
 * condition each one applies.
 */
package kd.taxc.til.formplugin.inputdeduction.enums;

import kd.bos.orm.query.QFilter;

/**
 * 农产品计算抵扣看板：发票引入、手工新增的税额和金额，以及合计
 */
public enum NcpCheckCertBoardEnum {
    FPYR("fpyrflex"),
    SGXZ("sgxzflex"),
    YGRZJE("ygrzjeflex"),
    FPYRJE("fpyrjeflex"),
    SGXZJE("sgxzjeflex"),
    DKZSE("dkzseflex");

    private static final String DATASOURCES = "datasources";
    private static final String XZ = "xz";

    private final String flexKey;

    NcpCheckCertBoardEnum(String flexKey) {
        this.flexKey = flexKey;
    }

    public String getFlexKey() {
        return flexKey;
    }

    /**
     * 发票引入的看板取非手工新增的数据，手工新增的看板取手工新增的数据，合计看板不加条件
     */
    public QFilter getqFilter() {
        // FPYR and FPYRJE match the first prefix and exclude rows whose datasources is xz; SGXZ
        // and SGXZJE keep only those rows; YGRZJE and DKZSE get null.
        if (flexKey.startsWith("fpyr")) {
            return new QFilter(DATASOURCES, "!=", XZ);
        }
        if (flexKey.startsWith("sgxz")) {
            return new QFilter(DATASOURCES, "=", XZ);
        }
        return null;
    }

    /**
     * Unlike the passenger-transport boards, the key must carry the code prefix; a bare flex key
     * gives null.
     */
    public static NcpCheckCertBoardEnum getEnumByKey(String code, String key) {
        for (NcpCheckCertBoardEnum value : values()) {
            if ((code + value.flexKey).equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }
}
