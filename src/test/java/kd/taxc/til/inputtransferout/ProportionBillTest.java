/*
 * Exercises the proportion bill for input-tax transfer-out: its form view, its recalculation from
 * seeded income, and its save, delete and submit operations. Each test seeds the standard orgs and
 * a transfer-out type, then writes income rows and input-tax invoices through seedIncome. It then
 * either drives the form through Host or calls OperationServiceHelper directly. The licence
 * refusal stops the form-level save, reset and delete, so stored state is checked through service
 * calls. Every expected amount comes from the same seed: income 100, 30 and 20, with input tax 60.
 */
package kd.taxc.til.inputtransferout;

import static kd.taxc.til.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** C9..C14: the proportion bill, behind the licence check that always refuses here. */
class ProportionBillTest {
    static final String BILL = "til_proportion_bill";
    /**
     * Exact text the host reports for the licence refusal; several assertions expect it in a list
     * together with other messages, in order.
     */
    static final String REFUSED = "error: 许可校验未通过：无法连接许可服务器，应用“tcvat”当前不可用。";
    /**
     * First day of the current month, fixed when the class loads; seeded income, invoices and bill
     * dates all use it, so recalculation finds them.
     */
    static final Date MONTH = DateUtils.getFirstDateOfMonth(new Date());
    /**
     * Id of the transfer-out type saved in setUp; tests set it on the bill before reading the
     * computed amounts.
     */
    long type;

    @BeforeEach
    void setUp() {
        standard(TAX_ORG);
        type = save("til_transferout_type", "number", "1").getLong("id");
    }

    /**
     * Reads a decimal field as plain text without trailing zeros, so 52.00 compares as "52";
     * toPlainString keeps 150 from printing as 1.5E+2 once the zeros are stripped.
     */
    static String dec(View v, String f) {
        return ((BigDecimal) Host.value(v, f)).stripTrailingZeros().toPlainString();
    }

    /** Income of the month (as account summaries or engine rows) and input tax 60 for the tax org. */
    void seedIncome(String entity, boolean draft) {
        // The isfromdraft1 flag of the apportion rule takes the draft argument; with false, the
        // bill's recalculation finds no income and total sales stay 0.
        save("tcvat_rule_apportion", "wfhfzclx", "1", "isfromdraft1", draft, "isfromdraft12", false);
        // Pairs of tax method type and tax amount give total sales of 150, of which types 4 and 3
        // make the 130 project sales; with input tax 60 the expected unablededucttax is 60 × 130 /
        // 150 = 52.
        Object[][] rows = {{"4", 100}, {"3", 30}, {"1", 20}};
        for (Object[] r : rows) {
            save(entity, "org", TAX_ORG, "taxperiod", DateUtils.formatMonth(MONTH), "bizdate", MONTH,
                    "taxmethodtype", r[0], "taxamount", new BigDecimal(r[1].toString()));
        }
        save("rim_invoice", "tax_org", TAX_ORG, "invoice_date", MONTH, "effective_tax_amount", new BigDecimal("60"));
    }

    /**
     * Opens the bill with the tax org set explicitly, the starting point of the recalculation
     * tests.
     */
    View bill() {
        View v = Host.open(BILL);
        Host.set(v, "org", TAX_ORG);
        return v;
    }

