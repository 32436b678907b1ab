/*
 * Defines the three second-level types, SELF, OUT and NO_FIT, with codes "1", "2" and "3". Each
 * has a multi-language name. OutSaleTypeEnum lists which of them each sale type allows, and the
 * form plugin uses the code as the combo value and the name as its label.
 */
package kd.taxc.til.formplugin.out.enums;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum OutSaleTypeSecondEnum {
    SELF(new MultiLangEnumBridge("自产", "OutSaleTypeSecondEnum_0", "taxc-til"),"1"),
    OUT(new MultiLangEnumBridge("外购", "OutSaleTypeSecondEnum_1", "taxc-til"),"2"),
    NO_FIT(new MultiLangEnumBridge("不适用", "OutSaleTypeSecondEnum_2", "taxc-til"),"3"),
    ;

    private MultiLangEnumBridge bridge;
    private String code;

    /**
     * The constructor takes the bridge first and the code second, the reverse of OutSaleTypeEnum's
     * argument order.
     */
    OutSaleTypeSecondEnum(MultiLangEnumBridge bridge,String code) {
        this.bridge = bridge;
        this.code = code;
    }

    /**
     * Matches exactly and returns null for a null or unknown value. For example, "3" gives
     * NO_FIT's name.
     */
    public static String getName(String val) {
        if (val == null) {
            return null;
        }
        for (OutSaleTypeSecondEnum se : OutSaleTypeSecondEnum.values()) {
            if (val.equals(se.getCode())) {
                return se.getName();
            }
        }
        return null;
    }

    public String getName() {
        return bridge.loadKDString();
    }


    public String getCode() {
        return code;
    }

    /**
     * Matches ignoring case and throws KDBizException when nothing matches, including for null.
     */
    public static OutSaleTypeSecondEnum getEnumByCode(String code) {
        for (OutSaleTypeSecondEnum outSaleTypeSecondEnum : OutSaleTypeSecondEnum.values()) {
            if (outSaleTypeSecondEnum.getCode().equalsIgnoreCase(code)) {
                return outSaleTypeSecondEnum;
            }
        }
        throw new KDBizException("not support current code = " + code);
    }
}
