/*
 * Tests the input-invoice project report: marking invoices with prepay projects, cancelling marks,
 * dividing tax across projects, flagging sub-package splits, and the drill-down link. Report rows
 * are built in memory by row, free and marked. act loads them into the report list, selects them
 * all and clicks a toolbar item. The plugin reads each row's projectid, fids, devideid,
 * devidestate and splitsign to decide whether to refuse. Stored links and division details are
 * checked through Host.stored, and said drains the messages, so each assertion sees only what the
 * latest actions printed.
 */
package kd.taxc.til.project;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.ReportColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.taxc.til.TestData;

class TilInputInvoiceSignRptPluginTest {
    private static final String RPT = "reportlistap";
    /**
     * Reports run under the accounting org; rows of TAX_ORG exercise the cross-org check.
     */
    private static final long ORG = TestData.ACCOUNTING_ORG;
    private long type;
    private long p1;
    private long p2;
    private View v;

    @BeforeEach
    void setUp() {
        TestData.standard(ORG);
        type = TestData.save("bd_invoicetype", "number", "T1", "issystem", "1").getLong("id");
        // Three projects: p1 is open and splittable, p2 is open and not splittable, and a closed
        // one is stored that the project picker must not list.
        p1 = TestData.save("tcvat_prepay_project_info", "org", ORG, "projectstatus", "open", "split", "1").getLong("id");
        p2 = TestData.save("tcvat_prepay_project_info", "org", ORG, "projectstatus", "open", "split", "0").getLong("id");
        TestData.save("tcvat_prepay_project_info", "org", ORG, "projectstatus", "close", "split", "1");
        v = Host.open("til_in_invoice_sign");
    }

    /** A report row: id, invoiceno N<id>, type T1, org, projectid, projectname, fids, devideid, devidestate, splitsign, taxamount. */
    private static DynamicObject row(long id, long org, String pids, String pnames, String fids, long devideid, String state, String split, String tax) {
        DynamicObject r = new DynamicObject(new DynamicObjectType("rpt"));
        Object[] kv = {"id", id, "invoiceno", "N" + id, "type", "T1", "org", org, "projectid", pids, "projectname", pnames,
            "fids", fids, "devideid", devideid, "devidestate", state, "splitsign", split, "taxamount", new BigDecimal(tax)};
        // kv holds key, value pairs, so the loop steps by two and sets kv[i] to kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    private DynamicObject free(long id) {
        // An unmarked row with no project, link or division, splitsign false and tax 10.
        return row(id, ORG, "", "", "", 0L, "", "false", "10");
    }

    /** A row marked with project p1 through a stored link, optionally divided. */
    private DynamicObject marked(long id, boolean divided, String split) {
        // Stores the link first, so its id becomes the row's fids; invoiceid is stored as text.
        long f = TestData.save("til_in_invoice_project", "invoiceid", String.valueOf(id), "project", p1, "split", split,
            "baseinvoicetype", TestData.ref("bd_invoicetype", type)).getLong("id");
        // A division detail is stored only when divided; otherwise devideid is 0 and devidestate
        // is empty.
        long d = divided ? TestData.save("til_devide_detail", "invoiceid", String.valueOf(id), "baseinvoicetype", TestData.ref("bd_invoicetype", type)).getLong("id") : 0L;
        return row(id, ORG, String.valueOf(p1), "P1", String.valueOf(f), d, divided ? "1" : "", split, "10");
    }

    private void act(String op, DynamicObject... rows) {
        Host.reportRows(v, RPT, List.of(rows));
        // Selects every loaded row, indices 0 to n - 1; with no rows the selection is empty, which
        // drives the nothing-selected tips.
        int[] sel = new int[rows.length];
        for (int i = 0; i < sel.length; i++) {
            sel[i] = i;
        }
        Host.reportSelect(v, RPT, sel);
        Host.item(v, op);
    }

    private List<String> said() {
        // Copies and then clears the view's messages, so each call returns only what arrived since
        // the previous one.
        List<String> m = new ArrayList<>(Host.messages(v));
        Host.messages(v).clear();
        return m;
    }

    private static int count(String entity) {
        // A 1 = 1 filter matches every stored row.
        return Host.stored(entity, "id", new QFilter("1", "=", 1)).size();
    }

    @Test
    void orgPickerShowsPermittedAccountingOrgsOnly() {
        assertEquals(List.of(ORG), Host.listRows(Host.filterF7(v, "orgs"), null).stream().map(r -> r.getLong("id")).toList());
        TestData.save("perm_userorg", "user", TestData.USER, "org", 0L, "allorg", true);
        // An allorg permission for the user widens the picker to two orgs.
        assertEquals(2, Host.listRows(Host.filterF7(v, "orgs"), null).size());
    }

