/*
 * Covers the transfer-out page: opening til_transfer_invoice_main shows a type tree and one child
 * list form, and choosing a tree node leads to a list form for that invoice type, read through
 * lastForm. invoice seeds rim_invoice rows with defaults that trailing key/value pairs extend,
 * node opens the page and picks a node, and register selects invoices on the special-invoice list
 * and presses registered. Tests then inspect list rows, filter columns, confirmations, dialog
 * parameters, log entries and the stored registration fields.
 */
package kd.taxc.til.inputtransferout;

import static kd.taxc.til.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.bos.host.service.LogService;
import kd.bos.orm.query.QFilter;

/** C1..C8: the transfer-out tree page and its invoice list. */
class InvoiceTransferOutTest {
    /**
     * Tree node ids that double as invoice_type values.
     */
    static final long SPECIAL = 961639304377984000L, ORDINARY = 961634333825754112L;
    static final Date THIS_MONTH = new Date();

    @BeforeEach
    void setUp() {
        standard(ACCOUNTING_ORG);
    }

    static long invoice(long type, String reason, Object... more) {
        // The nanoTime parts keep serial and invoice numbers apart between calls. Defaults: delete
        // "1", all three flags "1" and a zero real_output_amount.
        Object[] base = {"org", ACCOUNTING_ORG, "tax_org", TAX_ORG, "invoice_type", type, "delete", "1",
                "invoice_code", "C" + type % 1000, "invoice_no", "N" + System.nanoTime() % 100000, "serial_no", "S" + System.nanoTime(),
                "output_reason", reason, "deduction_purpose", "1", "authenticate_flag", "1", "transport_deduction", "1",
                "real_output_amount", BigDecimal.ZERO};
        // more is appended after base, so a repeated key such as delete or real_output_amount
        // appears twice, and the tests rely on the later pair taking effect.
        Object[] all = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return save("rim_invoice", all).getLong("id");
    }

