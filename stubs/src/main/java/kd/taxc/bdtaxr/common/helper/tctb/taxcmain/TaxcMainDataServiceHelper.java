// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import kd.bos.host.service.OrgData;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public final class TaxcMainDataServiceHelper {
    private TaxcMainDataServiceHelper() {
    }

    /** Whether the org has tax main data (tctb_tax_main) that is audited (status "C") and enabled. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return TaxResult.ok(orgId != null && OrgData.taxMains(true).contains(orgId));
    }
}