    @Test
    void filterPanelDefaultsToTheCurrentOrgOrItsTaxOrg() {
        CommonFilterColumn orgs = (CommonFilterColumn) ((FilterContainer) Host.control(v, "filtercontainerap")).column("orgs");
        assertEquals(String.valueOf(ORG), orgs.getDefaultValue());
        assertFalse(orgs.isMulti());
        // The accounting-org user gets orgs defaulted to that org as a single choice; a user in
        // the tax org instead gets taxorgs defaulted and orgs left empty.
        Host.user(TestData.USER, "t", TestData.TAX_ORG);
        FilterContainer fc = Host.control(Host.open("til_in_invoice_sign"), "filtercontainerap");
        assertNull(fc.column("orgs").getDefaultValue());
        assertEquals(String.valueOf(TestData.TAX_ORG), fc.column("taxorgs").getDefaultValue());
        assertFalse(((CommonFilterColumn) fc.column("taxorgs")).isMulti());
    }

    @Test
    void markLinksEachInvoiceToEachPickedProject() {
        act("projectsign", free(11), free(12));
        View lookup = Host.lastForm(v);
        // The picker lists only the two open projects.
        assertEquals(List.of(p1, p2), Host.listRows(lookup, null).stream().map(r -> r.getLong("id")).toList());
        Host.returnRows(lookup, p1, p2);
        assertEquals(List.of("success: 操作成功"), said());
        List<DynamicObject> links = Host.stored("til_in_invoice_project", "invoiceid,project,baseinvoicetype.number", new QFilter("1", "=", 1));
        // Two invoices times two projects gives four links; the first links invoice 11 to p1 with
        // type T1.
        assertEquals(4, links.size());
        assertEquals("11|" + p1 + "|T1", links.get(0).getString("invoiceid") + "|" + links.get(0).get("project") + "|" + links.get(0).get("baseinvoicetype.number"));
        // A success refreshes the report once.
        assertEquals(1, v.getRefreshes());
        act("projectsign", free(13));
        // Closing the picker without returning rows stores nothing, so the count stays at 4.
        Host.close(Host.lastForm(v));
        assertEquals(4, count("til_in_invoice_project"));
    }

    @Test
    void markRefusesBadSelections() {
        act("projectsign");
        // Each act adds one message, in order: empty selection, rows of two orgs, a divided row, a
        // split row, then a mix of unmarked and marked rows.
        act("projectsign", free(11), row(12, TestData.TAX_ORG, "", "", "", 0L, "", "false", "1"));
        act("projectsign", marked(13, true, "false"));
        act("projectsign", marked(14, false, "true"));
        act("projectsign", free(11), marked(15, false, "false"));
        assertEquals(List.of("tip: 请选择需要操作的数据", "error: 请勿跨组织选择数据！", "error: N13发票已经分摊，请先取消分摊再进行操作！",
            "error: N14发票已经分包，请先取消分包再进行操作！", "error: 已有发票已归集至项目，请勿重复归集"), said());
        // No refused action opens the project picker.
        assertTrue(Host.forms(v).isEmpty());
    }

    @Test
    void cancelMarkDeletesLinksAndDivisionsAfterConfirm() {
        DynamicObject a = marked(11, true, "false");
        act("cancelprojectsign");
        // A mix that includes an unmarked row is refused, naming N12.
        act("cancelprojectsign", a, free(12));
        assertEquals(List.of("tip: 请先选择需要标识的数据行", "error: N12发票未标识，无需取消标识"), said());
        act("cancelprojectsign", a, marked(12, false, "false"));
        // Declining the confirm keeps both links.
        Host.confirm(v, false);
        assertEquals(2, count("til_in_invoice_project"));
        act("cancelprojectsign", a);
        // Confirming removes invoice 11's link and its division detail; invoice 12's link stays.
        Host.confirm(v, true);
        assertEquals(List.of("12"), Host.stored("til_in_invoice_project", "invoiceid", new QFilter("1", "=", 1)).stream().map(r -> r.getString("invoiceid")).toList());
        assertEquals(0, count("til_devide_detail"));
        assertTrue(said().contains("success: 取消成功！"));
    }

    @Test
    void divideOpensTheDivisionFormWithTheSelection() {
        String both = p1 + "," + p2;
        // Both rows carry the same two projects in a different order, and the divide accepts them
        // together.
        DynamicObject a = row(11, ORG, both, "P1,P2", "", 0L, "2", "false", "100.00");
        act("devide", a, row(12, ORG, p2 + "," + p1, "P2,P1", "", 0L, "2", "false", "250.50"));
        View d = Host.lastForm(v);
        Map<String, Object> p = Host.params(d);
        assertEquals("til_project_devide", d.getFormShowParameter().getFormId());
        // The form receives the summed tax, 100.00 + 250.50 = 350.50, and the first row's project
        // list.
        assertEquals(new BigDecimal("350.50"), p.get("selectsumtax"));
        assertEquals(both, p.get("projectid"));
        assertEquals(2, ((List<?>) p.get("invoices")).size());
        // Closing the division form with save_success reports success and refreshes once.
        Host.close(d, "save_success");
        assertEquals(List.of("success: 操作成功"), said());
        assertEquals(1, v.getRefreshes());
    }

