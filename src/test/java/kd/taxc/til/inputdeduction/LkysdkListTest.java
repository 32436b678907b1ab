/*
 * Exercises the passenger-transport deduction list with its air and train tabs. seed stores four
 * air tickets for TAX_ORG, differing in issue date, tax amount and checked period, plus one
 * unchecked train ticket. It also sets a filing deadline at the end of this month, so the working
 * period starts as last month. The tests click boards, switch tabs, search, check and uncheck
 * periods, and build vouchers, then compare the board figures read by board against the seeded tax
 * amounts.
 */
package kd.taxc.til.inputdeduction;

import static kd.taxc.til.TestData.TAX_ORG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.TestData;

/** The passenger-transport deduction list: tabs, boards, org filter, checking periods, vouchers. */
class LkysdkListTest {
    static final Date TODAY = new Date();
    static final Date MONTH = DateUtils.getFirstDateOfMonth(TODAY);
    static final Date PERIOD = DateUtils.addMonth(MONTH, -1);
    static final String AIR = "tdm_input_ariport";
    static final String TRAIN = "tdm_input_train";
    static final String LIST = "airbillap";
    long a1;
    long a2;
    long a3;
    long a4;

    @BeforeEach
    void seed() {
        TestData.standard(TAX_ORG);
        deadline(DateUtils.getLastDateOfMonth(TODAY));
        // a1 (9) is unchecked, a2 (6) is checked for last month, a3 (3) is unchecked but issued
        // before April 2019, and a4 (4) is checked for this month; the train ticket (2) is
        // unchecked.
        a1 = row(AIR, "issuedate", "2024-05-10", null, 9);
        a2 = row(AIR, "issuedate", "2024-05-10", PERIOD, 6);
        a3 = row(AIR, "issuedate", "2019-03-31", null, 3);
        a4 = row(AIR, "issuedate", "2024-05-10", MONTH, 4);
        row(TRAIN, "invoicedate", "2024-05-10", null, 2);
    }

    static void deadline(Date d) {
        TestData.save("tpo_tax_calendar", "deadline", d, "taxtype", "zzs", "org", TAX_ORG);
    }

    /**
     * Stores a ticket of TAX_ORG with the given date field, the period date, its yyyy-MM text and
     * the tax amount, and returns the id.
     */
    static long row(String entity, String dateField, String date, Date period, int tax) {
        return (Long) TestData.save(entity, "org", TestData.ref("bos_org", TAX_ORG), dateField, DateUtils.stringToDate(date),
                "taxperioddate", period, "taxperiod", DateUtils.format(period, "yyyy-MM"), "taxamount", new BigDecimal(tax)).getPkValue();
    }

    static View open() {
        return Host.open("til_jxdk_lkysdk_list");
    }

    static List<Object> ids(View v, String list) {
        // distinct removes any id the list returns more than once.
        return Host.listRows(v, list).stream().map(r -> r.get("id")).distinct().collect(Collectors.toList());
    }

    /** selcount, seltotal, selcancount, selcantotal, authseltotal of a tab code. */
    static String board(View v, String code) {
        // Amounts are stripped of trailing zeros, so 6.00 compares as 6.
        return List.of("selcount", "seltotal", "selcancount", "selcantotal", "authseltotal").stream()
                .map(k -> Host.value(v, code + k)).map(o -> o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString()
                        : String.valueOf(o)).collect(Collectors.joining(","));
    }

    static String title(Date d) {
        return String.format("%d年%d月税期看板", DateUtils.getYearOfDate(d), DateUtils.getMonthOfDate(d));
    }

    /** The year-to-date board runs from January of this year, so last month's a2 counts except in January. */
    static int ytd() {
        // a1 and a3 have no period and never count; a4 adds 4 and a2 adds 6, giving 4 or 10.
        return 4 + (DateUtils.getYearOfDate(PERIOD) == DateUtils.getYearOfDate(TODAY) ? 6 : 0);
    }

    static String last(View v) {
        return Host.messages(v).isEmpty() ? null : Host.messages(v).get(Host.messages(v).size() - 1);
    }

    static DynamicObject stored(long id) {
        return Host.stored(AIR, "id,taxperiod,taxperioddate", new QFilter("id", "=", id)).get(0);
    }

    @Test
    void opensWithOrgFilterBoardOfWorkingPeriodAndThisMonthsRows() {
        View v = open();
        // The selected board shows 1 ticket of 6, which is a2; the selectable board shows 1 ticket
        // of 9, which is a1, with a3 left out; the list itself shows only a4, checked this month.
        assertEquals("1,6,1,9," + ytd(), board(v, "air"));
        assertEquals(title(PERIOD), Host.value(v, "aircardtitle"));
        assertEquals(List.of(a4), ids(v, LIST));
        CommonFilterColumn org = (CommonFilterColumn) ((FilterContainer) Host.control(v, "filtercontainerap")).getCommonFilterColumns().get(0);
        assertEquals(String.valueOf(TAX_ORG), org.getDefaultValue());
        assertEquals(1, org.getComboItems().size());
        assertTrue(org.isMustInput());
        assertTrue(Host.messages(v).isEmpty(), Host.messages(v).toString());
    }

