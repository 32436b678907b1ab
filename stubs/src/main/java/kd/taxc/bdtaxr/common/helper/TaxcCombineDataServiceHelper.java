// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.helper;

import java.util.List;

import kd.bos.host.service.OrgData;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public final class TaxcCombineDataServiceHelper {
    private TaxcCombineDataServiceHelper() {
    }

    /** The audited, enabled tax main orgs the user may work in. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(long userId, String appId, String entityNum, String permItem) {
        HasPermOrgResult perms = OrgData.perms(userId, null);
        List<Long> orgs = OrgData.taxMains(true);
        orgs.retainAll(perms.getHasPermOrgs());
        return TaxResult.ok(orgs);
    }
}
