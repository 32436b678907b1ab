/*
 * Opens the certification summary dialog from a bare opener that carries a close callback. The
 * test checks that the labels and summary fields reflect the custom params. It also checks that
 * only the OK item fires the callback, which returns "Yes" under action id "cert". Host.reset
 * clears all host state before each test.
 */
package kd.taxc.til.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;

class CertDialogTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Joins the texts of the two labels with "/" so one assert covers both.
     */
    private static String labels(View v) {
        return Host.<Label>control(v, "labelap1").getText() + "/" + Host.<Label>control(v, "labelap1111").getText();
    }

    @Test
    void showsTheSummaryAndOkReturnsYesToTheOpener() {
        List<String> received = new ArrayList<>();
        View opener = Host.open("opener");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("til_cert_dialog");
        // The selection flag is passed as the upper-cased YES code, and both labels then show the
        // same text.
        p.setCustomParams(Map.of("selectresult", BooleanEnum.YES.getCode().toUpperCase(), "count", 3,
                "total", new BigDecimal("300.00"), "taxtotal", new BigDecimal("39.00")));
        p.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                // Records the action id and return data, so the test sees whether and how the
                // dialog closed back to the opener.
                received.add(e.getActionId() + "=" + e.getReturnData());
            }
        }, "cert"));
        opener.showForm(p);
        View v = Host.lastForm(opener);
        assertEquals("抵扣/抵扣", labels(v));
        assertEquals("3 300.00 39.00", Host.value(v, "selcount") + " " + Host.value(v, "total") + " " + Host.value(v, "taxtotal"));
        // Any other item must not close back to the opener.
        Host.item(v, "other");
        assertTrue(received.isEmpty());
        Host.item(v, "okbtn");
        assertEquals(List.of("cert=Yes"), received);
    }
}