    static List<Long> ids(View list) {
        // Sorted so that comparisons do not depend on list order.
        return Host.listRows(list, null).stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    static View node(String id) {
        View page = Host.open("til_transfer_invoice_main");
        // "0" is the overview node the page opens with, so it needs no click; any other id selects
        // that node before the latest child form is returned.
        if (!"0".equals(id)) {
            Host.node(page, "typetree", id);
        }
        return Host.lastForm(page);
    }

    @Test
    void treePageListsTypesAndOpensOverview() {
        // Only shown is listed: the second invoice has a zero real_output_amount and the third has
        // delete "0".
        long shown = invoice(SPECIAL, "1", "real_output_amount", new BigDecimal("5"));
        invoice(SPECIAL, "1");
        invoice(SPECIAL, "1", "real_output_amount", new BigDecimal("5"), "delete", "0");
        View page = Host.open("til_transfer_invoice_main");
        List<TreeNode> nodes = ((TreeView) Host.control(page, "typetree")).getNodes();
        assertEquals(10, nodes.size());
        assertEquals("0", nodes.get(0).getId());
        assertEquals("转出总览", nodes.get(0).getText());
        assertEquals(1, Host.forms(page).size());
        View list = Host.lastForm(page);
        assertEquals("til_invoice_list", list.getFormShowParameter().getDescriptionId());
        // The overview list receives type 0 and the tree page's id.
        assertEquals(0L, Host.params(list).get("invoicetype"));
        assertEquals(page.getPageId(), Host.params(list).get("treePageId"));
        assertEquals(List.of(shown), ids(list));
        assertEquals(Boolean.FALSE, Host.state(list, "registered").get("visible"));
        assertEquals(Boolean.FALSE, Host.state(list, "generatevoucher").get("visible"));
    }

    @Test
    void typeNodeFiltersByCodesAndOwnFilter() {
        // Only ordinary is listed: the second has transport_deduction "0" and the third is another
        // type.
        long ordinary = invoice(ORDINARY, "1");
        invoice(ORDINARY, "1", "transport_deduction", "0");
        invoice(SPECIAL, "1");
        View list = node(String.valueOf(ORDINARY));
        assertEquals("电子普通发票", list.getFormShowParameter().getCaption());
        assertEquals(List.of(ordinary), ids(list));
        assertEquals(Boolean.TRUE, Host.state(list, "registered").get("visible"));
        // the type column is dropped except on the overview; the org column defaults to the accounting org
        List<String> cols = columns(list).stream().map(FilterColumn::getFieldName).collect(Collectors.toList());
        assertEquals(List.of("org.name"), cols);
        assertEquals(String.valueOf(ACCOUNTING_ORG), columns(list).get(0).getDefaultValue());
        // The overview keeps the type column, so it has two columns.
        assertEquals(2, columns(node("0")).size());
    }

    static List<FilterColumn> columns(View list) {
        return ((FilterContainer) Host.control(list, "filtercontainerap")).getCommonFilterColumns();
    }

    @Test
    void defaultOrgFallsBackToPermittedAccountingOrgOrZero() {
        // A user with a permitted accounting org gets it as the default; user 999, without one,
        // gets "0".
        Host.user(USER, "tester", TAX_ORG);
        assertEquals(String.valueOf(ACCOUNTING_ORG), columns(node("0")).get(0).getDefaultValue());
        Host.user(999L, "nobody", TAX_ORG);
        assertEquals("0", columns(node("0")).get(0).getDefaultValue());
    }

    @Test
    void closingTheListClosesThePage() {
        View page = Host.open("til_transfer_invoice_main");
        Host.close(Host.lastForm(page));
        assertTrue(page.isClosed());
    }

    static View register(long... pks) {
        // Registers on the special-invoice list and returns it, so callers can read the dialog or
        // the pending confirmation.
        View list = node(String.valueOf(SPECIAL));
        Host.select(list, null, java.util.Arrays.stream(pks).boxed().toArray());
        Host.item(list, "registered");
        return list;
    }

    @Test
    void registerOpensDialogWithIdsAndReason() {
        long a = invoice(SPECIAL, "2"), b = invoice(SPECIAL, "2");
        View list = register(a, b);
        View dlg = Host.lastForm(list);
        assertEquals("til_transfer_register", dlg.getFormShowParameter().getFormId());
        Map<String, Object> p = Host.params(dlg);
        // The invoice ids are sorted because their order in the parameter is not asserted.
        assertEquals(List.of(a, b), ((List<?>) p.get("invoicelist")).stream().map(o -> ((Number) o).longValue()).sorted().collect(Collectors.toList()));
        // "notempty" when the invoices carry a reason, as opposed to "empty" in the blank-reason
        // test.
        assertEquals("notempty", p.get("reason"));
        assertEquals("2", p.get("outputReason"));
        assertEquals("进项转出发票登记弹窗打开成功", LogService.entries().get(0).getOpDescription());
        // C8: the list shows what changed while the dialog was open once it closes
        long c = invoice(SPECIAL, "2");
        assertFalse(ids(list).contains(c));
        Host.close(dlg);
        assertTrue(ids(list).contains(c));
    }

    @Test
    void registerRefusesDifferingReasonsAndRedInvoices() {
        // Differing reasons raise a confirmation; accepting it opens no dialog.
        View list = register(invoice(SPECIAL, "1"), invoice(SPECIAL, "2"));
        assertEquals("存在转出原因不一致的发票，请检查，并重新选择", Host.pendingConfirm(list).message);
        Host.confirm(list, true);
        assertEquals(0, Host.forms(list).size());

        long red = invoice(SPECIAL, "1");
        DynamicObject inv = Host.stored("rim_invoice", "serial_no,invoice_code,invoice_no", new QFilter("id", "=", red)).get(0);
        // A special-invoice record with the same serial number and type "1" marks the invoice as
        // red; the detail lists its code and number as R1-R2.
        save("rim_inv_special", "serial_no", inv.getString("serial_no"), "type", "1", "invoice_code", "R1", "invoice_no", "R2");
        list = register(red);
        assertTrue(Host.pendingConfirm(list).message.startsWith("红字发票不支持转出登记"));
        assertEquals("红字发票:R1-R2、", Host.pendingConfirm(list).detail);
        Host.confirm(list, true);
        assertEquals(0, Host.forms(list).size());
    }

    @Test
    void registerAsksForRegisteredAndSkipsDeclared() {
        Date lastMonth = kd.taxc.bdtaxr.common.util.date.DateUtils.addMonth(THIS_MONTH, -1);
        // A return is declared for last month, so decl, transferred in that month, is skipped and
        // named by its code and number. again, transferred this month, triggers the
        // re-registration question.
        declared(TAX_ORG, lastMonth);
        long decl = invoice(SPECIAL, "1", "real_transferdate", lastMonth, "invoice_code", "D1", "invoice_no", "D2");
        long again = invoice(SPECIAL, "1", "real_transferdate", THIS_MONTH);
        View list = register(decl, again);
        assertEquals("存在1条发票在【实际转出税期】内已生成申报表, 本次不进入登记列表,发票代码-发票号码: “D1-D2；”。"
                + "存在1条发票已登记，是否重新进行转出登记?", Host.pendingConfirm(list).message);
        // Declining opens nothing; pressing again and accepting passes only again to the dialog.
        Host.confirm(list, false);
        assertEquals(0, Host.forms(list).size());
        Host.item(list, "registered");
        Host.confirm(list, true);
        List<?> ids = (List<?>) Host.params(Host.lastForm(list)).get("invoicelist");
        assertEquals(List.of(again), ids.stream().map(o -> ((Number) o).longValue()).collect(Collectors.toList()));
    }

    @Test
    void registerWithBlankReasons() {
        View list = register(invoice(SPECIAL, null), invoice(SPECIAL, null));
        assertEquals("empty", Host.params(Host.lastForm(list)).get("reason"));
    }

    @Test
    void unregisterClearsRegisteredInvoices() {
        // reg carries all the registration fields; plain carries none.
        long reg = invoice(SPECIAL, "1", "real_transferdate", THIS_MONTH, "output_type", "1", "output_signtype", "1",
                "real_output_amount", new BigDecimal("8"));
        long plain = invoice(SPECIAL, "1");
        View list = node(String.valueOf(SPECIAL));
        Host.select(list, null, reg, plain);
        Host.item(list, "unregistered");
        // Unregistering clears the date, empties both types and zeroes the amount.
        DynamicObject row = Host.stored("rim_invoice", "real_transferdate,output_type,output_signtype,real_output_amount",
                new QFilter("id", "=", reg)).get(0);
        assertNull(row.get("real_transferdate"));
        assertEquals("", row.get("output_type"));
        assertEquals("", row.get("output_signtype"));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("real_output_amount")));
        // The success message counts the one selected invoice that was not registered.
        assertEquals("success: 取消登记成功。（其中1条发票未登记转出，无需取消）", last(list));
        Host.select(list, null, plain);
        Host.item(list, "unregistered");
        // A selection of unregistered invoices only yields a tip.
        assertEquals("tip: 所选发票未登记转出，无需取消。", last(list));
    }

    static String last(View v) {
        // Returns the latest message of the view.
        List<String> m = Host.messages(v);
        return m.get(m.size() - 1);
    }
}
