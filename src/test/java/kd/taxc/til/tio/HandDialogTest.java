/*
 * Tests the manual sign dialog that the manualsign item of the transfer-out list opens. It covers
 * which tax org the dialog defaults to for the user's current org, which orgs its pickers offer,
 * what OK saves, and which errors block saving. dialog(long) sets the user and current org before
 * opening the list, so the default follows that setting. fill sets every field the save needs and
 * leaves the org at its default.
 */
package kd.taxc.til.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.bos.orm.query.QFilter;
import kd.taxc.til.TestData;

class HandDialogTest {

    private static final String BILL = "til_in_transfer_out_bill";
    /**
     * A mid-month day, so the stored transfer date, which comes back as the first of its month,
     * visibly differs from it.
     */
    private static final Date DAY = new Date(126, 2, 17);

    private static View dialog(View list) {
        Host.item(list, "manualsign");
        View d = Host.lastForm(list);
        // Guards that the item really opened the manual sign dialog.
        assertEquals("til_transfer_hand_dialog", d.getFormShowParameter().getFormId());
        return d;
    }

    /**
     * Host.user must run before the list opens so the dialog sees the chosen current org.
     */
    private static View dialog(long currentOrg) {
        Host.user(TestData.USER, "tester", currentOrg);
        return dialog(Host.open("til_in_transfer_out_list"));
    }

    private static Long org(View d) {
        DynamicObject o = (DynamicObject) Host.value(d, "org");
        // Null when the dialog set no default org.
        return o == null ? null : o.getLong("id");
    }

    private static void fill(View d, String signtype, String projecttype) {
        // The check org is always ACCOUNTING_ORG. signtype and projecttype come from the caller.
        Host.set(d, "checkorg", TestData.ACCOUNTING_ORG);
        Host.set(d, "transferdate", DAY);
        Host.set(d, "signtype", signtype);
        Host.set(d, "projecttype", projecttype);
        Host.set(d, "type", "2");
        Host.set(d, "signtaxamount", new BigDecimal("12.50"));
        Host.set(d, "mark", "m");
    }

