/*
 * Drives the customs payment slip list and its import through the host. Each test starts from
 * seed, which stores six slips for TAX_ORG and a filing calendar for TAX_ORG only. The tests then
 * open the list and check the period board, card filtering, refresh, delete, org search and import
 * row errors. The helpers board, ids and last read the board figures, the sorted row ids and the
 * latest message from the view.
 */
package kd.taxc.til.customs;

import static kd.taxc.til.TestData.TAX_ORG;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.TestData;

/** Customs payment slips: import, and the list with its tax-period board. */
class CustomsPaymentTest {
    static final String BILL = "til_customs_payment";
    static final long ORG2 = 1003L;
    /**
     * First day of this month; PERIOD, one month earlier, is the period these tests expect in the
     * board title.
     */
    static final Date MONTH = DateUtils.getFirstDateOfMonth(new Date());
    static final Date PERIOD = DateUtils.addMonth(MONTH, -1);
    /**
     * Slips that the card tests expect; the other two seeded slips fall outside the rows of every
     * card.
     */
    long r1, r2, r4, r5;

    @BeforeEach
    void seed() {
        TestData.standard(TAX_ORG);
        // ORG2 is a permitted tax org but gets no filing calendar here, which the org-search tests
        // rely on.
        TestData.org(ORG2, "T02", false);
        TestData.taxMain(ORG2);
        TestData.perm(TestData.USER, ORG2);
        TestData.save("tpo_tax_calendar", "deadline", DateUtils.getLastDateOfMonth(MONTH), "taxtype", "zzs", "org", TAX_ORG);
        // r1 (10.005) feeds the deductible card, r2 the remaining card, and r4 (7) and r5 (no
        // amount) the audit card; the verified xfs slip and the current-month slip are listed but
        // counted on no card.
        r1 = row(TAX_ORG, PERIOD, "zzs", "true", "yesverify", "10.005");
        r2 = row(TAX_ORG, DateUtils.getLastDateOfMonth(PERIOD), "zzs", "true", "not", "20");
        row(TAX_ORG, PERIOD, "xfs", "true", "yesverify", "5");
        r4 = row(TAX_ORG, PERIOD, "zzs", "false", "yesverify", "7");
        r5 = row(TAX_ORG, PERIOD, "xfs", "lack", "not", null);
        row(TAX_ORG, MONTH, "zzs", "true", "yesverify", "100");
    }

    static long row(long org, Date period, String type, String verify, String cometerm, String amount) {
        return (Long) TestData.save(BILL, "org", TestData.ref("bos_org", org), "period", period, "type", type, "verifystatus", verify,
                "cometermstatus", cometerm, "yxdkskje", amount == null ? null : new BigDecimal(amount)).getPkValue();
    }

    static View open() {
        return Host.open("til_customs_payment_list");
    }

    /**
     * Reads the count and then the amount for the two cp1 cards and the first cp2 card, joined by
     * commas.
     */
    static String board(View v) {
        return List.of("cp1_text1", "cp1_value1", "cp1_text2", "cp1_value2", "cp2_text1", "cp2_value1").stream()
                .map(k -> String.valueOf(Host.value(v, k))).collect(Collectors.joining(","));
    }

    /**
     * Sorted, so a comparison does not depend on the list's row order.
     */
    static List<Object> ids(View v) {
        return Host.listRows(v, null).stream().map(r -> r.get("id")).sorted().collect(Collectors.toList());
    }

    static String last(View v) {
        List<String> m = Host.messages(v);
        return m.isEmpty() ? null : m.get(m.size() - 1);
    }

