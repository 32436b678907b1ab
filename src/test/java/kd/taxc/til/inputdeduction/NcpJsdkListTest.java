/*
 * Exercises the deduction list page. seed gives TAX_ORG a filing deadline and four bills and adds
 * a second permitted tax org, ORG2. Each test opens the list and checks the period board, the org
 * filter, the panel filters, how list cells are rendered, and the flows that open, link to or
 * delete bills. board reads the six board fields in a fixed order so that the figures compare as
 * one string. bill writes header amounts plus one entry whose fpje is ncpmj + 1, which lets cell
 * tests tell header amounts from entry amounts.
 */
package kd.taxc.til.inputdeduction;

import static kd.taxc.til.TestData.TAX_ORG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.bos.host.service.LogService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.TestData;

/** The farm-produce deduction list: board, org filter, panels, list cells, new bill, links, reloads. */
class NcpJsdkListTest {
    /**
     * The first day of the previous month, computed once when the class loads; run in March, it is
     * 1 February.
     */
    static final Date PERIOD = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
    static final String BILL = "til_jxdk_ncpjsdk_bill";
    /**
     * A second tax org with tax main data and permission, but without a deadline until a test adds
     * one.
     */
    static final long ORG2 = 1003L;
    long xz1;
    long inv3;
    long inv4;

    @BeforeEach
    void seed() {
        TestData.standard(TAX_ORG);
        deadline(TAX_ORG);
        // The two manual bills give sgxz 10 + 5 = 15 and sgxzje 150, and the source-3 bill gives
        // 20 and 200, so the board reads 20,200,15,150,350,35. The source-4 bill lies in the month
        // before PERIOD and stays off the board.
        xz1 = bill(TAX_ORG, PERIOD, "xz", 10, 100);
        bill(TAX_ORG, PERIOD, "xz", 5, 50);
        inv3 = bill(TAX_ORG, PERIOD, "3", 20, 200);
        inv4 = bill(TAX_ORG, DateUtils.addMonth(PERIOD, -1), "4", 7, 70);
        TestData.org(ORG2, "T02", false);
        TestData.taxMain(ORG2);
        TestData.perm(TestData.USER, ORG2);
    }

    /** A filing deadline at the month's end: the working period is last month. */
    static void deadline(long org) {
        TestData.save("tpo_tax_calendar", "deadline", DateUtils.getLastDateOfMonth(new Date()), "taxtype", "zzs", "org", org);
    }

    static long bill(long org, Date period, String source, int dktax, int ncpmj) {
        // The header is saved first so that the entry can be written against its stored id.
        DynamicObject b = TestData.save(BILL, "org", TestData.ref("bos_org", org), "taxperiod", period,
                "datasources", source, "dktax", new BigDecimal(dktax), "ncpmj", new BigDecimal(ncpmj));
        // fpje is ncpmj + 1: ncpmj 200 gives an entry of 201, which the cell test asserts.
        b.getDynamicObjectCollection("entryentity").addNew().set("fpje", new BigDecimal(ncpmj + 1));
        return (Long) TestData.save(BILL, "id", b.getPkValue(), "entryentity", b.get("entryentity")).getPkValue();
    }

    static List<Object> ids(View v) {
        // Rows can repeat a bill id, so distinct leaves one per bill.
        return Host.listRows(v, null).stream().map(r -> r.get("id")).distinct().collect(Collectors.toList());
    }

    /** fpyr, fpyrje, sgxz, sgxzje, ygrzje, bqjsdkse. */
    static String board(View v) {
        // stripTrailingZeros turns 20.00 into "20", so the expected strings carry no scale.
        return List.of("fpyr", "fpyrje", "sgxz", "sgxzje", "ygrzje", "bqjsdkse").stream()
                .map(k -> ((BigDecimal) Host.value(v, k)).stripTrailingZeros().toPlainString()).collect(Collectors.joining(","));
    }

