// Stand-in of the platform for running this project.
package kd.bos.servicehelper.permission;

import kd.bos.host.service.OrgData;
import kd.bos.permission.api.HasPermOrgResult;

/** Permissions from the user-org rows of entity perm_userorg (user, org, allorg); see OrgData. */
public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** The user's orgs of the view type ("10" accounting, "40" tax); app, entity and item do not narrow them. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItem) {
        return OrgData.perms(userId, viewType);
    }

    /** 1 when the user may work in the org, else 0. */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItem) {
        HasPermOrgResult perms = OrgData.perms(userId, null);
        return perms.hasAllOrgPerm() || perms.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }
}
