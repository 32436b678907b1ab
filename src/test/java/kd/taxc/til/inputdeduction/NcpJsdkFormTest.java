/*
 * Drives the farm-produce deduction form through Host by seeding invoices and saved bills with the
 * static helpers, then opening views and asserting on field values, control states and the
 * messages the form emits. setUp seeds base data for ORG before each test; inv and bill then write
 * records that reference it. Since the form never keeps an org, each scenario checks what it does
 * without one: the default source, list filtering through query schemes, totals as selections
 * change, manual price entry, the save checks and the query-condition dialog.
 */
package kd.taxc.til.inputdeduction;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.til.TestData;

/** The farm-produce deduction form (til_jxdk_ncpjsdk_form); every org set on it is refused by the licence check. */
class NcpJsdkFormTest {
    /**
     * LICENCE is compared literally against message lists, so it must match the form's refusal
     * text exactly, including its level prefix.
     */
    static final String FORM = "til_jxdk_ncpjsdk_form", ORD = "rim_inv_ordinary", BILL = "til_jxdk_ncpjsdk_bill", LICENCE = "error: 许可校验未通过：无法连接许可服务器，应用“tcvat”当前不可用。";
    /**
     * The tax org that setUp seeds and that inv stamps on every invoice it creates.
     */
    static final long ORG = TestData.TAX_ORG;

    @BeforeEach
    void setUp() {
        // Seeds the org data that inv's tax_org reference and the form's org handling rely on.
        TestData.standard(ORG);
    }

