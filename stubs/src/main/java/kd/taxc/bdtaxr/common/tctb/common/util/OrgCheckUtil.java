// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.host.service.OrgData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

public final class OrgCheckUtil {
    private OrgCheckUtil() {
    }

    /** The licence side: always refuses (true), with the message on the view. */
    public static boolean check(IFormView view, String orgId, String appId, String category) {
        return LicenseCheckServiceHelper.refuse(view, appId);
    }

    /**
     * The org's check without the licence, from the store: true, with an error message on the view, when the org is
     * not an audited, enabled tax main; false when it is.
     */
    public static Boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String category) {
        if (OrgData.taxMains(true).contains(OrgData.id(orgId))) {
            return false;
        }
        view.showErrorNotification("当前组织不是已审核且可用的税务主体，无法使用该应用。");
        return true;
    }

    /** The preferred org, else the current org, else the first org of the list, when in the list; else null. */
    public static Long setDefaultOrg(Object preferred, Long current, DynamicObjectCollection orgs) {
        List<Long> ids = OrgData.ids(orgs.toArray(new DynamicObject[0]), "id");
        for (Long candidate : new Long[]{OrgData.id(preferred), current}) {
            if (candidate != null && ids.contains(candidate)) {
                return candidate;
            }
        }
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * The tax org to start with: the current org, else a tax org related to it, else the first permitted one;
     * only audited, enabled tax orgs the user may work in count. Null when there is none.
     */
    public static String findTaxOrg(IFormView view, String fieldKey, IPageCache pageCache) {
        DynamicObjectCollection orgs = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(view), true);
        long current = RequestContext.get().getOrgId();
        List<Long> related = OrgData.related(Collections.singletonList(current), true, null, null);
        Long id = setDefaultOrg(current, related.isEmpty() ? null : related.get(0), orgs);
        return id == null ? null : String.valueOf(id);
    }

    /** {org, taxorg}: the tax org the org relates to within the dates, or the org itself when it is a tax org. */
    public static DynamicObject getTaxOrgInfo(Long orgId, Date start, Date end) {
        List<Long> related = OrgData.related(Collections.singletonList(orgId), true, start, end);
        Long taxOrg = !related.isEmpty() ? related.get(0) : OrgData.taxMains(true).contains(orgId) ? orgId : null;
        if (taxOrg == null) {
            return null;
        }
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("tctb_taxorg_info");
        info.set("org", orgId);
        info.set("taxorg", taxOrg);
        return info;
    }
}
