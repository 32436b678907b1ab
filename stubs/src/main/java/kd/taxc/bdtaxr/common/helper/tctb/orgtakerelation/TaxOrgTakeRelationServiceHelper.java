// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.Date;
import java.util.List;

import kd.bos.host.service.OrgData;

public final class TaxOrgTakeRelationServiceHelper {
    private TaxOrgTakeRelationServiceHelper() {
    }

    /** The accounting orgs whose "orgunit2tax" relation to one of the tax orgs holds within the dates. */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date start, Date end) {
        return OrgData.related(taxOrgIds, false, start, end);
    }
}
