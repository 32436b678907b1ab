// Stand-in of the platform for running this project.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private String alias;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The table name. */
    public String getAlias() {
        return alias != null ? alias : "t_" + getName();
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
