/*
 * Checks that each transfer-out detail form, opened with an invoiceid param, lists the fields of
 * the matching ticket or invoice record. ticket() saves a record with a shared prefix of org, tax
 * org and invoice type. shown() opens a form and flattens its entry rows into one string, so each
 * test compares a single string per ticket kind. Source field names appear under new keys:
 * underscores are dropped and some fields are renamed outright.
 */
package kd.taxc.til.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.taxc.til.TestData;

class DetailTest {

    /**
     * The deprecated constructor counts years from 1900 and months from zero. Two different days
     * let a swap between date fields show up in the strings.
     */
    private static final Date D1 = new Date(126, 0, 5);
    private static final Date D2 = new Date(126, 0, 31);

    @BeforeEach
    void seed() {
        TestData.standard(TestData.TAX_ORG);
        // An invoice type with fixed id 7. Every ticket refers to it, and it shows as
        // invoicetype=7.
        TestData.save("bd_invoicetype", "id", 7L, "name", "t");
    }

    /** Saves the ticket with its org, tax org and type, and returns its id. */
    private static long ticket(String entity, Object... kv) {
        // Six leading slots hold the three fixed key-value pairs and the caller's pairs follow, so
        // kv must have even length.
        Object[] all = new Object[kv.length + 6];
        System.arraycopy(new Object[]{"tax_org", TestData.TAX_ORG, "org", TestData.ACCOUNTING_ORG, "invoice_type", 7L}, 0, all, 0, 6);
        System.arraycopy(kv, 0, all, 6, kv.length);
        return TestData.save(entity, all).getLong("id");
    }

    /** The shown rows: field=value, references by id, dates as yyyy-MM-dd. */
    private static String shown(String form, long invoiceId) {
        View v = Host.open(form, Map.of("invoiceid", invoiceId));
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> row : Host.entryCells(v, "entryentity")) {
            Map<String, Object> m = new LinkedHashMap<>();
            // References are reduced to their id and dates are formatted with %tF. LinkedHashMap
            // keeps the form's cell order. Rows are appended with no separator between them.
            row.forEach((k, o) -> m.put(k, o instanceof DynamicObject ? ((DynamicObject) o).get("id")
                    : o instanceof Date ? String.format("%tF", o) : o));
            b.append(m);
        }
        return b.toString();
    }

    /**
     * 1001 and 1002 are the ids the forms show for the TAX_ORG and ACCOUNTING_ORG that ticket()
     * sets.
     */
    private static final String REFS = "taxorg=1001, org=1002, invoicetype=7";

    @Test
    void airTicket() {
        long id = ticket("rim_inv_air", "print_num", "P", "eticket_no", "E", "customer_name", "C", "customer_id_no", "N",
                "invoice_date", D1, "issue_date", D2, "filling_unit", "F", "tax_period", D1, "transport_deduction", "1",
                "total_amount", new BigDecimal("110"), "total_tax_amount", new BigDecimal("9"), "invoice_amount", new BigDecimal("100"),
                "airport_construction_fee", BigDecimal.ONE, "fuel_surcharge", BigDecimal.TEN, "insurance_premium", BigDecimal.ZERO,
                "other_amount", BigDecimal.ONE, "flight_num", "MU1", "destination", "B", "place_of_departure", "A",
                "air_time", "08:00", "seat_grade", "Y", "carrier", "MU");
        // On the air form, invoice_date appears as airdate and total_amount as taxamount, while
        // total_tax_amount is not shown at all.
        assertEquals("{" + REFS + ", printnum=P, eticketno=E, customername=C, customeridno=N, airdate=2026-01-05, issuedate=2026-01-31,"
                + " fillingunit=F, taxperiod=2026-01-05, transportdeduction=1, taxamount=110, invoiceamount=100, airportconstructionfee=1,"
                + " fuelsurcharge=10, insurancepremium=0, otheramount=1, flightnum=MU1, destination=B, placeofdeparture=A, airtime=08:00,"
                + " seatgrade=Y, carrier=MU}", shown("til_transfer_air_detail", id));
    }

    /**
     * One invoice layout is shared by the ordinary and special entities; only the invoice number
     * differs.
     */
    private static long invoice(String entity, String no) {
        return ticket(entity, "saler_name", "S", "saler_tax_no", "91", "invoice_code", "C1", "invoice_no", no,
                "invoice_amount", new BigDecimal("100"), "total_tax_amount", new BigDecimal("13"), "total_amount", new BigDecimal("113"),
                "invoice_date", D1, "invoice_status", "0");
    }

    private static String invoiceShown(String no) {
        return "{" + REFS + ", salername=S, salertaxno=91, invoicecode=C1, invoiceno=" + no
                + ", invoiceamount=100, taxamount=13, totalamount=113, invoicedate=2026-01-05, invoicestatus=0}";
    }

    @Test
    void ordinaryEInvoice() {
        assertEquals(invoiceShown("N1"), shown("til_transfer_einvoice_detail", invoice("rim_inv_ordinary", "N1")));
    }

    @Test
    void specialOrTollInvoice() {
        long special = invoice("rim_inv_special", "N2");
        assertEquals(invoiceShown("N2"), shown("til_transfer_invoice_detail", special));
        // An id with no matching invoice yields no rows, hence the empty string.
        assertEquals("", shown("til_transfer_invoice_detail", 424242L));
    }

    @Test
    void trainTicket() {
        long id = ticket("rim_inv_train", "sequence_no", "S1", "train_num", "G1", "tax_period", D1, "transport_deduction", "1",
                "invoice_date", D2, "train_time", "09:00", "passenger_name", "P", "total_amount", new BigDecimal("55.5"),
                "seat_grade", "2", "station_get_on", "A", "station_get_off", "B");
        // Unlike the air form, the train form keeps total_amount as totalamount.
        assertEquals("{" + REFS + ", sequenceno=S1, trainnum=G1, taxperiod=2026-01-05, transportdeduction=1, invoicedate=2026-01-31,"
                + " traintime=09:00, passengername=P, totalamount=55.5, seatgrade=2, stationgeton=A, stationgetoff=B}",
                shown("til_transfer_train_detail", id));
    }

    @Test
    void passengerTransportTicket() {
        long id = ticket("rim_inv_transport", "invoice_code", "C", "invoice_no", "N", "passenger_name", "P", "transport_deduction", "1",
                "tax_period", D1, "total_amount", new BigDecimal("20"), "invoice_date", D2, "time", "10:00",
                "station_get_on", "A", "station_get_off", "B");
        // The transport form keeps both invoice_code and invoice_no, and shows time unchanged.
        assertEquals("{" + REFS + ", invoicecode=C, invoiceno=N, passengername=P, transportdeduction=1, taxperiod=2026-01-05,"
                + " totalamount=20, invoicedate=2026-01-31, time=10:00, stationgeton=A, stationgetoff=B}",
                shown("til_transfer_transport_detail", id));
    }
}
