/*
 * Drives the bill-number service and three buttons of the upgrade page; each test saves rows, runs
 * once and reads rows back by id. bill builds a transfer-out bill with a single entry row and
 * saves it, run opens a fresh view, clicks one button and answers its confirm, and row reads one
 * stored row. setUp saves the tax org and the special invoice type that the repair test expects to
 * see copied onto bills.
 */
package kd.taxc.til.upgrade;

import static kd.taxc.til.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** D1..D4: the bill-number upgrade service and the transfer-out upgrade page. */
class TransferUpgradeTest {
    /**
     * Invoice type ids; only SPECIAL exists as a bd_invoicetype row.
     */
    static final long SPECIAL = 961639304377984000L, MOTOR = 961641829533496320L;
    /**
     * A mid-month transfer date, so the write-back test can see that only its month is stored, as
     * the first day.
     */
    static final Date MARCH = DateUtils.stringToDate("2024-03-15", "yyyy-MM-dd");

    @BeforeEach
    void setUp() {
        standard(TAX_ORG);
        save("bd_invoicetype", "id", SPECIAL, "name", "special");
    }

    static DynamicObject bill(String source, long type, long invoiceId, String code, String no, String entryType, String amount) {
        DynamicObject b = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("til_in_transfer_out_bill");
        // Keys and values alternate and are set in order; billno is B plus the code, so bills
        // sharing a code share a bill number, as in the repair test.
        Object[] kv = {"billno", "B" + code, "datasource", source, "invoicetype", type, "invoiceid", invoiceId,
                "invoicecode", code, "invoiceno", no, "transferdate", MARCH};
        for (int i = 0; i < kv.length; i += 2) {
            b.set((String) kv[i], kv[i + 1]);
        }
        DynamicObject e = b.getDynamicObjectCollection("entryentity").addNew();
        e.set("type", entryType);
        e.set("amount", new BigDecimal(amount));
        return (DynamicObject) kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{b})[0];
    }

    /**
     * Each call opens a new view, so the text area read afterwards holds only this run's output;
     * ok false cancels the dialog.
     */
    static View run(String button, boolean ok) {
        View v = Host.open("til_transfer_upgrade");
        Host.click(v, button);
        Host.confirm(v, ok);
        return v;
    }

    static DynamicObject row(String entity, String fields, long id) {
        // get(0) throws when no row has the id, so a missing row fails the test here.
        return Host.stored(entity, fields, new QFilter("id", "=", id)).get(0);
    }

    @Test
    void billNumbersFilledWhereMissing() throws Exception {
        // A blank number and a null one both count as missing; the third row keeps its number.
        long a = save("til_jxdk_ncpjsdk_bill", "number", " ").getLong("id");
        long b = save("til_jxdk_ncpjsdk_bill", "number", null).getLong("id");
        long c = save("til_jxdk_ncpjsdk_bill", "number", "KEEP").getLong("id");
        UpgradeResult r = Host.upgrade("kd.taxc.til.formplugin.upgrade.JsdjbmUpdateService");
        assertTrue(r.isSuccess());
        assertEquals("增值税：农产品计算抵扣中单据编号历史数据处理成功！", r.getLog());
        String na = row("til_jxdk_ncpjsdk_bill", "number", a).getString("number");
        String nb = row("til_jxdk_ncpjsdk_bill", "number", b).getString("number");
        // Filled numbers start with SBB and the tax org id and must differ from each other.
        assertTrue(na.startsWith("SBB" + TAX_ORG) && nb.startsWith("SBB" + TAX_ORG) && !na.equals(nb), na + " " + nb);
        assertEquals("KEEP", row("til_jxdk_ncpjsdk_bill", "number", c).getString("number"));
    }

    @Test
    void upgradeWritesBillDataBackOntoInvoices() {
        long special = save("rim_inv_special", "serial_no", "S1").getLong("id");
        long inv = save("rim_invoice", "serial_no", "S1", "invoice_code", "C1", "invoice_no", "N1").getLong("id");
        // The bill points at the special invoice, which shares its serial with the rim_invoice
        // that also carries the bill's code and number; the entry gives transfer type 2 and amount
        // 12.5.
        bill("1", SPECIAL, special, "C1", "N1", "2", "12.5");
        long motor = save("rim_invoice", "serial_no", "S2", "invoice_code", "C2", "invoice_no", "N2").getLong("id");
        // This bill has the other type and points at id 5, not at the motor invoice, which must
        // stay untouched.
        bill("1", MOTOR, 5L, "C2", "N2", "1", "3");
        run("upgradebtn", false);
        assertEquals("", row("rim_invoice", "output_type", inv).get("output_type"));
        View v = run("upgradebtn", true);
        DynamicObject r = row("rim_invoice", "output_signtype,output_type,real_output_amount,real_transferdate", inv);
        assertEquals("1", r.getString("output_signtype"));
        assertEquals("2", r.getString("output_type"));
        // compareTo ignores scale, so 12.5 and 12.50 both pass.
        assertEquals(0, new BigDecimal("12.5").compareTo(r.getBigDecimal("real_output_amount")));
        assertEquals(DateUtils.stringToDate("2024-03", "yyyy-MM"), r.getDate("real_transferdate"));
        assertTrue(((String) Host.value(v, "textareafield")).startsWith("C1-N1 转出类型:2 实际转出税额:12.5"));
        assertEquals("", row("rim_invoice", "output_type", motor).get("output_type"));
    }

    @Test
    void repairFillsZeroInvoiceIdOrEmptyType() {
        long inv = save("rim_invoice", "invoice_type", SPECIAL, "invoice_code", "C3", "invoice_no", "N3").getLong("id");
        // noId lacks the invoice id and noType the invoice type; both are filled from the
        // rim_invoice with the same code and number, while manual, of source 2, is skipped.
        long noId = bill("1", SPECIAL, 0L, "C3", "N3", "1", "1").getLong("id");
        long noType = bill("1", 0L, inv, "C3", "N3", "1", "1").getLong("id");
        long manual = bill("2", 0L, 0L, "C3", "N3", "1", "1").getLong("id");
        View v = run("upgradebtn2", true);
        for (long id : new long[]{noId, noType}) {
            DynamicObject b = row("til_in_transfer_out_bill", "invoiceid,invoicetype", id);
            assertEquals(inv, b.getLong("invoiceid"));
            assertEquals(SPECIAL, b.getLong("invoicetype"));
        }
        assertEquals(0L, row("til_in_transfer_out_bill", "invoiceid", manual).getLong("invoiceid"));
        // One line per repaired bill, with bill number, code and number joined by dashes, each
        // followed by a blank line.
        assertEquals("BC3-C3-N3\n\nBC3-C3-N3\n\n", Host.value(v, "textareafield"));
    }

    @Test
    void taxOfficeFilledFromTaxMain() {
        org(4004L, "T02", false);
        save("tctb_tax_main", "taxorg", TAX_ORG, "taxoffice", 777L);
        long a = save("tcvat_nsrxx", "org", ref("bos_org", TAX_ORG), "type", "zzsybnsr", "taxauthority", 0L).getLong("id");
        long b = save("tcvat_nsrxx", "org", ref("bos_org", 4004L), "type", "fjsf", "taxauthority", 0L).getLong("id");
        long c = save("tcvat_nsrxx", "org", ref("bos_org", TAX_ORG), "type", "other", "taxauthority", 0L).getLong("id");
        save("tcvat_nsrxx", "type", "zzsybnsr", "taxauthority", 0L);
        // Row a, of type zzsybnsr under the tax org, gets office 777 from its tax main; b, of type
        // fjsf under org 4004, has no tax main, stays 0 and is reported by the org number T02; c,
        // of another type, is skipped, and the row with no org adds no line.
        View v = run("taxoffice", true);
        assertEquals(777L, row("tcvat_nsrxx", "taxauthority", a).getLong("taxauthority"));
        assertEquals(0L, row("tcvat_nsrxx", "taxauthority", b).getLong("taxauthority"));
        assertEquals(0L, row("tcvat_nsrxx", "taxauthority", c).getLong("taxauthority"));
        assertEquals("T02-taxoffice is null\n\n", Host.value(v, "textareafield"));
    }
}
