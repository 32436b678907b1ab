// Stand-in of the platform for running this project.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** The orgs a user may work in; with all-org permission the list holds every org. */
public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> orgs) {
        this.allOrgPerm = allOrgPerm;
        this.orgs = new ArrayList<>(orgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
