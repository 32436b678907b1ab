/*
 * Turns a card key of the customs payment slip list into the QFilter for that card's rows.
 * getFilter finds the constant with an equal key and returns its filter, or null for an unknown or
 * null key.
 */
package kd.taxc.til.formplugin.customs.enums;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

/**
 * 海关缴款书列表卡片的过滤条件，与卡片的统计条件一致
 */
public enum CustomsCardFilterEnum {
    /**
     * 本期已抵扣
     */
    CP121("cp121"),
    /**
     * 剩余可抵扣
     */
    CP122("cp122"),
    /**
     * 稽核异常
     */
    CP221("cp221");

    private final String key;

    CustomsCardFilterEnum(String key) {
        this.key = key;
    }

    public static QFilter getFilter(String key) {
        for (CustomsCardFilterEnum value : values()) {
            if (value.key.equals(key)) {
                return value.filter();
            }
        }
        return null;
    }

    private QFilter filter() {
        switch (this) {
            case CP121:
                return deductible("yesverify");
            case CP122:
                return deductible("not");
            // Reached by CP221: any verifystatus of false, lack or repeat, with no type or
            // cometermstatus condition, so xfs slips count too.
            default:
                return new QFilter("verifystatus", "in", Arrays.asList("false", "lack", "repeat"));
        }
    }

    /**
     * CP121 passes yesverify and CP122 passes not; both also require a verified zzs slip.
     */
    private static QFilter deductible(String cometermstatus) {
        return new QFilter("cometermstatus", "=", cometermstatus).and(new QFilter("verifystatus", "=", "true"))
                .and(new QFilter("type", "=", "zzs"));
    }
}