    @Test
    void newBillTakesAccountOrgForTaxMainOnly() {
        seedIncome("tcvat_account_summary", true);
        View v = Host.open(BILL);
        // Opening shows the licence refusal, yet the form still fills in the accounting org and
        // the first day of the month.
        assertEquals(List.of(REFUSED), Host.messages(v));
        assertEquals(ACCOUNTING_ORG, ((DynamicObject) Host.value(v, "accountorg")).getLong("id"));
        assertEquals(MONTH, Host.value(v, "transferoutdate"));
        Host.set(v, "transferouttype", type);
        assertEquals("52", dec(v, "unablededucttax"));
        // The licence stops the operation, so save returns null.
        assertNull(Host.operate(v, "save"));
        // A second org that is not a valid tax main; a user logged into it gets the tax-main error
        // before the licence one, and both org fields stay empty.
        org(4004L, "T02", false);
        Host.user(USER, "tester", 4004L);
        v = Host.open(BILL);
        assertEquals(List.of("error: 当前组织不是已审核且可用的税务主体，无法使用该应用。", REFUSED), Host.messages(v));
        assertNull(Host.value(v, "org"));
        assertNull(Host.value(v, "accountorg"));
        // With current org 0, the first message asks for a tax org to be chosen.
        Host.user(USER, "tester", 0L);
        assertEquals("error: 请先选择税务组织", Host.messages(Host.open(BILL)).get(0));
    }

    @Test
    void accountOrgPickerListsRelatedOrgsOnly() {
        // An extra org A02 gives the picker something to leave out: only the accounting org
        // related to the tax org is listed.
        org(3003L, "A02", true);
        View v = Host.open(BILL);
        // Without a tax org, the accountorg lookup opens nothing and an error asks for one.
        Host.set(v, "org", null);
        assertNull(Host.f7(v, "accountorg"));
        assertTrue(Host.messages(v).contains("error: 请先选择税务组织"));
        Host.set(v, "org", TAX_ORG);
        View lookup = Host.f7(v, "accountorg");
        assertEquals(List.of(ACCOUNTING_ORG), Host.listRows(lookup, null).stream().map(r -> r.getLong("id")).toList());
    }

    @Test
    void recalculatesFromAccountSummary() {
        seedIncome("tcvat_account_summary", true);
        View v = bill();
        Host.set(v, "transferouttype", type);
        assertEquals("52", dec(v, "unablededucttax"));
        assertEquals("150", dec(v, "totalsales"));
        assertEquals("130", dec(v, "projectsales"));
        assertEquals("success: 重新计算成功。", Host.messages(v).get(Host.messages(v).size() - 1));
    }

    @Test
    void recalculatesFromEngineWithoutSummaryAndNothingWithoutDraftFlag() {
        // Only engine income rows exist here, with no account summary, and recalculation still
        // yields 52.
        seedIncome("tcvat_engine_income", true);
        View v = bill();
        Host.set(v, "transferouttype", type);
        assertEquals("52", dec(v, "unablededucttax"));
        // Fresh standard data and a fresh type for the second case, where the draft flag is false
        // and totals stay 0.
        standard(TAX_ORG);
        type = save("til_transferout_type", "number", "1").getLong("id");
        seedIncome("tcvat_account_summary", false);
        v = bill();
        Host.set(v, "transferouttype", type);
        assertEquals("0", dec(v, "totalsales"));
    }

    @Test
    void periodAndManualFlagDriveRecalculation() {
        seedIncome("tcvat_account_summary", true);
        View v = bill();
        // A manually registered bill is not recalculated: total sales stay 0 until the flag is
        // cleared.
        Host.set(v, "manualregiste", true);
        Host.set(v, "transferouttype", type);
        assertEquals("0", dec(v, "totalsales"));
        Host.set(v, "manualregiste", false);
        assertEquals("150", dec(v, "totalsales"));
        // a date inside the month goes to its first day
        Host.set(v, "transferoutdate", DateUtils.addMonth(MONTH, -1));
        assertEquals("0", dec(v, "totalsales"));
        // Five days in is 5 × 86,400,000 ms after the first; the field snaps back to MONTH and the
        // 150 returns.
        Host.set(v, "transferoutdate", new Date(MONTH.getTime() + 5 * 86400000L));
        assertEquals(MONTH, Host.value(v, "transferoutdate"));
        assertEquals("150", dec(v, "totalsales"));
        // reset is an operation: the licence stops it
        assertNull(Host.operate(v, "reset"));
    }

