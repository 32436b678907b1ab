// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.constant;

public enum BooleanEnum {
    YES("true"), NO("false");

    private final String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