    @Test
    void divideRefusesUnmarkedSingleOrDifferentProjects() {
        act("devide", free(11));
        // A marked row with a single project needs no division.
        act("devide", marked(12, false, "false"));
        // Rows 13 and 14 share p1 but differ in the second project, so they count as different
        // projects.
        act("devide", row(13, ORG, p1 + "," + p2, "P1,P2", "", 0L, "2", "false", "1"), row(14, ORG, p1 + ",9", "P1,P9", "", 0L, "2", "false", "1"));
        assertEquals(List.of("error: 请选择已经项目标识的数据！", "error: P1项目为单一项目，无需分摊，请重新选择！",
            "error: 所选数据归属于不同的项目，请勿同时操作！"), said());
        assertTrue(Host.forms(v).isEmpty());
    }

    @Test
    void cancelDivideDeletesTheDetailsAfterConfirm() {
        // The undivided row 12 blocks the whole selection, so row 11's detail is not deleted here.
        act("canceldevide", marked(11, true, "false"), marked(12, false, "false"));
        assertEquals(List.of("error: N12发票不存在分摊数据，无需取消分摊"), said());
        act("canceldevide", marked(13, true, "false"));
        // After the confirm only row 13's detail goes; row 11's remains, leaving 1.
        Host.confirm(v, true);
        assertEquals(1, count("til_devide_detail"));
        assertEquals(List.of("confirm: 取消分摊后，所选数据的分摊明细数据将被清空，确认取消分摊吗？", "success: 取消成功！"), said());
    }

    @Test
    void splitSetsAndCancelClearsTheLinkFlag() {
        DynamicObject a = marked(11, false, "false");
        // Split writes true onto the stored link of the selected row.
        act("splitinvoice", a);
        assertEquals("true", Host.stored("til_in_invoice_project", "split").get(0).getString("split"));
        // Cancel needs the row's splitsign to be true, and it writes false back to the link.
        a.set("splitsign", "true");
        act("cancelsplitinvoice", a);
        assertEquals("false", Host.stored("til_in_invoice_project", "split").get(0).getString("split"));
        assertEquals(List.of("success: 操作成功", "success: 取消成功！"), said());
        assertEquals(2, v.getRefreshes());
    }

    @Test
    void splitRefusesUnmarkedMultiSplitOrUnsplittableProjects() {
        DynamicObject b = marked(12, false, "false");
        // b's link points at p1, but the row names p2, which is stored with split 0, and the split
        // is refused.
        b.set("projectid", String.valueOf(p2));
        act("splitinvoice", free(11));
        act("splitinvoice", row(13, ORG, p1 + "," + p2, "P1,P2", "", 0L, "2", "false", "1"));
        act("splitinvoice", marked(14, false, "true"));
        act("splitinvoice", b);
        act("cancelsplitinvoice", marked(15, false, "false"));
        // Messages come in the order of the acts, each naming the invoice number where the check
        // has one.
        assertEquals(List.of("error: N11发票未进行项目标识，请先标识预缴项目名称", "error: N13发票用于多个项目，不支持分包标识",
            "error: N14所选择项目已标识分包，请勿重复操作", "error: N12操作失败，所关联项目不支持分包", "error: 所选择项目未标识分包，无需取消分包"), said());
    }

    @Test
    void linkOpensTheDivisionDetailReadOnly() {
        DynamicObject a = marked(11, true, "false");
        // A row whose type is "count" is a total line, and linking on it prints nothing.
        DynamicObject total = free(0);
        total.set("type", "count");
        Host.reportRows(v, RPT, List.of(a, free(12), total));
        Host.reportLink(v, RPT, 2, "invoiceno");
        Host.reportLink(v, RPT, 1, "invoiceno");
        assertEquals(List.of("tip: 所选择数据行不存在分摊明细"), said());
        Host.reportLink(v, RPT, 0, "invoiceno");
        BillShowParameter p = (BillShowParameter) Host.lastForm(v).getFormShowParameter();
        // Row 0 is divided, so the link opens its detail by devideid in VIEW status.
        assertEquals(List.of("til_devide_detail", a.getLong("devideid"), "VIEW"), List.of(p.getFormId(), p.getPkId(), p.getStatus().name()));
    }

    @Test
    void technicalColumnsAreHidden() {
        List<String> hidden = ((ReportList) Host.control(v, RPT)).getColumns().stream()
            .filter(c -> c.isHide()).map(c -> ((ReportColumn) c).getFieldKey()).toList();
        // Only these four columns are hidden, in this order.
        assertEquals(List.of("id", "projectid", "fids", "devideid"), hidden);
    }
}