    @Test
    void opensWithWorkingPeriodBoardAndPermittedOrgFilter() {
        // ORG2's bill stays off both the board and the list because the filter defaults to
        // TAX_ORG.
        bill(ORG2, PERIOD, "xz", 1, 1);
        View v = Host.open("til_jxdk_ncpjsdk_list");
        assertEquals("20,200,15,150,350,35", board(v));
        assertEquals(String.format("%d年%d月税期看板", DateUtils.getYearOfDate(PERIOD), DateUtils.getMonthOfDate(PERIOD)),
                Host.value(v, "cardtitle"));
        CommonFilterColumn org = (CommonFilterColumn) ((FilterContainer) Host.control(v, "filtercontainerap")).getCommonFilterColumns().get(0);
        // the accounting org has no tax main data and is not offered
        assertEquals(List.of(String.valueOf(TAX_ORG), String.valueOf(ORG2)),
                org.getComboItems().stream().map(ComboItem::getValue).sorted().collect(Collectors.toList()));
        assertEquals(String.valueOf(TAX_ORG), org.getDefaultValue());
        assertEquals("enum", org.getType());
        assertTrue(org.isMustInput());
        // The list holds all four bills, including the earlier period's, while the board counts
        // only PERIOD.
        assertEquals(4, ids(v).size());
        assertTrue(Host.messages(v).isEmpty(), Host.messages(v).toString());
    }

    @Test
    void orgChangeReloadsBoardAndList() {
        View v = Host.open("til_jxdk_ncpjsdk_list");
        // Created after the page opened, so only a reload shows it.
        long other = bill(ORG2, PERIOD, "3", 8, 80);
        // an org without a filing deadline: the error, and the board keeps its figures
        Host.search(v, Map.of("org.id", ORG2));
        assertEquals(List.of("error: 请完善组织信息"), Host.messages(v));
        assertEquals("20,200,15,150,350,35", board(v));
        deadline(ORG2);
        // Switching away and back after the deadline exists makes the second search reload. The
        // ORG2 board then has only the source-3 bill: 8 and 80, with no manual bills.
        Host.search(v, Map.of("org.id", TAX_ORG));
        Host.search(v, Map.of("org.id", ORG2));
        assertEquals("8,80,0,0,80,8", board(v));
        assertEquals(List.of(other), ids(v));
    }

    @Test
    void searchFiltersTheList() {
        View v = Host.open("til_jxdk_ncpjsdk_list");
        Host.search(v, Map.of("org.id", TAX_ORG, "datasources", "3"));
        assertEquals(List.of(inv3), ids(v));
    }

    @Test
    void panelShowsItsRowsOfThePeriodAndStaysOnRefresh() {
        View v = Host.open("til_jxdk_ncpjsdk_list");
        // The manual panel lists both manual bills of the period and marks itself with the thicker
        // border; clicking another panel restores the thin one.
        Host.click(v, "sgxzflex");
        assertEquals(2, ids(v).size());
        assertTrue(ids(v).contains(xz1));
        assertEquals(Map.of("s", Map.of("b", Map.of("b", "2px_solid_#5582F3"))), Host.state(v, "sgxzflex").get("metadata"));
        Host.click(v, "fpyrflex");
        assertEquals(List.of(inv3), ids(v));
        assertEquals(Map.of("s", Map.of("b", Map.of("b", "1px_solid_#d9d9d9"))), Host.state(v, "sgxzflex").get("metadata"));
        // A refresh keeps the panel filter.
        Host.item(v, "refresh");
        assertEquals(List.of(inv3), ids(v));
        // This panel lists the three bills of PERIOD and leaves out inv4 from the month before.
        Host.click(v, "dkzseflex");
        assertEquals(3, ids(v).size());
        assertTrue(!ids(v).contains(inv4));
    }

