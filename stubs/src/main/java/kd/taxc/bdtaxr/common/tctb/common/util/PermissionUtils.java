// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.form.IFormView;
import kd.bos.host.service.OrgData;
import kd.bos.permission.api.HasPermOrgResult;

/** The current user's orgs, from the user-org permission rows (perm_userorg); see OrgData. */
public final class PermissionUtils {
    private PermissionUtils() {
    }

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return OrgData.currentPerms();
    }

    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNum, String permItem) {
        return OrgData.currentPerms();
    }
}
