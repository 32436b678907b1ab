// Stand-in of the platform for running this project.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.data.Serial;

/** A data entity with its entries to JSON and back, as the binder's type. */
public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean full) {
    }

    public String serializeToString(Object dataEntity, Object option) {
        return Serial.write((DynamicObject) dataEntity);
    }

    public Object deserializeFromString(String json, Object option) {
        return Serial.read(json, binder.getDynamicObjectType());
    }
}