    @Test
    void billNoLabelledBySourceAndManualRowsShowHeaderAmounts() {
        View v = Host.open("til_jxdk_ncpjsdk_list");
        Map<Object, Map<String, Object>> cells = Host.listCells(v, null).stream()
                .collect(Collectors.toMap(c -> c.get("ncpmj").toString(), c -> c, (a, b) -> a));
        // The bill number cell shows a label for the bill's source.
        assertEquals("手工新增", cells.get("100").get("billno"));
        assertEquals("农产品收购发票和销售发票（增值税普通发票）", cells.get("200").get("billno"));
        assertEquals("小规模纳税人增值税专用发票", cells.get("70").get("billno"));
        // A manual row shows its header ncpmj 100 as fpje and dktax 10 as fpdkse, not its entry's
        // 101. A source-3 row shows the entry fpje 201 and no fpdkse.
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) cells.get("100").get("fpje")));
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) cells.get("100").get("fpdkse")));
        assertEquals(0, new BigDecimal(201).compareTo((BigDecimal) cells.get("200").get("fpje")));
        assertNull(cells.get("200").get("fpdkse"));
    }

    @Test
    void newBillOpensTheFormWithTheOrgAndLogsAndItsClosingReloads() {
        View v = Host.open("til_jxdk_ncpjsdk_list");
        // The log count before the click is the index of the entry the click adds.
        int logs = LogService.entries().size();
        Host.item(v, "addnew");
        View form = Host.lastForm(v);
        assertEquals("til_jxdk_ncpjsdk_form", form.getFormShowParameter().getFormId());
        assertEquals(String.valueOf(TAX_ORG), Host.params(form).get("org"));
        AppLogInfo log = LogService.entries().get(logs);
        assertEquals("新增", log.getOpName());
        assertEquals(BILL, log.getBizObjID());
        // Saved while the form is open, so closing the form must reload the board: sgxz 15 + 1 =
        // 16, sgxzje 150 + 2 = 152, ygrzje 352 and bqjsdkse 36.
        long added = bill(TAX_ORG, PERIOD, "xz", 1, 2);
        Host.close(form);
        assertEquals("20,200,16,152,352,36", board(v));
        assertTrue(ids(v).contains(added));
    }

    @Test
    void linkOpensTheBillReadOnlyUnlessDeleted() {
        View v = Host.open("til_jxdk_ncpjsdk_list");
        Host.link(v, null, inv3, "billno");
        View form = Host.lastForm(v);
        assertEquals(inv3, Host.params(form).get("primaryKey"));
        // Linking through billno opens the bill in view status.
        assertEquals(OperationStatus.VIEW, form.getFormShowParameter().getStatus());
        DeleteServiceHelper.delete(BILL, new Object[] {xz1});
        Host.link(v, null, xz1, "billno");
        // For a deleted bill, no second form opens and the deletion message is the latest one.
        assertEquals(1, Host.forms(v).size());
        assertEquals("error: 数据已被删除，请刷新页面后再试！", Host.messages(v).get(Host.messages(v).size() - 1));
    }

    @Test
    void refreshReloadsTheListAndDeleteAlsoTheBoard() {
        View v = Host.open("til_jxdk_ncpjsdk_list");
        long added = bill(TAX_ORG, PERIOD, "3", 1, 1);
        Host.item(v, "refresh");
        assertTrue(ids(v).contains(added));
        // Refresh reloads only the list. Delete also reloads the board, which loses xz1's 10 and
        // 100 and reads 5, 50, 250 and 25; the deleted added bill never reached the board.
        Host.select(v, null, xz1, added);
        Host.item(v, "delete");
        assertEquals(3, ids(v).size());
        assertEquals("20,200,5,50,250,25", board(v));
    }

    @Test
    void userWithoutPermittedOrgSeesNoBills() {
        // A user with no permitted org gets an empty list and an all-zero board.
        Host.user(999L, "other", TAX_ORG);
        View v = Host.open("til_jxdk_ncpjsdk_list");
        assertTrue(ids(v).isEmpty());
        assertEquals("0,0,0,0,0,0", board(v));
    }
}
