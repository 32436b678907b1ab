// Stand-in of the platform for running this project.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/** A reference to a row of another entity. */
public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object getDefValue() {
        return null;
    }
}
