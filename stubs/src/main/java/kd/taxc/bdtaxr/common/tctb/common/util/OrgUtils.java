// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;

public final class OrgUtils {
    private OrgUtils() {
    }

    /**
     * The tax orgs the current user may pick ({"id", "name"}): permitted orgs with audited, enabled tax main
     * data, the current org first when it is one of them.
     */
    public static List<Map<String, String>> queryOrgListForInitOrgComboItems(IFormView view, String[] entityNums, String appId, String permItem) {
        List<Map<String, String>> result = new ArrayList<>();
        long current = RequestContext.get().getOrgId();
        for (DynamicObject org : TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(view), true)) {
            Map<String, String> item = new HashMap<>();
            item.put("id", org.getString("id"));
            item.put("name", org.getString("name"));
            result.add(org.getLong("id") == current ? 0 : result.size(), item);
        }
        return result;
    }

    public static List<ComboItem> getComboItems(List<Map<String, String>> orgs) {
        List<ComboItem> items = new ArrayList<>();
        for (Map<String, String> org : orgs) {
            items.add(new ComboItem(new LocaleString(org.get("name")), org.get("id")));
        }
        return items;
    }

    /** Limits the org picker to the orgs of queryOrgListForInitOrgComboItems. */
    public static void addFilterByConditionBeforeF7Select(BeforeFilterF7SelectEvent args, IFormView view, String[] entityNums, String appId, String permItem) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, String> org : queryOrgListForInitOrgComboItems(view, entityNums, appId, permItem)) {
            ids.add(Long.valueOf(org.get("id")));
        }
        args.getCustomQFilters().add(new QFilter("id", "in", ids));
    }
}
