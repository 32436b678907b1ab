/*
 * Tests the tax-allocation form opened from the transfer-out list. income() seeds engine income
 * rows, and openEdit reuses the list helpers of TransferOutListTest to select a bill and press
 * allocate. The tests then read or edit the entry grid. In every case shown, rate is project
 * income over total income, and the allocated amount is rate times the bill's sign amount of 1000.
 * Whether a confirmed policy exists for the org and period decides if the incomes come from the
 * engine rows or from a stored summary.
 */
package kd.taxc.til.tio;

import static kd.taxc.til.tio.TransferOutListTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.taxc.til.TestData;

class AllocateTest {
    /**
     * Key of the allocation entry grid, used on both the stored bill and the form.
     */
    static final String E = "entryentity";

    @BeforeEach
    void setUp() {
        TestData.standard(TestData.ACCOUNTING_ORG);
    }

    /** Engine income of the tax org in May, per tax method: 3 -> 100, 4 -> 200, 5 -> 100, 1 -> 600. */
    static void income() {
        // The four amounts add up to 100 + 200 + 100 + 600 = 1000, which is the total income the
        // edit tests expect.
        String[][] rows = {{"3", "100"}, {"4", "200"}, {"5", "100"}, {"1", "600"}};
        for (String[] r : rows) {
            TestData.save("tcvat_engine_income", "org", TestData.TAX_ORG, "bizdate", MAY, "taxmethodtype", r[0], "taxamount", new BigDecimal(r[1]));
        }
    }

    static View[] openEdit(long id) {
        View list = list(id);
        Host.item(list, "allocate");
        // The list is returned at index 0 so tests can check that it refreshed, and the form at
        // index 1.
        return new View[]{list, Host.lastForm(list)};
    }

    static void assertDec(String expected, Object actual) {
        // compareTo ignores scale, so "300" matches 300.00. The failure message shows both values.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void editFillsOneRowPerEntryFromTheIncomeTheEngineComputes() {
        income();
        // A bill with project type "4" and two zero entries. The form fills types "2" and "5". For
        // row 1: 300 / 1000 gives rate 0.3, and 0.3 × 1000 gives 300. The grid cell shows the rate
        // as a percent with two decimals.
        View f = openEdit(bill("2", "2", "4", "0", "0"))[1];
        assertEquals(List.of("2", "5"), List.of(Host.value(f, "type", 0), Host.value(f, "type", 1)));
        assertDec("100", Host.value(f, "projectamount", 0));
        assertDec("300", Host.value(f, "projectamount", 1));
        assertDec("1000", Host.value(f, "sumincome", 1));
        assertDec("0.3", Host.value(f, "rate", 1));
        assertDec("300", Host.value(f, "allocateamount", 1));
        assertEquals("30.00%", Host.entryCells(f, E).get(1).get("rate"));
    }

    @Test
    void aConfirmedPolicyKeepsTheStoredSummaryWithoutRunningTheEngine() {
        income();
        // A confirmed "nssb" policy for the same org and period makes the form take its incomes
        // from tcvat_account_summary instead of the engine rows seeded above. Row 0 gets 50, and
        // total 200 = 50 + 150. The rate is 50 / 200 = 0.25, so the allocated amount is 0.25 ×
        // 1000 = 250.
        TestData.save("tcvat_policy_confirm", "orgid", TestData.TAX_ORG, "reportperiod", MAY, "status", "1", "draftpurpose", "nssb");
        TestData.save("tcvat_account_summary", "org", TestData.TAX_ORG, "taxperiod", "2024-05", "taxmethodtype", "4", "taxamount", new BigDecimal("50"));
        TestData.save("tcvat_account_summary", "org", TestData.TAX_ORG, "taxperiod", "2024-05", "taxmethodtype", "1", "taxamount", new BigDecimal("150"));
        View f = openEdit(bill("2", "2", "3", "0"))[1];
        assertEquals("5", Host.value(f, "type", 0));
        assertDec("50", Host.value(f, "projectamount", 0));
        assertDec("200", Host.value(f, "sumincome", 0));
        assertDec("250", Host.value(f, "allocateamount", 0));
    }

