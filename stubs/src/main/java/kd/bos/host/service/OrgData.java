// Stand-in of the platform for running this project.
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org, tax-org, relation and permission look-ups, all read from rows in the store:
 * - bos_org: id, number, name, fisaccounting (true or "1" for an accounting org).
 * - tctb_tax_main: org (the tax org), status ("C" = audited), enable ("1" or true = enabled).
 * - bos_org_typerelation: number "orgunit2tax"; bos_org_orgrelation: typerelation (its id), fromorg (the
 *   accounting org), toorg (the tax org), optional startdate/enddate bounding when the relation holds.
 * - perm_userorg (user-org permissions): user (user id), org (org id), allorg (true or "1": every org).
 *   A user without rows has no org.
 */
public final class OrgData {
    private OrgData() {
    }

    /** Full rows of an entity that match the filters. */
    public static DynamicObject[] rows(String entity, QFilter... filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            ids.add(row.get("id"));
        }
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    public static boolean truthy(Object v) {
        return v != null && (Boolean.TRUE.equals(v) || "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    /** The id of a reference value: a row, a number or its text. */
    public static Long id(Object v) {
        if (v instanceof DynamicObject) {
            return id(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? null : Long.valueOf(v.toString().trim());
    }

    public static List<Long> ids(DynamicObject[] rows, String field) {
        Set<Long> result = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            Long id = id(row.get(field));
            if (id != null) {
                result.add(id);
            }
        }
        return new ArrayList<>(result);
    }

    public static List<Long> allOrgs() {
        return ids(rows("bos_org"), "id");
    }

    public static List<Long> accountingOrgs() {
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : rows("bos_org")) {
            if (truthy(org.get("fisaccounting"))) {
                result.add(id(org.get("id")));
            }
        }
        return result;
    }

    /** Orgs with tax main data; only audited ("C") and enabled ones when auditedOnly. */
    public static List<Long> taxMains(boolean auditedOnly) {
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject main : rows("tctb_tax_main")) {
            if (!auditedOnly || "C".equals(main.getString("status")) && truthy(main.get("enable"))) {
                kept.add(main);
            }
        }
        return ids(kept.toArray(new DynamicObject[0]), "org");
    }

    /** The orgs of a view type: "10" accounting orgs, "40" orgs with tax main data, others every org. */
    public static List<Long> viewOrgs(String viewType) {
        return "10".equals(viewType) ? accountingOrgs() : "40".equals(viewType) ? taxMains(false) : allOrgs();
    }

    public static HasPermOrgResult perms(long userId, String viewType) {
        DynamicObject[] grants = rows("perm_userorg", new QFilter("user", "=", userId));
        boolean all = false;
        for (DynamicObject g : grants) {
            all |= truthy(g.get("allorg"));
        }
        List<Long> orgs = all ? allOrgs() : ids(grants, "org");
        if (viewType != null) {
            orgs.retainAll(viewOrgs(viewType));
        }
        return new HasPermOrgResult(all, orgs);
    }

    public static HasPermOrgResult currentPerms() {
        return perms(RequestContext.get().getCurrUserId(), null);
    }

    /**
     * Orgs related through "orgunit2tax" relations holding at some day between start and end (no bound when null):
     * from accounting orgs to tax orgs when toTax, else back.
     */
    public static List<Long> related(Collection<Long> orgs, boolean toTax, Date start, Date end) {
        List<Long> result = new ArrayList<>();
        DynamicObject[] types = rows("bos_org_typerelation", new QFilter("number", "=", "orgunit2tax"));
        if (types.length == 0 || orgs == null || orgs.isEmpty()) {
            return result;
        }
        String from = toTax ? "fromorg" : "toorg";
        for (DynamicObject rel : rows("bos_org_orgrelation", new QFilter("typerelation", "in", ids(types, "id")),
                new QFilter(from, "in", new ArrayList<>(orgs)))) {
            Date s = rel.getDate("startdate");
            Date e = rel.getDate("enddate");
            boolean holds = (s == null || end == null || !s.after(end)) && (e == null || start == null || !e.before(start));
            Long other = id(rel.get(toTax ? "toorg" : "fromorg"));
            if (holds && other != null && !result.contains(other)) {
                result.add(other);
            }
        }
        return result;
    }
}
