// Stand-in of the platform for running this project.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.data.Serial;

public final class BusinessDataReader {
    private BusinessDataReader() {
    }

    /** Replaces references held by id with the rows read from the store. */
    public static void loadRefence(DynamicObject[] objects, DynamicObjectType type) {
        for (DynamicObject o : objects) {
            Serial.fillReferences(o);
        }
    }
}
