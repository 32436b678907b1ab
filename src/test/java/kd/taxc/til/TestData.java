package kd.taxc.til;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the rows that the jobs start from: orgs, tax mains, permissions, relations and any other row.
 */
public final class TestData {

    public static final long USER = 100L;
    public static final long TAX_ORG = 1001L;
    public static final long ACCOUNTING_ORG = 1002L;

    private TestData() {
    }

    /** Saves a row of the entity with the given property/value pairs and returns it as saved. */
    public static DynamicObject save(String entity, Object... keysAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{row})[0];
    }

    /** A stored row as a reference value. */
    public static DynamicObject ref(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    public static DynamicObject org(long id, String number, boolean accounting) {
        return save("bos_org", "id", id, "number", number, "name", number, "fisaccounting", accounting);
    }

    /** An audited, enabled tax main of the org. */
    public static void taxMain(long orgId) {
        save("tctb_tax_main", "org", orgId, "status", "C", "enable", "1");
    }

    public static void perm(long userId, long orgId) {
        save("perm_userorg", "user", userId, "org", orgId, "allorg", false);
    }

    /** The accounting org relates to the tax org. */
    public static void relation(long accountingOrg, long taxOrg) {
        DynamicObject type = save("bos_org_typerelation", "number", "orgunit2tax");
        save("bos_org_orgrelation", "typerelation", type.getLong("id"), "fromorg", accountingOrg, "toorg", taxOrg);
    }

    /**
     * The usual start: a fresh store, a tax org (audited tax main) and an accounting org related to it, both
     * permitted to the user, who works in the given org.
     */
    public static void standard(long currentOrg) {
        Host.reset();
        org(TAX_ORG, "T01", false);
        org(ACCOUNTING_ORG, "A01", true);
        taxMain(TAX_ORG);
        perm(USER, TAX_ORG);
        perm(USER, ACCOUNTING_ORG);
        relation(ACCOUNTING_ORG, TAX_ORG);
        Host.user(USER, "tester", currentOrg);
    }

    /** A filed (not draft) VAT return of the org for the month of the date. */
    public static void declared(long orgId, Date inMonth) {
        save("tcvat_nsrxx", "org", orgId, "type", "zzsybnsr", "billstatus", "C",
                "skssqq", kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfMonth(inMonth),
                "skssqz", kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfMonth(inMonth));
    }
}
