// Stand-in of the platform for running this project.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Vouchers of bills, from the ledger's tracker rows ai_daptracker: billtype (entity number), sourcebillid, voucherid. */
public final class DapVoucherUtil {
    private DapVoucherUtil() {
    }

    /** The vouchers built for these bills of the entity. */
    public static Set<Long> getBuildVch(Set<Object> billIds, String entityNumber) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("sourcebillid", "in", new ArrayList<>(billIds)));
        addBillTypeFilter(entityNumber, filters);
        Set<Long> result = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("ai_daptracker", "voucherid", filters.toArray(new QFilter[0]))) {
            if (row.get("voucherid") != null) {
                result.add(row.getLong("voucherid"));
            }
        }
        return result;
    }

    public static void addBillTypeFilter(String entityNumber, List<QFilter> filters) {
        filters.add(new QFilter("billtype", "=", entityNumber));
    }
}
