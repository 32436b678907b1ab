/*
 * Feeds rows through Host.importRows into the transfer-out bill. It checks the values the import
 * fills, the per-row messages for missing or invalid values, and the cap that an invoice's
 * deductible tax places on its transfer-out tax. seed saves the invoice types the rows name. It
 * also saves one ordinary and one special invoice into the pools, with codes "o" and "s", number
 * "1" and deductible tax 100.
 */
package kd.taxc.til.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.taxc.til.TestData;

class ImportTest {

    private static final String BILL = "til_in_transfer_out_bill";

    @BeforeEach
    void seed() {
        TestData.standard(TestData.TAX_ORG);
        TestData.save("bos_user", "id", TestData.USER, "name", "tester");
        for (String n : new String[]{"增值税电子普通发票", "增值税电子专用发票", "增值税专用发票"}) {
            TestData.save("bd_invoicetype", "name", n);
        }
        for (String e : new String[]{"rim_inv_ordinary", "rim_inv_special"}) {
            // substring(8, 9) takes the first letter after "rim_inv_", giving codes "o" and "s".
            TestData.save(e, "invoice_code", e.substring(8, 9), "invoice_no", "1", "effective_tax_amount", new BigDecimal("100"),
                    "tax_org", TestData.ref("bos_org", TestData.TAX_ORG), "org", TestData.ref("bos_org", TestData.ACCOUNTING_ORG));
        }
    }

    private static Map<String, Object> row(String code, String type, Object amount) {
        Map<String, Object> r = new HashMap<>();
        r.put("invoicecode", code);
        r.put("invoiceno", "1");
        // The invoice type is matched by its name through importprop. A null type leaves the field
        // unfilled.
        r.put("invoicetype", type == null ? null : Map.of("importprop", "name", "name", type));
        r.put("transferdate", "2026-01-01");
        Map<String, Object> e = new HashMap<>();
        e.put("type", "1");
        e.put("amount", amount);
        r.put("entryentity", List.of(e));
        return r;
    }

    private static List<String> run(Map<String, Object>... rows) {
        // Returns the import messages; an empty list means every row was taken.
        return Host.importRows(BILL, List.of(rows), new HashMap<>());
    }

    @Test
    void importFillsTheBill() {
        // The second row names a type that none of the seeded names matches, yet the expected bill
        // carries the seeded special type.
        assertEquals(List.of(), run(row("o", "增值税电子普通发票", "40"), row("s", "纸质增值税专用发票", 30)));
        List<String> got = new ArrayList<>();
        for (DynamicObject b : Host.stored(BILL, "billno,org,checkorg,signamount,signtype,projecttype,allocatestate,datasource,"
                + "invoiceid,look,invoicesigntype,isvoucher,modifier,invoicetype.name as t,entryentity.amount as a")) {
            // The bill number is reduced to "no" when filled and "-" when empty, so generated
            // numbers need no exact match.
            got.add(String.join(" ", b.getString("billno").isEmpty() ? "-" : "no", b.getString("org"), b.getString("checkorg"),
                    b.getString("signamount"), b.getString("signtype") + b.getString("projecttype") + b.getString("allocatestate")
                    + b.getString("datasource"), b.getString("look"), b.getString("invoicesigntype"), b.getString("isvoucher"),
                    b.getString("modifier"), b.getString("t"), b.getString("a")));
        }
        // "1113" joins signtype, projecttype, allocatestate and datasource. invoicesigntype
        // follows the kind of pool invoice.
        assertEquals(List.of("no 1001 1002 40 1113 查看 einvoicesign false 100 增值税电子普通发票 40",
                "no 1001 1002 30 1113 查看 invoicesign false 100 增值税专用发票 30"), got);
        long special = Host.stored("rim_inv_special", "id").get(0).getLong("id");
        // The imported bill links to the special pool invoice through invoiceid.
        assertEquals(1, Host.stored(BILL, "id", new QFilter("invoiceid", "=", special)).size());
    }

    @Test
    void rowsWithMissingOrWrongValuesAreRefused() {
        Map<String, Object> empty = row(null, null, null);
        empty.put("invoiceno", null);
        empty.put("transferdate", null);
        ((Map<String, Object>) ((List<?>) empty.get("entryentity")).get(0)).put("type", null);
        // Row 1 lacks every required field and gets six messages in field order. Row 2 names an
        // unseeded type. Row 3 asks for an electronic ordinary invoice with code "s", but only the
        // special entity holds that code.
        assertEquals(List.of("row 1: 【发票代码】字段尚未录入", "row 1: 【发票号码】字段尚未录入", "row 1: 【发票类型】字段尚未录入",
                "row 1: 【转出所属税期】字段尚未录入", "row 1: 【进项转出类型】字段尚未录入", "row 1: 【进项转出税额】字段尚未录入",
                "row 2: 【发票类型】填写错误", "row 3: 进项全票池不存在发票代码为s，发票号码为1的发票，请查看并重试"),
                run(empty, row("o", "增值税普通发票", 1), row("s", "增值税电子普通发票", 1)));
        // None of the three rows is stored.
        assertEquals(0, Host.stored(BILL, "id").size());
    }

    @Test
    void amountsStayWithinTheDeductibleTax() {
        // This first import uses 60 of the 100 deductible on "s", leaving 40.
        run(row("s", "增值税电子专用发票", 60));
        // 40.01 exceeds the remaining 40, and -1 is negative, so both are refused. Then 30 and 10
        // bring "s" to 60 + 30 + 10 = 100, which equals the cap and is accepted. "o" takes its
        // full 100.
        assertEquals(List.of("row 1: 发票代码为s，发票号码为1的发票，进项转出税额不得大于可抵扣税额", "row 2: 进项转出税额不得小于零"),
                run(row("s", "增值税电子专用发票", "40.01"), row("s", "增值税电子专用发票", -1), row("s", "增值税电子专用发票", 30),
                        row("o", "增值税电子普通发票", 100), row("s", "增值税电子专用发票", 10)));
        // The earlier 60 plus the three accepted rows give four bills.
        assertEquals(4, Host.stored(BILL, "id").size());
    }
}
