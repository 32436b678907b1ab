// Stand-in of the platform for running this project.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Hands bills to the ledger for vouchers: INSERTWRITE records each bill as a row of ai_dapwritebill (billtype =
 * entity number, sourcebillid, operation), replacing an earlier row of that bill; DELETEWRITE removes the rows.
 */
public final class DapBuildVoucherCommonUtil {
    public enum executeType { INSERTWRITE, DELETEWRITE }

    private static final String ENTITY = "ai_dapwritebill";

    private DapBuildVoucherCommonUtil() {
    }

    public static Boolean executeWriteBillDBOperation(String entityNumber, String operation, List<Long> billIds, executeType type) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("billtype", "=", entityNumber),
                new QFilter("sourcebillid", "in", new ArrayList<>(billIds))});
        if (type == executeType.INSERTWRITE) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Long id : billIds) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("billtype", entityNumber);
                row.set("sourcebillid", id);
                row.set("operation", operation);
                rows.add(row);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return Boolean.TRUE;
    }
}
