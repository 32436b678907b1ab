// Stand-in of the platform for running this project.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.host.service.OrgData;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** Every org of the view type: "10" the accounting orgs of bos_org, "40" the orgs with tax main data. */
    public static List<Long> getAllOrg(String viewType) {
        return OrgData.viewOrgs(viewType);
    }
}
