// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.service.OrgData;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TreeUtils {
    private static final String FIELDS = "id,number,name";

    private TreeUtils() {
    }

    /** The permitted orgs (id, number, name); only those with audited, enabled tax main data when taxOrgOnly. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult perms, boolean taxOrgOnly) {
        List<Long> ids = perms.getHasPermOrgs();
        if (taxOrgOnly) {
            ids = OrgData.taxMains(true);
            ids.retainAll(perms.getHasPermOrgs());
        }
        return QueryServiceHelper.query("bos_org", FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static QFilter convertParam(String field, Object value) {
        return new QFilter(field, "=", value);
    }

    /** The tax orgs (orgs with audited, enabled tax main data) that match the condition. */
    public static DynamicObjectCollection queryOrgListByCondition(QFilter condition) {
        return QueryServiceHelper.query("bos_org", FIELDS, new QFilter[]{condition, new QFilter("id", "in", OrgData.taxMains(true))});
    }
}
