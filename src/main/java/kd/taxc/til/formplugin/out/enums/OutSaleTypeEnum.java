/*
 * Maps each outbound-sale type code, "1" to "13", to a multi-language name and to the second-level
 * types that may go with it. The form plugin calls getEnumByCode on the chosen code, then
 * getSecondEnumList, to build the second combo. Every list holds SELF first, then OUT and NO_FIT
 * where they apply, so a list has one, two or three entries. The lists come from
 * Collections.singletonList or Arrays.asList, so none of them can grow or shrink.
 */
package kd.taxc.til.formplugin.out.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum OutSaleTypeEnum {

    /**
     * Types that allow only SELF use singletonList. Those allowing more use Arrays.asList, in the
     * fixed order SELF, OUT, NO_FIT.
     */
    COLLECTIVE_WELFARE("1", new MultiLangEnumBridge("集体福利", "OutSaleTypeEnum_0", "taxc-til"), Collections.singletonList(OutSaleTypeSecondEnum.SELF)),
    PERSONAL_CONSUMPTION("2", new MultiLangEnumBridge("个人消费", "OutSaleTypeEnum_1", "taxc-til"), Collections.singletonList(OutSaleTypeSecondEnum.SELF)),
    FREE_GIFT("3", new MultiLangEnumBridge("无偿赠送", "OutSaleTypeEnum_2", "taxc-til"), Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT)),
    FREE_TAXABLE_SERVICES("4", new MultiLangEnumBridge("无偿应税服务", "OutSaleTypeEnum_3", "taxc-til"), Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT, OutSaleTypeSecondEnum.NO_FIT)),
    DISTRIBUTION("5", new MultiLangEnumBridge("分配", "OutSaleTypeEnum_4", "taxc-til"), Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT)),
    INVESTMENT("6", new MultiLangEnumBridge("投资", "OutSaleTypeEnum_5", "taxc-til"), Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT)),
    NON_TAXABLE_ITEM("7", new MultiLangEnumBridge("非应税项目", "OutSaleTypeEnum_6", "taxc-til"), Collections.singletonList(OutSaleTypeSecondEnum.SELF)),
    CROSS_COUNTY_TRANSFER("8", new MultiLangEnumBridge("跨县市移送", "OutSaleTypeEnum_7", "taxc-til"), Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT)),
    FREE_TRANSFER_OF_REAL_ESTATE("9", new MultiLangEnumBridge("无偿转让不动产", "OutSaleTypeEnum_8", "taxc-til"), Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT, OutSaleTypeSecondEnum.NO_FIT)),
    FREE_TRANSFER_OF_INTANGIBLE_ASSETS("10", new MultiLangEnumBridge("无偿转让无形资产", "OutSaleTypeEnum_9", "taxc-til"), Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT, OutSaleTypeSecondEnum.NO_FIT)),
    DELIVER_TO_OTHERS_FOR_SALE("11", new MultiLangEnumBridge("交付他人代销", "OutSaleTypeEnum_10", "taxc-til"), Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT)),
    CONSIGNMENT("12", new MultiLangEnumBridge("代销货物", "OutSaleTypeEnum_11", "taxc-til"), Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT)),
    OTHER("13", new MultiLangEnumBridge("其他", "OutSaleTypeEnum_12", "taxc-til"), Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT, OutSaleTypeSecondEnum.NO_FIT)),

    ;

    private String code;

    private MultiLangEnumBridge bridge;

    /**
     * This list is shared by every caller that reads it and is not copied.
     */
    private List<OutSaleTypeSecondEnum> secondEnumList;

    public String getCode() {
        return code;
    }

    public List<OutSaleTypeSecondEnum> getSecondEnumList() {
        return secondEnumList;
    }

    OutSaleTypeEnum(String code, MultiLangEnumBridge bridge, List<OutSaleTypeSecondEnum> secondEnumList) {
        this.code = code;
        this.bridge = bridge;
        this.secondEnumList = secondEnumList;
    }

    /**
     * The match ignores case and throws KDBizException when no code matches. A null argument never
     * matches, so it also throws.
     */
    public static OutSaleTypeEnum getEnumByCode(String code) {
        for (OutSaleTypeEnum outSaleTypeEnum : OutSaleTypeEnum.values()) {
            if (outSaleTypeEnum.getCode().equalsIgnoreCase(code)) {
                return outSaleTypeEnum;
            }
        }
        throw new KDBizException("not support current code = " + code);
    }


    /**
     * The text is loaded through the bridge on each call rather than stored in the constant.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Unlike getEnumByCode, this match is exact and case-sensitive, and it returns null for a null
     * or unknown value instead of throwing. For example, "13" gives OTHER's name and "14" gives
     * null.
     */
    public static String getName(String val) {
        if (val == null) {
            return null;
        }
        for (OutSaleTypeEnum se : OutSaleTypeEnum.values()) {
            if (val.equals(se.getCode())) {
                return se.getName();
            }
        }
        return null;
    }
}
