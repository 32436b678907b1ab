/*
 * Drives the sign-date dialog end to end. setUp seeds the standard tax-org data and opens the
 * input-invoice list as the opener. dialog() opens the confirm form from that list with an item
 * key and the selected invoice ids. Each test then fills a date, clicks save and reads the stored
 * invoice rows back. The item key decides which date field is hidden and which set of date, user
 * and status fields the save writes.
 */
package kd.taxc.til.sign;

import static kd.taxc.til.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.bos.orm.query.QFilter;

/** C15: the sign-date dialog, opened from the input-invoice list with the chosen rows. */
class InvoiceDateConfirmTest {
    View opener;

    @BeforeEach
    void setUp() {
        standard(TAX_ORG);
        opener = Host.open("tdm_invoice_input");
    }

    /**
     * The form reads two custom params: itemkey chooses the mode and selectrows carries the
     * invoice ids. The new form is taken as the last form the opener showed, so this only works
     * after showForm has run.
     */
    View dialog(String itemKey, Object... rows) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("til_invoice_date_confirm");
        p.setCustomParams(Map.of("itemkey", itemKey, "selectrows", List.of(rows)));
        opener.showForm(p);
        return Host.lastForm(opener);
    }

    @Test
    void signWritesDateUserAndStatusOnSelectedRows() {
        long a = save("tdm_invoice_input", "signstatus", "0").getLong("id");
        // A second unsigned invoice that is never passed to the dialog, so the test can prove only
        // the selected rows change.
        long other = save("tdm_invoice_input", "signstatus", "0").getLong("id");
        View d = dialog("invoicesign", a);
        assertEquals(Boolean.FALSE, Host.state(d, "arriveddate").get("visible"));
        // The arrival date was set hidden, but no visibility state was recorded for the sign date,
        // so its entry is null rather than TRUE.
        assertNull(Host.state(d, "signdate").get("visible"));
        Date day = new Date(86400000L * 19000);
        Host.set(d, "signdate", day);
        Host.click(d, "save");
        DynamicObject row = Host.stored("tdm_invoice_input", "receiptdate,receipter,signstatus", new QFilter("id", "=", a)).get(0);
        assertEquals(day, row.getDate("receiptdate"));
        assertEquals("tester", row.getString("receipter"));
        assertEquals("1", row.getString("signstatus"));
        // The unselected invoice keeps status "0", while the selected one went from "0" to "1".
        assertEquals("0", Host.stored("tdm_invoice_input", "signstatus", new QFilter("id", "=", other)).get(0).getString("signstatus"));
        assertTrue(d.isClosed());
        // The success message is posted to the opener, because the dialog has already closed.
        assertEquals(List.of("success: 操作成功！"), Host.messages(opener));
    }

    @Test
    void arrivalSignUsesArrivalFields() {
        long a = save("tdm_invoice_input", "invoicearrivedstatus", "0").getLong("id");
        View d = dialog("invoicearrivedsign", a);
        assertEquals(Boolean.FALSE, Host.state(d, "signdate").get("visible"));
        Date day = new Date(86400000L * 19001);
        Host.set(d, "arriveddate", day);
        Host.click(d, "save");
        DynamicObject row = Host.stored("tdm_invoice_input", "invoicearriveddate,invoicearriveder,invoicearrivedstatus,receipter",
                new QFilter("id", "=", a)).get(0);
        assertEquals(day, row.getDate("invoicearriveddate"));
        assertEquals("tester", row.getString("invoicearriveder"));
        assertEquals("1", row.getString("invoicearrivedstatus"));
        // Arrival signing writes only the arrival fields, so the sign-side user field stays null.
        assertNull(row.get("receipter"));
    }
}
