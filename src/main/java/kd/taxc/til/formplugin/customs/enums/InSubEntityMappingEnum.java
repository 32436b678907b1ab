/*
 * Maps an import entity name to the name of its entry collection. getSubEntityNameByEntityName
 * returns null when the entity has no mapping, a null name included.
 */
package kd.taxc.til.formplugin.customs.enums;

/**
 * 导入单据与其明细分录的对应关系
 */
public enum InSubEntityMappingEnum {
    /**
     * 海关缴款书
     */
    CUSTOMS_PAYMENT("til_customs_payment", "entryentity");

    private final String entityName;
    private final String subEntityName;

    InSubEntityMappingEnum(String entityName, String subEntityName) {
        this.entityName = entityName;
        this.subEntityName = subEntityName;
    }

    public static String getSubEntityNameByEntityName(String entityName) {
        for (InSubEntityMappingEnum value : values()) {
            if (value.entityName.equals(entityName)) {
                return value.subEntityName;
            }
        }
        return null;
    }
}
