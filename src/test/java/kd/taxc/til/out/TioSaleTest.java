/*
 * Checks the tio sale form. On open it presets the user's permitted tax org and copies its id into
 * the page cache. Changing the sale type rebuilds the second-type combo list and resets its value.
 */
package kd.taxc.til.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.taxc.til.TestData;

class TioSaleTest {

    /**
     * Joins the values of the second-type combo items with commas, e.g. "1,2,3".
     */
    private static String codes(View v) {
        return Host.<ComboEdit>control(v, "secendtype").getComboItems().stream().map(ComboItem::getValue).collect(Collectors.joining(","));
    }

    @Test
    void newBillPresetsTheTaxOrg() {
        TestData.standard(TestData.ACCOUNTING_ORG);
        View v = Host.open("til_tio_sale");
        assertEquals(TestData.TAX_ORG, ((DynamicObject) Host.value(v, "org")).getLong("id"));
        assertEquals(String.valueOf(TestData.TAX_ORG), v.getPageCache().get("orgid"));
    }

    @Test
    void noPermittedTaxOrgLeavesOrgEmpty() {
        TestData.standard(TestData.TAX_ORG);
        // User 999 has no permitted tax org, so org and the cached orgid stay null.
        Host.user(999L, "other", TestData.TAX_ORG);
        View v = Host.open("til_tio_sale");
        assertNull(Host.value(v, "org"));
        assertNull(v.getPageCache().get("orgid"));
    }

    @Test
    void saleTypeRefillsAndResetsSecondType() {
        Host.reset();
        View v = Host.open("til_tio_sale");
        Host.set(v, "saletype", "4");
        assertEquals("1,2,3", codes(v));
        Host.set(v, "secendtype", "3");
        // Switching to a sale type whose list lacks the chosen 3 resets secendtype to the only
        // item, 1.
        Host.set(v, "saletype", "1");
        assertEquals("1", codes(v));
        assertEquals("1", Host.value(v, "secendtype"));
        Host.set(v, "saletype", "5");
        assertEquals("1,2", codes(v));
    }

    @Test
    void unknownSaleTypeIsRefused() {
        Host.reset();
        View v = Host.open("til_tio_sale");
        Host.set(v, "saletype", "99");
        // An unknown code raises an error and leaves the list at 1,2,3.
        assertEquals("error: not support current code = 99", Host.messages(v).get(0));
        assertEquals("1,2,3", codes(v));
    }
}