    @Test
    void listOpensWithTitleLabelsOrgFilterAndBoard() {
        View v = open();
        assertEquals(String.format("%d年%d月税期看板", DateUtils.getYearOfDate(PERIOD), DateUtils.getMonthOfDate(PERIOD)), Host.value(v, "cardtitle"));
        assertEquals("本期增值税抵扣情况", ((Label) Host.control(v, "cp1_title")).getText());
        assertEquals("总税款金额", ((Label) Host.control(v, "cp2_name1")).getText());
        assertEquals(false, Host.state(v, "cp4").get("visible"));
        CommonFilterColumn org = (CommonFilterColumn) ((FilterContainer) Host.control(v, "filtercontainerap")).getCommonFilterColumns().get(0);
        assertEquals(String.valueOf(TAX_ORG), org.getDefaultValue());
        assertEquals(List.of(String.valueOf(TAX_ORG), String.valueOf(ORG2)), org.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals(true, org.isMustInput());
        // 10.005 is shown as 10.01, and the audit amount 7.00 comes from r4 alone because r5 has
        // no amount.
        assertEquals("1,10.01,1,20.00,2,7.00", board(v));
        assertEquals(6, ids(v).size());
    }

    @Test
    void cardsShowTheirRowsUntilRefresh() {
        View v = open();
        Host.click(v, "cp121");
        assertEquals(List.of(r1), ids(v));
        // The clicked card carries the 2px border style, and the card clicked before it falls back
        // to the 1px style.
        assertEquals(Map.of("s", Map.of("b", Map.of("b", "2px_solid_#5582F3"))), Host.state(v, "cp121").get("metadata"));
        Host.click(v, "cp122");
        assertEquals(List.of(r2), ids(v));
        Host.click(v, "cp221");
        assertEquals(List.of(r4, r5), ids(v));
        assertEquals(Map.of("s", Map.of("b", Map.of("b", "1px_solid_#d9d9d9"))), Host.state(v, "cp121").get("metadata"));
        // Refresh clears the card selection, so all six slips return.
        Host.item(v, "tblrefresh");
        assertEquals(Map.of("s", Map.of("b", Map.of("b", "1px_solid_#d9d9d9"))), Host.state(v, "cp221").get("metadata"));
        assertEquals(6, ids(v).size());
    }

    @Test
    void refreshAndDeleteRecount() {
        View v = open();
        // A slip saved after opening changes nothing until refresh, which raises the remaining
        // card to 2 slips and 21.00.
        row(TAX_ORG, PERIOD, "zzs", "true", "not", "1");
        Host.item(v, "tblrefresh");
        assertEquals("1,10.01,2,21.00,2,7.00", board(v));
        Host.select(v, null, r1, r4);
        Host.item(v, "tbldel");
        // Deleting r1 and r4 empties the deductible card and leaves r5, which has no amount, alone
        // on the audit card.
        assertEquals("0,0.00,2,21.00,1,0.00", board(v));
    }

    @Test
    void searchNeedsAnOrgAndReloadsTheBoardForAnother() {
        View v = open();
        // An empty search is refused for want of an org.
        Host.search(v, Map.of());
        assertEquals("error: 组织不能为空。", last(v));
        long o2 = row(ORG2, PERIOD, "zzs", "true", "yesverify", "50");
        TestData.save("tpo_tax_calendar", "deadline", DateUtils.getLastDateOfMonth(MONTH), "taxtype", "zzs", "org", ORG2);
        Host.search(v, Map.of("org.id", ORG2));
        // Once ORG2 has a calendar, the board is recounted for it and only o2 matches.
        assertEquals("1,50.00,0,0.00,0,0.00", board(v));
        Host.click(v, "cp121");
        assertEquals(List.of(o2), ids(v));
        long o3 = row(ORG2, PERIOD, "zzs", "true", "not", "3");
        // Refresh drops the card filter but keeps the ORG2 search, so o3 appears and counts on the
        // remaining card.
        Host.item(v, "tblrefresh");
        assertEquals(List.of(o2, o3), ids(v));
        assertEquals("1,50.00,1,3.00,0,0.00", board(v));
    }

    @Test
    void orgWithoutFilingCalendarKeepsTheBoard() {
        View v = open();
        Host.search(v, Map.of("org.id", ORG2));
        assertEquals("error: 请完善组织信息。", last(v));
        // The refused search leaves the board figures of TAX_ORG in place.
        assertEquals("1,10.01,1,20.00,2,7.00", board(v));
    }

    @Test
    void cardClickWithoutALoadedOrgOrPeriodFiltersByWhatIsKnown() {
        // A user with no permission and org 0 still gets the card filter, and r2 is the only slip
        // it matches.
        Host.user(TestData.USER + 1, "none", 0L);
        View none = open();
        Host.click(none, "cp122");
        assertEquals(List.of(r2), ids(none));
        long o2 = row(ORG2, PERIOD, "zzs", "true", "yesverify", "50");
        TestData.perm(TestData.USER + 2, ORG2);
        Host.user(TestData.USER + 2, "only ORG2", 0L);
        View v = open();
        // Opening in ORG2 fails on the missing calendar, yet the card click is limited to ORG2,
        // which drops r1.
        assertEquals("error: 请完善组织信息。", last(v));
        Host.click(v, "cp121");
        assertEquals(List.of(o2), ids(v));
    }

    /**
     * One import row: the org looked up by number, a month period and an empty entry list.
     */
    static Map<String, Object> slip(String org, String code) {
        Map<String, Object> r = new HashMap<>();
        r.put("org", Map.of("importprop", "number", "number", org));
        r.put("specialtaxcode", code);
        r.put("period", "2024-05");
        r.put("entryentity", List.of());
        return r;
    }

    @Test
    void importChecksOrgAndDuplicatesAndFillsTheSlip() {
        Map<String, Object> neu = Map.of("importtype", "new");
        // A clean import stores billno taken from specialtaxcode, the org id, the first day of the
        // period, datasource income and one entry row.
        assertEquals(List.of(), Host.importRows(BILL, List.of(slip("T01", "S1")), neu));
        var b = Host.stored(BILL, "billno,org,period,datasource,entryentity.seq as seq", new kd.bos.orm.query.QFilter("specialtaxcode", "=", "S1"));
        assertEquals(1, b.size());
        assertEquals("S1", b.get(0).getString("billno"));
        assertEquals(TAX_ORG, b.get(0).getLong("org"));
        assertEquals(DateUtils.stringToDate("2024-05-01"), b.get(0).getDate("period"));
        assertEquals("income", b.get(0).getString("datasource"));
        assertEquals(1, b.get(0).getInt("seq"));
        // the duplicate check reads the customs payment pool
        TestData.save("tdm_customs_payment", "specialtaxcode", "S1");
        // A01, seeded as an accounting org, is refused as a tax org.
        assertEquals(List.of("row 1: 专用缴款书号码重复 # specialtaxcode“S1”", "row 2: 税务组织数据不存在：组织 # org.number“A01”"),
                Host.importRows(BILL, List.of(slip("T01", "S1"), slip("A01", "S2")), neu));
        // An override import accepts the same duplicate slip.
        assertEquals(List.of(), Host.importRows(BILL, List.of(slip("T01", "S1")), Map.of("importtype", "override")));
    }
}