    @Test
    void lookShowsTheStoredAllocationReadOnly() {
        long id = bill("3", "2", "2", "333.33");
        DynamicObject b = stored(id);
        DynamicObject e = b.getDynamicObjectCollection(E).get(0);
        e.set("type", "2");
        e.set("projectamount", new BigDecimal("1"));
        e.set("sumincome", new BigDecimal("3"));
        // Writes a type and incomes onto the stored entry so look mode has values to show. The
        // entry amount stays 333.33.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{b});
        View list = Host.open(LIST);
        Host.link(list, GRID, id, "amount");
        View f = Host.lastForm(list);
        // 1 / 3 is kept to four places as 0.3333 and shown as 33.33%. The allocated amount is the
        // stored 333.33, not 0.3333 × 1000 = 333.30, so look mode shows the stored figure.
        assertDec("0.3333", Host.value(f, "rate", 0));
        assertEquals("33.33%", Host.entryCells(f, E).get(0).get("rate"));
        assertDec("333.33", Host.value(f, "allocateamount", 0));
        assertEquals("2", Host.value(f, "type", 0));
        // In look mode the whole entry grid is disabled.
        assertEquals(false, Host.state(f, E).get("enable"));
    }

    @Test
    void editingIncomesRecomputesAndARateAboveOneIsRolledBack() {
        income();
        View f = openEdit(bill("2", "2", "2", "0"))[1];
        // 250 / 1000 gives rate 0.25, and 0.25 × 1000 gives 250.
        Host.set(f, "projectamount", new BigDecimal("250"), 0);
        assertDec("0.25", Host.value(f, "rate", 0));
        assertDec("250", Host.value(f, "allocateamount", 0));
        // 2000 / 1000 gives rate 2, which would allocate 2000 against a sign amount of 1000. The
        // form shows an error and restores all three previous values.
        Host.set(f, "projectamount", new BigDecimal("2000"), 0);
        assertEquals(List.of("error: 分摊税额应小于等于本次登记税额，请修改数据"), Host.messages(f));
        assertDec("250", Host.value(f, "projectamount", 0));
        assertDec("0.25", Host.value(f, "rate", 0));
        assertDec("250", Host.value(f, "allocateamount", 0));
        // A zero total gives rate 0 and amount 0 instead of a division error.
        Host.set(f, "sumincome", BigDecimal.ZERO, 0);
        assertDec("0", Host.value(f, "rate", 0));
        assertDec("0", Host.value(f, "allocateamount", 0));
    }

    @Test
    void okRefusesNonPositiveIncomesAndNamesTheRows() {
        // Only one income row is seeded, which leaves the second entry's project income at zero.
        TestData.save("tcvat_engine_income", "org", TestData.TAX_ORG, "bizdate", MAY, "taxmethodtype", "3", "taxamount", new BigDecimal("100"));
        long id = bill("2", "2", "4", "0", "0");
        View f = openEdit(id)[1];
        Host.click(f, "btnok");
        // Row numbers in the messages are one-based.
        assertEquals(List.of("error: 第2行项目收入应该大于0，请修改数据"), Host.messages(f));
        Host.set(f, "projectamount", new BigDecimal("10"), 1);
        Host.set(f, "sumincome", BigDecimal.ZERO, 0);
        Host.click(f, "btnok");
        // Messages accumulate on the form, so index 1 belongs to the second click. Once row 2 is
        // fixed, the zero total on row 1 is refused.
        assertEquals("error: 第1行收入总额应该大于0，请修改数据", Host.messages(f).get(1));
        assertFalse(f.isClosed());
        // A refused OK keeps the form open and leaves the bill at state "2".
        assertEquals("2", stored(id).getString("allocatestate"));
    }

    @Test
    void okSavesTheAllocationAndRefreshesTheList() {
        income();
        long id = bill("2", "2", "4", "0", "0");
        View[] v = openEdit(id);
        Host.click(v[1], "btnok");
        assertTrue(v[1].isClosed());
        DynamicObject b = stored(id);
        // A saved allocation moves the bill from state "2" to "3".
        assertEquals("3", b.getString("allocatestate"));
        DynamicObject e = b.getDynamicObjectCollection(E).get(1);
        assertEquals("5", e.getString("type"));
        assertDec("300", e.getBigDecimal("projectamount"));
        assertDec("1000", e.getBigDecimal("sumincome"));
        assertDec("300", e.getBigDecimal("amount"));
        // The refreshed list shows the new entry amount on its second row.
        assertDec("300", Host.listRows(v[0], GRID).get(1).getBigDecimal("entryentity.amount"));
    }
}
