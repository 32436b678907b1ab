// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.Collections;
import java.util.List;

import kd.bos.host.service.OrgData;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Accounting org to tax org relations ("orgunit2tax" rows of bos_org_orgrelation); see OrgData. */
public final class OrgRelationDataServiceHelper {
    private OrgRelationDataServiceHelper() {
    }

    public static TaxResult<List<Long>> getTaxcOrgIdByAccountingOrgId(Long accountingOrgId) {
        return getTaxcOrgIdByAccountingOrgIds(Collections.singletonList(accountingOrgId));
    }

    public static TaxResult<List<Long>> getTaxcOrgIdByAccountingOrgIds(List<Long> accountingOrgIds) {
        return TaxResult.ok(OrgData.related(accountingOrgIds, true, null, null));
    }

    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgIds(List<Long> taxOrgIds) {
        return TaxResult.ok(OrgData.related(taxOrgIds, false, null, null));
    }
}
