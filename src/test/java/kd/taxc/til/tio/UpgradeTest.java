/*
 * Checks a service that links old transfer-out bills to invoices, run directly and from a page
 * behind a confirm dialog. invoice and bill save the rows to match, and bills reads every bill
 * back as one space-joined string per bill number, sorted, so each check compares a single value.
 * The page test reuses one view, so its message list grows across clicks and later checks count
 * the earlier entries.
 */
package kd.taxc.til.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.til.TestData;

class UpgradeTest {

    private static final String BILL = "til_in_transfer_out_bill";
    private static final String SERVICE = "kd.taxc.til.formplugin.upgrade.IntransferOutBillUpgradeService";

    @BeforeEach
    void seed() {
        TestData.standard(TestData.TAX_ORG);
        TestData.org(1003L, "T03", false);
    }

    private static void invoice(String entity, long taxOrg, String no, long type) {
        TestData.save("bd_invoicetype", "id", type, "name", "t" + type);
        // Every invoice uses code C, so only the number and the tax org decide a match; the id is
        // ten times the type, so type 1 gives invoice 10.
        TestData.save(entity, "id", type * 10, "tax_org", TestData.ref("bos_org", taxOrg), "invoice_code", "C", "invoice_no", no, "invoice_type", type);
    }

    private static void bill(String billno, String datasource, String no, Long invoiceid) {
        TestData.save(BILL, "billno", billno, "org", TestData.ref("bos_org", TestData.TAX_ORG), "datasource", datasource,
                "invoicecode", "C", "invoiceno", no, "invoiceid", invoiceid);
    }

    /** billno -> invoiceid invoicetype look invoicesigntype */
    private static Map<String, String> bills() {
        Map<String, String> m = new TreeMap<>();
        for (DynamicObject b : Host.stored(BILL, "billno,invoiceid,invoicetype,look,invoicesigntype")) {
            // Unset ids and types read as 0 and unset text as empty, so an untouched bill shows as
            // "0 0  " with two trailing spaces.
            m.put(b.getString("billno"), b.getString("invoiceid") + " " + b.getString("invoicetype") + " " + b.getString("look") + " "
                    + b.getString("invoicesigntype"));
        }
        return m;
    }

    @Test
    void pageRunsTheServiceAfterConfirm() {
        invoice("rim_inv_special", TestData.TAX_ORG, "1", 1L);
        bill("b1", "1", "1", null);
        View v = Host.open("til_invoice_sign_upgrade");
        Host.click(v, "btnok");
        assertEquals("数据升级", Host.pendingConfirm(v).message);
        // Cancelling must leave the bill unchanged; only the second round, which is confirmed,
        // runs the service.
        Host.confirm(v, false);
        assertEquals("0 0  ", bills().get("b1"));
        Host.click(v, "btnok");
        Host.confirm(v, true);
        assertEquals("10 1 查看 invoicesign", bills().get("b1"));
        assertEquals(List.of("confirm: 数据升级", "confirm: 数据升级", "message: 数据升级完毕！"), Host.messages(v));
        // an old bill without an org stops the service
        TestData.save(BILL, "billno", "b2", "datasource", "1");
        Host.click(v, "btnok");
        Host.confirm(v, true);
        // By now the view holds two confirms, the done message and this round's confirm, so the
        // error is the fifth and last entry.
        assertEquals("error: running with error for appId til, serviceName IntransferOutBillUpgradeService", Host.messages(v).get(4));
        assertEquals(5, Host.messages(v).size());
    }

    @Test
    void serviceLinksOldBillsToSpecialOrTollInvoices() throws ReflectiveOperationException {
        invoice("rim_inv_special", TestData.TAX_ORG, "1", 1L);
        invoice("rim_inv_special", 1003L, "2", 2L);
        invoice("rim_inv_toll", TestData.TAX_ORG, "2", 3L);
        bill("b1", "1", "1", 0L);
        bill("b2", "1", "2", null);
        bill("b3", "1", "3", null);
        bill("b4", "2", "1", null);
        bill("b5", "1", "1", 99L);
        UpgradeResult r = Host.upgrade(SERVICE);
        assertEquals("进项转出发票登记数据升级成功", r.getLog());
        Map<String, String> m = bills();
        assertEquals("10 1 查看 invoicesign", m.get("b1"));
        // Number 2 matches a special invoice only in org 1003, so the toll invoice of the bill's
        // own org, id 30 with type 3, is used instead.
        assertEquals("30 3 查看 invoicesign", m.get("b2"));
        // b3 finds no invoice yet is still marked, keeping id and type 0; b4 has source 2 and b5
        // already points at 99, so neither is touched.
        assertEquals("0 0 查看 invoicesign", m.get("b3"));
        assertEquals("0 0  ", m.get("b4"));
        assertEquals("99 0  ", m.get("b5"));
    }

    @Test
    void serviceWithNothingToLink() throws ReflectiveOperationException {
        bill("b4", "2", "1", null);
        UpgradeResult r = Host.upgrade(SERVICE);
        assertEquals("没有要升级的进项转出发票登记数据", r.getLog());
        assertEquals("", Host.stored(BILL, "look").get(0).get("look"));
    }
}