    private static Set<Long> lookup(View d, String field) {
        Set<Long> ids = new TreeSet<>();
        // Opens the field's F7 picker and collects its row ids. A TreeSet makes the comparison
        // with Set.of independent of order.
        Host.listRows(Host.f7(d, field), null).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    @Test
    void opensWithTheDefaultTaxOrg() {
        TestData.standard(TestData.TAX_ORG);
        TestData.org(1003L, "X", false);
        TestData.org(1004L, "T04", false);
        TestData.taxMain(1004L);
        assertEquals(TestData.TAX_ORG, org(dialog(TestData.TAX_ORG)));
        // Both the tax org itself and the accounting org default to TAX_ORG.
        assertEquals(TestData.TAX_ORG, org(dialog(TestData.ACCOUNTING_ORG)));
        for (long other : new long[]{1003L, 1004L}) {
            // Neither 1003, which has no tax main, nor 1004, which has one, gets a default. The
            // org stays empty and the dialog shows an error.
            View d = dialog(other);
            assertNull(org(d));
            assertEquals(List.of("error: 未找到可用的税务组织。"), Host.messages(d));
        }
    }

    @Test
    void pickersOfferPermittedOrgsOnly() {
        TestData.standard(TestData.TAX_ORG);
        TestData.org(1003L, "T03", false);
        TestData.taxMain(1003L);
        TestData.org(1005L, "T05", false);
        TestData.taxMain(1005L);
        TestData.relation(TestData.ACCOUNTING_ORG, 1005L);
        TestData.org(1006L, "A06", true);
        TestData.relation(1006L, TestData.TAX_ORG);
        TestData.org(1007L, "A07", true);
        View d = dialog(TestData.TAX_ORG);
        // 1003 is a tax main but is not offered. 1005 is offered, and it is related to
        // ACCOUNTING_ORG.
        assertEquals(Set.of(TestData.TAX_ORG, 1005L), lookup(d, "org"));
        // The check-org picker offers 1006, which is related to TAX_ORG, and leaves out 1007.
        assertEquals(Set.of(TestData.ACCOUNTING_ORG, 1006L), lookup(d, "checkorg"));
        TestData.save("perm_userorg", "user", TestData.USER, "allorg", true);
        // After the allorg permission is saved, the same open dialog's picker lists as many orgs
        // as bos_org holds, so the permission is read each time the picker opens.
        assertEquals(Host.stored("bos_org", "id").size(), lookup(d, "org").size());
    }

    @Test
    void okSavesTheBillAndRefreshesTheList() {
        TestData.standard(TestData.TAX_ORG);
        View list = Host.open("til_in_transfer_out_list");
        View d = dialog(list);
        fill(d, "1", "3");
        Host.click(d, "btnok");
        DynamicObject b = Host.stored(BILL, "id,billno,org,checkorg,signamount,projecttype,allocatestate,transferdate,datasource,"
                + "billstatus,invoicesigntype,mark,entryentity.type,entryentity.amount").get(0);
        // The expected transfer date is the first of DAY's month. Sign amount and entry amount
        // both carry the entered 12.50.
        assertEquals("1001 1002 12.50 1 1 2026-03-01 2 C manualsign m 2 12.50", String.join(" ", b.getString("org"),
                b.getString("checkorg"), b.getString("signamount"), b.getString("projecttype"), b.getString("allocatestate"),
                String.format("%tF", b.getDate("transferdate")), b.getString("datasource"), b.getString("billstatus"),
                b.getString("invoicesigntype"), b.getString("mark"), b.getString("entryentity.type"), b.getString("entryentity.amount")));
        // The generated bill number is 14 digits.
        assertTrue(b.getString("billno").matches("\\d{14}"));
        // Saving also writes exactly one ai_dapwritebill row that points back to the bill through
        // sourcebillid.
        assertEquals(1, Host.stored("ai_dapwritebill", "id", new QFilter("sourcebillid", "=", b.getLong("id"))).size());
        assertEquals(List.of("success: 登记成功"), Host.messages(list));
        assertEquals(1, Host.listRows(list, null).size());
        assertTrue(d.isClosed());
    }

    @Test
    void allocatedSignGivesPlaceholderEntries() {
        TestData.standard(TestData.TAX_ORG);
        View d = dialog(TestData.TAX_ORG);
        fill(d, "2", "4");
        Host.click(d, "btnok");
        // A query with entry fields returns one row per entry, so two rows mean one bill with two
        // entries.
        List<DynamicObject> rows = Host.stored(BILL, "projecttype,allocatestate,entryentity.type as t,entryentity.amount as a,entryentity.seq as s");
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            DynamicObject r = rows.get(i);
            // Each placeholder entry has type "——", a zero amount and seq 1 or 2, and the bill
            // sits at allocate state "2".
            assertEquals("4 2 —— 0 " + (i + 1), r.getString("projecttype") + " " + r.getString("allocatestate") + " " + r.getString("t") + " " + r.getBigDecimal("a").signum() + " " + r.getString("s"));
        }
    }

    @Test
    void okRefusesMissingOrInvalidOrgAndDeclaredPeriod() {
        TestData.standard(TestData.TAX_ORG);
        TestData.org(1003L, "T03", false);
        // A tax main row for 1003 with status "A" and enable "1", which the dialog still refuses.
        TestData.save("tctb_tax_main", "org", 1003L, "status", "A", "enable", "1");
        View d = dialog(TestData.TAX_ORG);
        fill(d, "1", "1");
        // Three clicks, each after changing one input, yield the three errors in order: missing
        // org, unusable org, then declared period.
        Host.set(d, "org", null);
        Host.click(d, "btnok");
        Host.set(d, "org", 1003L);
        Host.click(d, "btnok");
        Host.set(d, "org", TestData.TAX_ORG);
        TestData.declared(TestData.TAX_ORG, DAY);
        Host.click(d, "btnok");
        assertEquals(List.of("error: 税务组织不能为空。", "error: 当前税务组织未审核或不可用，无法执行当前操作。",
                "error: 当前选中的“转出所属税期2026年3月”已存在申报记录，请重新选择。"), Host.messages(d));
        // None of the three refused attempts saved a bill.
        assertEquals(0, Host.stored(BILL, "id").size());
    }
}
