/*
 * Tests the transfer-out bill list and shares its fixtures with AllocateTest through static
 * members. bill() saves a bill directly through the save service, and list() opens the list with
 * rows selected. Each test presses a list item and checks the forms opened, confirms raised,
 * messages, log entries or stored bills. Several actions run a chain of confirms; answer() reads
 * the pending confirm's callback id before answering, so tests can tell which step they are on.
 * Declaring the tax period with TestData.declared changes which bills an action accepts, so tests
 * declare it midway.
 */
package kd.taxc.til.tio;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.bos.host.service.LogService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.til.TestData;

class TransferOutListTest {
    static final String BILL = "til_in_transfer_out_bill", LIST = "til_in_transfer_out_list", GRID = "billlistap";
    /**
     * Calendar months count from zero, so 4 is the fifth month.
     */
    static final Date MAY = new GregorianCalendar(2024, 4, 1).getTime();

    @BeforeEach
    void setUp() {
        TestData.standard(TestData.ACCOUNTING_ORG);
    }

    /** A bill of the tax org for May 2024, sign amount 1000.00, one entry per amount. */
    static long bill(String state, String source, String projecttype, String... amounts) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(BILL);
        // The bill number joins the three codes, for example bill("1", "2", "1") gives "B121",
        // which the unsign log text shows. signtype is "1" only for state "1", and invoicesigntype
        // is manualsign only for source "2".
        Object[] kv = {"billno", "B" + state + source + projecttype, "org", TestData.TAX_ORG, "checkorg", TestData.ACCOUNTING_ORG,
                "transferdate", MAY, "signamount", new BigDecimal("1000.00"), "signtype", "1".equals(state) ? "1" : "2",
                "projecttype", projecttype, "allocatestate", state, "datasource", source, "invoiceid", 77L,
                "invoicesigntype", "2".equals(source) ? "manualsign" : "invoicesign", "invoicecode", "C1", "invoiceno", "N1"};
        for (int i = 0; i < kv.length; i += 2) {
            b.set((String) kv[i], kv[i + 1]);
        }
        // One entry per amount, with seq counting from 1 and the "——" placeholder type.
        for (int i = 0; i < amounts.length; i++) {
            DynamicObject e = b.getDynamicObjectCollection("entryentity").addNew();
            e.set("seq", i + 1);
            e.set("type", "——");
            e.set("amount", new BigDecimal(amounts[i]));
        }
        // The save returns the saved objects, and the id is read from the first.
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{b})[0]).getLong("id");
    }

    static View list(Object... selected) {
        View v = Host.open(LIST);
        // Rows are selected by bill id.
        Host.select(v, GRID, selected);
        return v;
    }

    static DynamicObject stored(long id) {
        // Returns null once the bill is deleted, which the unsign test relies on.
        return BusinessDataServiceHelper.loadSingle(id, BILL);
    }

    static AppLogInfo lastLog() {
        List<AppLogInfo> l = LogService.entries();
        // Takes the newest log entry; this fails if nothing has been logged yet.
        return l.get(l.size() - 1);
    }

    static String answer(View v, boolean ok) {
        // The id is read before answering, because the answer can raise the next confirm in the
        // chain.
        String id = Host.pendingConfirm(v).getCallBackId();
        Host.confirm(v, ok);
        return id;
    }

    @Test
    void cellsShowAmountPerStateAndDashesForManualRows() {
        bill("1", "3", "1", "12345.60");
        bill("2", "2", "2", "0");
        bill("3", "1", "2", "88.10");
        List<Map<String, Object>> cells = Host.listCells(Host.open(LIST), GRID);
        // A state "1" bill shows its amount with grouping and two decimals, along with the invoice
        // code and number.
        assertEquals(List.of("12,345.60", "C1", "N1"), List.of(cells.get(0).get("amount"), cells.get(0).get("invoicecode"), cells.get(0).get("invoiceno")));
        // A source "2" bill shows dashes in all three cells.
        assertEquals(List.of("——", "——", "——"), List.of(cells.get(1).get("amount"), cells.get(1).get("invoicecode"), cells.get(1).get("invoiceno")));
        // Compared by value, since the cell can hold a number or a string.
        assertEquals(new BigDecimal("88.10"), new BigDecimal(String.valueOf(cells.get(2).get("amount"))));
    }

    @Test
    void signOpensTheSignFormOfTheTypeWithTheDefaultTaxOrgAndLogs() {
        View v = Host.open(LIST);
        // Filtering by check org is what lets the sign form receive TAX_ORG as its default tax org
        // id, passed as a string, together with the check org list.
        Host.search(v, Map.of("checkorg.id", List.of(TestData.ACCOUNTING_ORG)));
        Host.item(v, "manualsign");
        View f = Host.lastForm(v);
        assertEquals("til_transfer_hand_dialog", f.getFormShowParameter().getFormId());
        assertEquals(String.valueOf(TestData.TAX_ORG), Host.params(f).get("orgid"));
        assertEquals(List.of(TestData.ACCOUNTING_ORG), Host.params(f).get("checkorgid"));
        // Opening the sign form writes a log entry with this op name.
        assertEquals("登记", lastLog().getOpName());
        Host.item(v, "einvoicesign");
        assertEquals("til_transfer_einvoice_sign", Host.lastForm(v).getFormShowParameter().getFormId());
    }

    @Test
    void unsignDeletesUnlessADeclaredPeriodHoldsANonPendingBill() {
        long a = bill("1", "2", "1", "5"), b = bill("2", "2", "2", "0");
        View v = list(a);
        Host.item(v, "unsign");
        // The deleted bill's number B121 appears in the log description.
        assertNull(stored(a));
        assertEquals("编号B121,取消登记成功", lastLog().getOpDescription());
        assertTrue(Host.messages(v).contains("success: 取消登记成功"));

        TestData.declared(TestData.TAX_ORG, MAY);
        long c = bill("3", "1", "2", "5");
        v = list(b, c);
        Host.item(v, "unsign");
        // After the period is declared, a confirm warns that part of the selection cannot be
        // unsigned. Answering every confirm with yes still leaves both bills stored.
        assertEquals("confirm: 选中数据中存在部分申报表非暂存状态，该部分数据不支持取消转出登记", Host.messages(v).get(0));
        while (Host.pendingConfirm(v) != null) {
            Host.confirm(v, true);
        }
        assertNotNull(stored(b));
        assertNotNull(stored(c));
        // Selected alone, bill b is deleted even though the period is declared.
        v = list(b);
        Host.item(v, "unsign");
        assertNull(stored(b));
    }

    @Test
    void allocateRefusesDeclaredAndDirectBillsAndAsksBeforeReallocating() {
        long direct = bill("1", "3", "1", "5"), waiting = bill("2", "2", "2", "0"), done = bill("3", "2", "2", "5");
        View v = list(direct);
        Host.item(v, "allocate");
        // A source "3" bill is refused with an error and no form opens.
        assertEquals(List.of("error: 直接登记转出的数据不需要进行税额分摊计算，请重新选择数据。"), Host.messages(v));
        assertTrue(Host.forms(v).isEmpty());
        v = list(waiting);
        Host.item(v, "allocate");
        View f = Host.lastForm(v);
        assertEquals("til_transfer_allocate_l", f.getFormShowParameter().getFormId());
        assertEquals("edit", Host.params(f).get("type"));
        // pkids carries the ids of the selected bills.
        assertEquals(List.of(waiting), Host.params(f).get("pkids"));
        v = list(waiting, done);
        Host.item(v, "allocate");
        // When the selection includes an already allocated bill, the form opens only after the
        // allocateConfirm is answered yes. Its grid then holds one row per entry of the two bills.
        assertTrue(Host.forms(v).isEmpty());
        assertEquals("allocateConfirm", answer(v, true));
        assertEquals(2, Host.entryCells(Host.lastForm(v), "entryentity").size());

        TestData.declared(TestData.TAX_ORG, MAY);
        v = list(direct, waiting);
        Host.item(v, "allocate");
        // After the period is declared, the same selection yields two errors, one of them the
        // declared-period error.
        assertEquals(2, Host.messages(v).size());
        assertTrue(Host.messages(v).contains("error: 已申报的属期不支持登记税额分摊计算，请重新选择数据。"));
    }

    @Test
    void unallocateResetsAllocatedBillsAfterTheConfirmChain() {
        long waiting = bill("2", "2", "2", "0"), done = bill("3", "2", "4", "300", "200");
        View v = Host.open(LIST);
        Host.item(v, "unallocate");
        // With nothing selected, only a tip appears and no confirm is raised.
        assertEquals(List.of("tip: 未选中记录"), Host.messages(v));
        v = list(waiting);
        Host.item(v, "unallocate");
        // With only the unallocated bill selected, one confirm ends the chain and its state stays
        // "2".
        assertEquals("unallocateReconfirm", answer(v, true));
        assertNull(Host.pendingConfirm(v));
        v = list(waiting, done);
        Host.item(v, "unallocate");
        // With an allocated bill selected, the reconfirm is followed by the unallocate confirm.
        // After both, that bill is back at state "2" with zero, dashed entries.
        assertEquals("unallocateReconfirm", answer(v, true));
        assertEquals("unallocate", answer(v, true));
        DynamicObject d = stored(done);
        assertEquals("2", d.getString("allocatestate"));
        for (DynamicObject e : d.getDynamicObjectCollection("entryentity")) {
            assertEquals(0, e.getBigDecimal("amount").signum());
            assertEquals("——", e.getString("type"));
        }
        // Three list rows: one entry from waiting and two from done, all showing dashes.
        assertEquals(List.of("——", "——", "——"), Host.listCells(v, GRID).stream().map(c -> c.get("amount")).toList());
        assertEquals("2", stored(waiting).getString("allocatestate"));

        long done2 = bill("3", "1", "2", "5");
        TestData.declared(TestData.TAX_ORG, MAY);
        v = list(done2);
        Host.item(v, "unallocate");
        // In a declared period the action refuses before any confirm, and the bill keeps state
        // "3".
        assertNull(Host.pendingConfirm(v));
        assertTrue(Host.messages(v).get(0).startsWith("error: 已选数据当中包含了已完成增值税申报的数据"));
        assertEquals("3", stored(done2).getString("allocatestate"));
    }

    @Test
    void linksOpenTheDetailOfTheSignTypeAndTheAllocationInLookMode() {
        long id = bill("3", "1", "2", "5");
        View v = Host.open(LIST);
        Host.link(v, GRID, id, "look");
        View f = Host.lastForm(v);
        assertEquals("til_transfer_invoice_detail", f.getFormShowParameter().getFormId());
        // The bill's invoice id 77 arrives as a string, and source "1" opens the invoice detail
        // form.
        assertEquals("77", Host.params(f).get("invoiceid"));
        Host.link(v, GRID, id, "amount");
        f = Host.lastForm(v);
        assertEquals("til_transfer_allocate_l", f.getFormShowParameter().getFormId());
        assertEquals("look", Host.params(f).get("type"));
    }

    @Test
    void refreshClearsTheSelectionAndShowsNewRows() {
        long a = bill("2", "2", "2", "0");
        View v = list(a);
        bill("1", "3", "1", "5");
        Host.item(v, "refresh");
        // After refresh the grid control is a BillList whose selection is empty.
        assertTrue(Host.control(v, GRID) instanceof kd.bos.list.BillList l && l.getSelectedRows().isEmpty());
        assertEquals(2, Host.listRows(v, GRID).size());
        // Only the bill saved after the list opened has state "1", and the refresh shows it.
        assertEquals(1, Host.stored(BILL, "id", new QFilter("allocatestate", "=", "1")).size());
    }
}
