package kd.taxc.til.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;

class CertDialogTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static String labels(View v) {
        return Host.<Label>control(v, "labelap1").getText() + "/" + Host.<Label>control(v, "labelap1111").getText();
    }

    @Test
    void showsTheSummaryAndOkReturnsYes() {
        View v = Host.open("til_cert_dialog", Map.of("selectresult", BooleanEnum.YES.getCode().toUpperCase(), "count", 3,
                "total", new BigDecimal("300.00"), "taxtotal", new BigDecimal("39.00")));
        assertEquals("抵扣/抵扣", labels(v));
        assertEquals("3 300.00 39.00", Host.value(v, "selcount") + " " + Host.value(v, "total") + " " + Host.value(v, "taxtotal"));
        Host.item(v, "other");
        assertFalse(v.isClosed());
        Host.item(v, "okbtn");
        assertTrue(v.isClosed());
        assertEquals("Yes", v.getReturnData());
    }

    @Test
    void otherResultsShowNoDeduction() {
        assertEquals("不抵扣/不抵扣", labels(Host.open("til_cert_dialog", Map.of("selectresult", BooleanEnum.NO.getCode(), "count", 0))));
        assertEquals("不抵扣/不抵扣", labels(Host.open("til_cert_dialog", Map.of("count", 1))));
        assertNull(Host.<Label>control(Host.open("til_cert_dialog"), "labelap1").getText());
    }
}