    @Test
    void workingPeriodIsThisMonthOnceTheDeadlinePassed() {
        // Moving every calendar deadline to yesterday makes this month the working period, so a4
        // becomes the selected ticket.
        Host.stored("tpo_tax_calendar", "id").forEach(r -> TestData.save("tpo_tax_calendar", "id", r.get("id"),
                "deadline", new Date(TODAY.getTime() - 86400000L)));
        View v = open();
        assertEquals(title(MONTH), Host.value(v, "aircardtitle"));
        assertEquals("1,4,1,9," + ytd(), board(v, "air"));
    }

    @Test
    void orgPickerLimitedToPermittedTaxOrgs() {
        View v = open();
        // The org picker offers the one permitted tax org until an allorg permission widens it to
        // two orgs.
        assertEquals(List.of(TAX_ORG), ids(Host.filterF7(v, "org.id"), null));
        TestData.save("perm_userorg", "user", TestData.USER, "org", TAX_ORG, "allorg", true);
        assertEquals(2, ids(Host.filterF7(v, "org.id"), null).size());
    }

    @Test
    void boardClickShowsItsRowsAndKeepsThemOnRefresh() {
        View v = open();
        Host.click(v, "airselcanflex");
        assertEquals(List.of(a1), ids(v, LIST));
        assertEquals(Map.of("s", Map.of("b", Map.of("b", "2px_solid_#5582F3"))), Host.state(v, "airselcanflex").get("metadata"));
        Host.click(v, "airselflex");
        assertEquals(List.of(a2), ids(v, LIST));
        assertEquals(Map.of("s", Map.of("b", Map.of("b", "1px_solid_#d9d9d9"))), Host.state(v, "airselcanflex").get("metadata"));
        // Refresh keeps the rows of the clicked board.
        Host.item(v, "refresh");
        assertEquals(List.of(a2), ids(v, LIST));
        Host.click(v, "airauthselflex");
        assertTrue(ids(v, LIST).contains(a4));
        assertFalse(ids(v, LIST).contains(a1));
        // a board of another tab does nothing here
        Host.click(v, "trnselcanflex");
        assertTrue(ids(v, LIST).contains(a4));
    }

    @Test
    void tabSwitchLoadsItsBoardAndThisMonthsRows() {
        long t = row(TRAIN, "invoicedate", "2024-06-01", MONTH, 5);
        View v = open();
        Host.click(v, "airselcanflex");
        // Switching tabs clears the air board highlight and loads the train board for the same
        // working period.
        Host.tab(v, "tabap", "traintabpage");
        assertEquals(title(PERIOD), Host.value(v, "trncardtitle"));
        // Train board: nothing checked last month, the seeded 2 selectable, and the 5 of t in this
        // year's total.
        assertEquals("0,0,1,2,5", board(v, "trn"));
        assertEquals(List.of(t), ids(v, "trainbillap"));
        assertEquals(Map.of("s", Map.of("b", Map.of("b", "1px_solid_#d9d9d9"))), Host.state(v, "airselcanflex").get("metadata"));
    }

    @Test
    void searchFiltersTheTabAndOtherTabsFollowIt() {
        long t = row(TRAIN, "invoicedate", "2024-06-01", null, 9);
        View v = open();
        // Searching for tax 9 leaves a1 on the air tab; the train tab then applies the same search
        // and shows t.
        Host.search(v, Map.of("org.id", TAX_ORG, "taxamount", 9));
        assertEquals(List.of(a1), ids(v, LIST));
        Host.tab(v, "tabap", "traintabpage");
        assertEquals(List.of(t), ids(v, "trainbillap"));
    }

    @Test
    void checkInvoicesForAPeriod() {
        View v = open();
        Host.item(v, "doperiod");
        // With nothing selected, the action only shows a tip.
        assertEquals("tip: 请选择要执行的数据。", last(v));
        Host.click(v, "airselcanflex");
        Host.select(v, LIST, a1);
        Host.item(v, "doperiod");
        View dialog = Host.lastForm(v);
        // The dialog is offered the working period; choosing next month and OK stores a1 there and
        // empties the selectable board.
        assertEquals(DateUtils.format(PERIOD, "yyyy-MM"), Host.params(dialog).get("taxperiod"));
        Host.set(dialog, "period", DateUtils.addMonth(MONTH, 1));
        Host.click(dialog, "btnok");
        assertEquals("success: 操作成功。", last(v));
        assertEquals(DateUtils.format(DateUtils.addMonth(MONTH, 1), "yyyy-MM"), stored(a1).get("taxperiod"));
        assertEquals("1,6,0,0," + ytd(), board(v, "air"));
        // refused: an invoice of before April 2019, an invoice of an earlier period
        row(AIR, "issuedate", "2024-05-10", DateUtils.addMonth(PERIOD, -1), 1);
        for (String refusal : new String[] {"3:2019年4月1日", "1:历史税期"}) {
            // Each search isolates one ticket by tax amount: 3 picks a3 and 1 picks the older
            // ticket, and the error text must name the reason.
            Host.search(v, Map.of("org.id", TAX_ORG, "taxamount", Integer.valueOf(refusal.split(":")[0])));
            Host.selectAll(v, LIST);
            Host.item(v, "doperiod");
            assertTrue(last(v).startsWith("error: 操作失败") && last(v).contains(refusal.split(":")[1]), last(v));
        }
        // Only the first check opened a dialog; both refusals came without one.
        assertEquals(1, Host.forms(v).size());
    }

