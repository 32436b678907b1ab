// Stand-in of the platform for running this project.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.data.Query;
import kd.bos.host.data.Store;
import kd.bos.orm.query.QFilter;

/** Deletes straight from the store, with no operation. */
public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (Map<String, Object> row : Query.match(entity, filters)) {
            n += Store.delete(entity, row.get("id")) ? 1 : 0;
        }
        return n;
    }

    public static int delete(String entity, Object[] pks) {
        int n = 0;
        for (Object pk : pks == null ? new Object[0] : pks) {
            n += Store.delete(entity, pk) ? 1 : 0;
        }
        return n;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return delete(type.getName(), pks);
    }
}
