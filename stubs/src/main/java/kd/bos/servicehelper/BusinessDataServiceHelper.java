// Stand-in of the platform for running this project.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.data.Meta;
import kd.bos.host.data.Query;
import kd.bos.host.data.Store;
import kd.bos.orm.query.QFilter;

/** Loads whole data entities (every field, references as objects) whatever fields are asked for. */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject o = Store.load(type.getName(), pk, type);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(Query.match(entity, filters).stream().map(r -> r.get("id")).toArray(), Meta.type(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.load(entity, pk, null);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk, type);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] found = load(entity, fields, filters);
        return found.length == 0 ? null : found[0];
    }
}
