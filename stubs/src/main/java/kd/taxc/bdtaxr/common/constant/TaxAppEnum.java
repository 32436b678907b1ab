// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.constant;

/** Tax apps with the tax category each one serves. */
public enum TaxAppEnum {
    TCVAT("tcvat", "zzs");

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum e : values()) {
            if (e.appId.equals(appId)) {
                return e;
            }
        }
        return null;
    }
}