    @Test
    void uncheckInvoices() {
        View v = open();
        Host.click(v, "airselflex");
        Host.select(v, LIST, a2);
        Host.item(v, "cancelperiod");
        assertEquals("success: 操作成功。", last(v));
        assertNull(stored(a2).get("taxperioddate"));
        // After unchecking a2, the selectable board holds a1 and a2 (9 + 6 = 15) and the year
        // total drops to the 4 of a4.
        assertEquals("0,0,2,15,4", board(v, "air"));
        // refused as a whole: no period, or an earlier period
        long old = row(AIR, "issuedate", "2024-05-10", DateUtils.addMonth(PERIOD, -1), 1);
        Host.click(v, "airselcanflex");
        Host.select(v, LIST, a1);
        Host.item(v, "cancelperiod");
        assertEquals("error: 操作失败，不能取消所属期为空的数据，请重新选择。", last(v));
        Host.search(v, Map.of("org.id", TAX_ORG, "taxamount", List.of(4, 1)));
        // a4 and old are selected together; the earlier period of old refuses the whole selection,
        // so a4 keeps this month.
        Host.select(v, LIST, a4, old);
        Host.item(v, "cancelperiod");
        assertEquals("error: 操作失败，不能取消历史税期的数据，请重新选择。", last(v));
        assertEquals(MONTH, stored(a4).get("taxperioddate"));
    }

    @Test
    void voucherActions() {
        // A second ticket, b, is checked this month, so a4 and b make two sources.
        long b = row(AIR, "issuedate", "2024-05-20", MONTH, 1);
        View v = open();
        Host.select(v, LIST, a4, b);
        Host.item(v, "previewvoucher");
        assertEquals("ai_previewvoucher", Host.lastForm(v).getFormShowParameter().getFormId());
        // Preview passes one sourcebillid per selected ticket and stores no voucher.
        assertEquals(2, ((String) Host.params(Host.lastForm(v)).get("voucher")).split("sourcebillid").length - 1);
        assertTrue(Host.stored("gl_voucher", "id").isEmpty());
        Host.select(v, LIST, a4, b);
        Host.item(v, "generatevoucher");
        assertEquals("gl_voucher", ((ListShowParameter) Host.lastForm(v).getFormShowParameter()).getBillFormId());
        // Generation stores one voucher per ticket and opens the voucher list with a booked-date
        // range from 2024-05-01 to 2024-05-31, which covers both issue dates.
        assertTrue(java.util.Arrays.equals(new Object[]{"2024-05-01", "2024-05-31"}, (Object[]) Host.params(Host.lastForm(v)).get("bookeddate")));
        List<Object> vouchers = Host.stored("gl_voucher", "id,org", new QFilter("org", "=", TAX_ORG)).stream().map(r -> r.get("id")).toList();
        assertEquals(2, vouchers.size());
        // ai_daptracker links a4 to its voucher; a later preview of a4 asks for confirmation
        // first.
        long forA4 = Host.stored("ai_daptracker", "voucherid", new QFilter("billtype", "=", AIR), new QFilter("sourcebillid", "=", a4)).get(0).getLong("voucherid");
        int shown = Host.forms(v).size();
        Host.select(v, LIST, a4);
        Host.item(v, "previewvoucher");
        assertEquals("凭证已生成，是否继续联查凭证?", Host.pendingConfirm(v).message);
        // Declining opens no form; accepting opens that voucher bill.
        Host.confirm(v, false);
        assertEquals(shown, Host.forms(v).size());
        Host.select(v, LIST, a4);
        Host.item(v, "previewvoucher");
        Host.confirm(v, true);
        BillShowParameter voucher = (BillShowParameter) Host.lastForm(v).getFormShowParameter();
        assertEquals("gl_voucher", voucher.getFormId());
        assertEquals(forA4, voucher.getPkId());
        Host.select(v, LIST, a4, b);
        Host.item(v, "deletevoucher");
        // Deleting removes the vouchers and their tracker rows.
        assertEquals("success: 删除凭证成功。", last(v));
        assertTrue(Host.stored("gl_voucher", "id").isEmpty() && Host.stored("ai_daptracker", "id").isEmpty());
    }

    @Test
    void refreshReloadsListAndBoard() {
        View v = open();
        // Added after opening, this month's ticket appears after refresh and adds 1 to the year
        // total, while the selected board still shows a2.
        long added = row(AIR, "issuedate", "2024-05-10", MONTH, 1);
        Host.item(v, "refresh");
        assertEquals(2, ids(v, LIST).size());
        assertTrue(ids(v, LIST).contains(added));
        assertEquals("1,6,1,9," + (ytd() + 1), board(v, "air"));
    }
}