    /** An invoice with one item per amount. */
    static long inv(String entity, Object rate, String code, String purpose, String... amounts) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject(entity);
        r.set("tax_org", TestData.ref("bos_org", ORG));
        r.set("invoice_status", "0");
        r.set("deduction_purpose", purpose);
        r.set("effective_tax_amount", new BigDecimal("5"));
        // Each amount string becomes one item at full precision, so an amount such as "100.004"
        // keeps its third decimal until the form rounds the total.
        for (String a : amounts) {
            DynamicObject it = r.getDynamicObjectCollection("items").addNew();
            it.set("tax_rate", rate);
            it.set("goods_code", code);
            it.set("detail_amount", new BigDecimal(a));
        }
        // save returns the stored objects; the single one saved is read back for its id.
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{r})[0]).getLong("id");
    }

    /**
     * Saves a bill directly, bypassing the form: a null org stores none, manual goes to issdxz,
     * and each dataId becomes one entryentity row. The period is the epoch, and the price and
     * deduction are fixed at 200.00 and 18.00, which e2 reads back from the manual bill.
     */
    static long bill(Long org, boolean manual, String source, String rate, long... dataIds) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(BILL);
        b.set("org", org == null ? null : TestData.ref("bos_org", org));
        b.set("taxperiod", new Date(0));
        b.set("taxrate", rate);
        b.set("issdxz", manual);
        b.set("datasources", source);
        b.set("ncpmj", new BigDecimal("200.00"));
        b.set("dktax", new BigDecimal("18.00"));
        for (long id : dataIds) {
            b.getDynamicObjectCollection("entryentity").addNew().set("dataid", id);
        }
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{b})[0]).getLong("id");
    }

    static List<Object> ids(View v, String list) {
        // Keeps list order, which e3 relies on when it compares against List.of(a, b).
        return Host.listRows(v, list).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    static Object visible(View v, String key) {
        // Returns null when the control's state has no visible entry, which e2 asserts for save on
        // the refused view.
        return Host.state(v, key).get("visible");
    }

    /**
     * Checks the selected-invoice count and that both amount fields equal sum and both tax fields
     * equal tax. compareTo ignores scale, so "0" matches 0.00.
     */
    static void totals(View v, int count, String sum, String tax) {
        assertEquals(count, Host.value(v, "ygxfp"));
        for (String f : new String[]{"sumamount", "ncpmj"}) {
            assertEquals(0, new BigDecimal(sum).compareTo((BigDecimal) Host.value(v, f)), f);
        }
        for (String f : new String[]{"jsdke", "dktax"}) {
            assertEquals(0, new BigDecimal(tax).compareTo((BigDecimal) Host.value(v, f)), f);
        }
    }

    @Test
    void e1_newBillRefusesTheOrgParameterAndShowsTheFirstSource() {
        long farm = inv(ORD, 0, "1010101", "1", "100");
        inv(ORD, new BigDecimal("0.13"), "1010101", "1", "70");
        inv(ORD, 0, "2010101", "1", "70");
        View v = Host.open(FORM, Map.of("org", String.valueOf(ORG)));
        assertEquals(List.of(LICENCE), Host.messages(v));
        assertNull(Host.value(v, "org"));
        // The first day of the previous month at local midnight: a form opened on any day in March
        // expects 1 February 00:00.
        Date first = Date.from(LocalDate.now().withDayOfMonth(1).minusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        assertEquals(first, Host.value(v, "taxperiod"));
        assertEquals("3", Host.value(v, "datasources"));
        for (String k : new String[]{"zyfppanle", "advconap1", "datasources"}) {
            assertEquals(true, visible(v, k), k);
        }
        for (String k : new String[]{"advconap", "advconap2", "advconap3", "ncpmj", "dktax"}) {
            assertEquals(false, visible(v, k), k);
        }
        // Each invoice carries tax_org ORG, while the list of a form without an org reads tax org
        // 0 (see e3), so none is listed.
        assertEquals(List.of(), ids(v, "billlistap1"));
        // Opened without an org parameter, the form shows no licence message at all.
        assertTrue(Host.messages(Host.open(FORM)).isEmpty());
    }

    @Test
    void e2_savedBillOpensReadOnlyAfterTheOrgCheck() {
        long a = inv("rim_inv_special", new BigDecimal("0.03"), "1010101", "1", "100");
        inv("rim_inv_special", new BigDecimal("0.03"), "1010101", "1", "100");
        // A bill stored with ORG is refused on open and loads neither its rate nor a visible flag
        // for save.
        View refused = Host.open(FORM, Map.of("primaryKey", bill(ORG, false, "4", "0.09", a)));
        assertEquals(List.of(LICENCE), Host.messages(refused));
        assertNull(Host.value(refused, "taxrate"));
        assertNull(visible(refused, "save"));

        // A bill without an org opens without the check, reads its rate and source back, lists its
        // single invoice and is read-only.
        View v = Host.open(FORM, Map.of("primaryKey", bill(null, false, "4", "0.09", a)));
        assertEquals("0.09", Host.value(v, "taxrate"));
        assertEquals("4", Host.value(v, "datasources"));
        assertEquals(List.of(a), ids(v, "billlistap"));
        assertEquals(false, visible(v, "save"));
        assertEquals(false, Host.state(v, "zyfppanle").get("enable"));
        for (String k : new String[]{"advconap1", "advconap2", "advconap3", "ncpmj"}) {
            assertEquals(false, visible(v, k), k);
        }

        // A manual bill with no entries shows its stored price and deduction and hides the invoice
        // panel.
        View m = Host.open(FORM, Map.of("primaryKey", bill(null, true, "xz", "0.09")));
        assertEquals(true, Host.value(m, "issdxz"));
        assertEquals(new BigDecimal("200.00"), Host.value(m, "ncpmj"));
        assertEquals(new BigDecimal("18.00"), Host.value(m, "dktax"));
        assertEquals(false, visible(m, "zyfppanle"));
        assertEquals(false, visible(m, "save"));
    }

    /** F11: the org, the source's preset and only the current user's default scheme of this page filter the list together. */
    @Test
    void e3_defaultSchemeOfThePageFiltersTheList() {
        long a = inv(ORD, 0, "1010101", "1", "100");
        long b = inv(ORD, 0, "1030101", "1", "50");
        long c = inv(ORD, new BigDecimal("0.13"), "1010101", "1", "70");
        // This invoice keeps tax_org ORG, so it never reaches the list.
        inv(ORD, 0, "1010101", "1", "30");
        // refused, the list is on tax org 0, which an invoice without a tax org holds
        for (long id : new long[]{a, b, c}) {
            TestData.save(ORD, "id", id, "tax_org", null);
        }
        // None of these three schemes applies: one belongs to another user, one is not the
        // default, and one is for another page key. The list therefore shows a and b, while c, at
        // rate 0.13, is excluded by the source's preset.
        scheme(TestData.USER + 1, "3billlistap1", true, a);
        scheme(TestData.USER, "3billlistap1", false, a);
        scheme(TestData.USER, "4billlistap", true, a);
        assertEquals(List.of(a, b), ids(Host.open(FORM, Map.of("org", "1")), "billlistap1"));
        // A default scheme of this user for this page narrows the list to b.
        scheme(TestData.USER, "3billlistap1", true, b);
        assertEquals(List.of(b), ids(Host.open(FORM, Map.of("org", "1")), "billlistap1"));
    }

    /**
     * Builds one condition whose filter matches a single invoice id, serialises it with the
     * platform JSON serializer, wraps it under custfilters and stores it as a plan for the given
     * user and page key.
     */
    static void scheme(long user, String pageKey, boolean isDefault, long invoice) {
        DynamicObject cond = new DynamicObject(EntityMetadataCache.getDataEntityType("til_query_condition"));
        cond.set("filtervalue", "{\"filterRow\":[{\"fieldName\":\"id\",\"compareType\":\"=\",\"value\":\"" + invoice + "\"}]}");
        String js = new DcJsonSerializer(new DynamicObjectSerializationBinder(cond.getDynamicObjectType())).serializeToString(cond, null);
        TestData.save("til_query_condition_plan", "formid", "til_query_condition", "creator", user, "pagekey", pageKey,
                "isdefault", isDefault, "schemestr_tag", SerializationUtils.toJsonString(Map.of("custfilters", js)));
    }

    @Test
    void e4_selectingInvoicesRecomputesTheTotals() {
        // The two items sum to 150.007, which the form shows rounded as 150.01.
        long a = inv(ORD, 0, "1010101", "1", "100.004", "50.003");
        long b = inv(ORD, 0, "1030101", "1", "50");
        View v = Host.open(FORM);
        Host.select(v, "billlistap1", a);
        // Without a rate, the deduction stays 0.
        totals(v, 1, "150.01", "0");
        Host.set(v, "taxrate", "0.09");
        // 150.01 × 0.09 = 13.5009, shown as 13.50.
        totals(v, 1, "150.01", "13.50");
        Host.selectAll(v, "billlistap1");
        // Both invoices: 150.01 + 50 = 200.01, and 200.01 × 0.09 = 18.0009, shown as 18.00.
        totals(v, 2, "200.01", "18.00");
        Host.clearSelection(v, "billlistap1");
        totals(v, 0, "0", "0");
    }

    @Test
    void e5_refusedOrgChangeRestoresQuietly() {
        View v = Host.open(FORM);
        // Each attempt adds one licence message and leaves org null, without asking for a
        // confirmation.
        Host.set(v, "org", ORG);
        Host.set(v, "org", ORG);
        assertEquals(List.of(LICENCE, LICENCE), Host.messages(v));
        assertNull(Host.value(v, "org"));
        assertNull(Host.pendingConfirm(v));
    }

    @Test
    void e6_e8_manualModeComputesTheDeductionFromThePrice() {
        long a = inv(ORD, 0, "1010101", "1", "100");
        View v = Host.open(FORM);
        Host.select(v, "billlistap1", a);
        // Manual mode hides the invoice panel and the source, shows price and deduction, makes the
        // price mandatory and starts it at 0.
        Host.set(v, "issdxz", true);
        assertEquals(List.of(false, false, true, true), List.of(visible(v, "zyfppanle"), visible(v, "datasources"), visible(v, "ncpmj"), visible(v, "dktax")));
        assertEquals(true, Host.state(v, "ncpmj").get("mustinput"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Host.value(v, "ncpmj")));
        // With no rate chosen, the price alone yields a deduction of 0.
        Host.set(v, "ncpmj", new BigDecimal("1000.555"));
        assertNull(Host.value(v, "taxrate"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Host.value(v, "dktax")));
        Host.set(v, "taxrate", "0.09");
        // 1000.555 × 0.09 = 90.04995, rounded to 90.05.
        assertEquals(new BigDecimal("90.05"), Host.value(v, "dktax"));
        Host.set(v, "ncpmj", new BigDecimal("100"));
        assertEquals(new BigDecimal("9.00"), Host.value(v, "dktax"));
        // Leaving manual mode clears the earlier selection, so all totals fall back to 0.
        Host.set(v, "issdxz", false);
        assertEquals(false, Host.state(v, "ncpmj").get("mustinput"));
        assertEquals(List.of(true, true, false), List.of(visible(v, "zyfppanle"), visible(v, "advconap1"), visible(v, "ncpmj")));
        totals(v, 0, "0", "0");
    }

    /** Without an org (the licence refuses every one) a source or period change does nothing. */
    @Test
    void e7_sourceAndPeriodChangesNeedAnOrg() {
        long a = inv(ORD, 0, "1010101", "1", "100");
        View v = Host.open(FORM);
        Host.select(v, "billlistap1", a);
        // With no org, the source change is ignored: the source-3 panels stay as they were and the
        // selected invoice's total of 100.00 survives.
        Host.set(v, "datasources", "4");
        Host.set(v, "taxperiod", new Date(0));
        assertEquals(false, visible(v, "advconap"));
        assertEquals(true, visible(v, "advconap1"));
        totals(v, 1, "100.00", "0");
    }

    @Test
    void e9_saveChecks() {
        long a = inv(ORD, 0, "1010101", "1", "100");
        long s = inv("rim_inv_special", new BigDecimal("0.03"), "1010101", "1", "100");
        // Seeds two bills that already hold a and s, so selecting either invoice later is refused.
        bill(ORG, false, "3", "0.09", a);
        bill(ORG, false, "4", "0.01", s);
        View v = Host.open(FORM);
        // Six saves follow: with no selection, with a, with s under source 4, and then in manual
        // mode with a price of null, zero and negative.
        Host.set(v, "taxrate", "0.09");
        Host.item(v, "save");
        Host.select(v, "billlistap1", a);
        Host.item(v, "save");
        Host.set(v, "datasources", "4");
        Host.select(v, "billlistap", s);
        Host.item(v, "save");
        Host.set(v, "issdxz", true);
        Host.set(v, "ncpmj", null);
        Host.item(v, "save");
        Host.set(v, "ncpmj", BigDecimal.ZERO);
        Host.item(v, "save");
        Host.set(v, "ncpmj", new BigDecimal("-1"));
        Host.item(v, "save");
        // One refusal per save, in save order; none stores a bill, so only the two seeded bills
        // remain.
        assertEquals(List.of("error: 保存失败。计算抵扣税额不能为0", "error: 所选择的发票数据累计计算抵扣税额不得超过发票金额的10%",
                "error: 所选择的发票数据已计算抵扣，不能再次抵扣。", "error: 请填写“农产品买价。”", "error: 农产品买价不能为0",
                "error: 总金额不能为0"), Host.messages(v));
        assertEquals(2, Host.stored(BILL, "id").size());
    }

    /** Refused, the form has no org: the bill is saved without one, in list mode without a rate too. */
    @Test
    void e9_savesWithoutAnOrgOrARate() {
        long a = inv(ORD, 0, "1010101", "1", "100");
        View v = Host.open(FORM);
        Host.select(v, "billlistap1", a);
        Host.item(v, "save");
        Host.set(v, "issdxz", true);
        Host.set(v, "ncpmj", new BigDecimal("100"));
        Host.item(v, "save");
        // Both saves succeed without an org.
        assertEquals(List.of("success: 保存成功。", "success: 保存成功。"), Host.messages(v));
        // Flattens each stored bill to its source, whether it has a number, and its entry id and
        // deduction. The list bill stores one row deducting 0 because no rate was set. The manual
        // bill has no rows, so both entry fields come back null.
        List<String> saved = Host.stored(BILL, "datasources,number,entryentity.dataid as dataid,entryentity.fpdkse as fpdkse").stream()
                .map(b -> b.getString("datasources") + " " + !b.getString("number").isEmpty() + " " + b.getString("dataid") + " " + b.getString("fpdkse"))
                .collect(Collectors.toList());
        assertEquals(List.of("3 true " + a + " 0", "xz true null null"), saved);
    }

    @Test
    void e10_queryConditionPageOpensPerList() {
        View v = Host.open(FORM);
        Host.item(v, "querycondition1");
        View q = Host.lastForm(v);
        assertEquals("til_query_condition", q.getFormShowParameter().getFormId());
        // The dialog receives the list key, the current source, the invoice entity and an empty
        // condition-field list.
        assertEquals(Map.of("entryKey", "billlistap1", "datasources", "3", "billType", ORD, "filterConditonField", List.of()), Host.params(q));
        // Closing the dialog without return data adds no message.
        Host.close(q);
        assertTrue(Host.messages(v).isEmpty());
        // a condition returned while no org is chosen is kept for the list
        Host.item(v, "querycondition1");
        Host.close(Host.lastForm(v), new com.alibaba.fastjson.JSONObject(Map.of("filtervalue", "{\"filterRow\":[]}", "pagekey", "3billlistap1",
                "billEntity", ORD, "DBData", "true", "schemeid", "7")));
        Host.item(v, "querycondition1");
        // The scheme id returned by the previous dialog is passed to the next one.
        assertEquals("7", Host.params(Host.lastForm(v)).get("schemeid"));
    }
}
