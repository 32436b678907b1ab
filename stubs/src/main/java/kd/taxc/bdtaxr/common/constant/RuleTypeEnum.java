// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.constant;

/** Rule kinds; each names the entity its rules are kept in. */
public enum RuleTypeEnum {
    APPORTION("tcvat_rule_apportion");

    private final String entity;

    RuleTypeEnum(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