    @Test
    void saveIsRefusedAndChecksTaxMainAndCopiesCallbackInfo() {
        org(4004L, "T02", false);
        seedIncome("tcvat_account_summary", true);
        View v = bill();
        Host.set(v, "billno", "B1");
        Host.set(v, "transferouttype", type);
        // The licence refuses save, yet callbackinfo already holds the computed unablededucttax as
        // JSON, and no bill row is stored.
        assertNull(Host.operate(v, "save"));
        assertTrue(((String) Host.value(v, "callbackinfo")).contains("\"unablededucttax\":52"));
        assertTrue(Host.stored(BILL, "id").isEmpty());
        // After switching to the invalid org 4004, save reports the licence refusal and then the
        // tax-org check.
        Host.set(v, "org", 4004L);
        Host.messages(v).clear();
        Host.operate(v, "save");
        assertEquals(List.of(REFUSED, "error: 当前税务组织未审核或不可用，无法执行当前操作。"), Host.messages(v));
    }

    /**
     * Saves a bill straight to the store, bypassing the form; the billno is built from the month's
     * millisecond time, so bills of two months get distinct numbers.
     */
    DynamicObject stored(Date month) {
        return save(BILL, "org", ref("bos_org", TAX_ORG), "transferoutdate", month,
                "transferouttype", ref("til_transferout_type", type), "billno", "P" + month.getTime());
    }

    @Test
    void deleteRefusedForDeclaredPeriod() {
        Date last = DateUtils.addMonth(MONTH, -1);
        // The previous month is marked declared for the tax org, so its bill may not be deleted.
        declared(TAX_ORG, last);
        DynamicObject decl = stored(last), open = stored(MONTH);
        assertNull(Host.operate(Host.openBill(BILL, decl.getPkValue(), java.util.Map.of()), "delete"));
        // A batch delete that holds one blocked bill fails as a whole and names the org and
        // period; both rows stay stored.
        OperationResult r = OperationServiceHelper.executeOperate("delete", BILL, new Object[]{decl.getPkValue(), open.getPkValue()}, OperateOption.create());
        assertFalse(r.isSuccess());
        assertEquals("组织【T01】，所属税期【" + DateUtils.formatMonth(last) + "】对应的申报表非暂存状态，不可删除。", r.getMessage());
        // the saved bill as the caller holds it, its date a plain Date
        assertEquals(r.getMessage(), OperationServiceHelper.executeOperate("delete", BILL, new DynamicObject[]{decl}, OperateOption.create()).getMessage());
        assertEquals(2, Host.stored(BILL, "id").size());
        // The open-period bill deletes on its own.
        assertTrue(OperationServiceHelper.executeOperate("delete", BILL, new Object[]{open.getPkValue()}, OperateOption.create()).isSuccess());
        assertEquals(1, Host.stored(BILL, "id").size());
    }

    @Test
    void submitRefusesDuplicateCombination() {
        stored(MONTH);
        // A new object with id 0 that carries the same org, period and type as the stored bill;
        // submit must reject the combination.
        DynamicObject dup = BusinessDataServiceHelper.newDynamicObject(BILL);
        dup.set("id", 0L);
        dup.set("org", ref("bos_org", TAX_ORG));
        dup.set("transferoutdate", MONTH);
        dup.set("transferouttype", ref("til_transferout_type", type));
        OperationResult r = OperationServiceHelper.executeOperate("submit", BILL, new DynamicObject[]{dup}, OperateOption.create());
        assertEquals("““税务组织”、“转出税期”、“进项转出类型”” 的组合值重复，请至少修改一项。", r.getMessage());
        // One month later the combination is unique, and submit stores a second bill.
        dup.set("transferoutdate", DateUtils.addMonth(MONTH, 1));
        assertTrue(OperationServiceHelper.executeOperate("submit", BILL, new DynamicObject[]{dup}, OperateOption.create()).isSuccess());
        assertEquals(2, Host.stored(BILL, "id").size());
    }
}
