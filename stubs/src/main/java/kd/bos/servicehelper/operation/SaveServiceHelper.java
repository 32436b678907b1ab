// Stand-in of the platform for running this project.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.data.Store;

/** Writes straight to the store, with no operation. */
public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Gives new rows and entry rows their ids and returns the saved objects. */
    public static Object[] save(DynamicObject[] objects) {
        if (objects == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject o : objects) {
            Store.save(o);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        if (object != null) {
            Store.save(object);
        }
    }
}
