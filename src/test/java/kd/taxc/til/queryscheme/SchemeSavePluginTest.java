/*
 * Tests the query-condition scheme form, where a user saves named filter values as plans, picks
 * one from an entry list, and sets or clears a single default. Each test resets the host and logs
 * in user 100. seed stores two schemes of that user, with A as default, plus one of user 200, so
 * listings show that other users' plans are kept apart. Actions run as form operations, and their
 * effect is read back from the stored plans, the entry rows, field values and button visibility.
 */
package kd.taxc.til.queryscheme;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.host.form.View;
import kd.bos.orm.query.QFilter;

class SchemeSavePluginTest {
    private static final String FORM = "til_query_condition";

    @BeforeEach
    void setUp() {
        Host.reset();
        // User 100 in org 1; the listed schemes are those created by this user.
        Host.user(100L, "u", 1L);
    }

    private static View open() {
        return Host.open(FORM);
    }

    private static void save(View v, String name, String value) {
        // schemes are listed newest first: keep each save's modify time apart
        for (long t = System.currentTimeMillis(); System.currentTimeMillis() == t; ) {
            Thread.onSpinWait();
        }
        Host.set(v, "schemename", name);
        Host.set(v, "filtervalue", value);
        // savescheme stores the typed name and filter value: it updates when the name matches the
        // scheme being edited, and otherwise creates a plan.
        Host.operate(v, "savescheme");
    }

    private static List<DynamicObject> plans() {
        // Reads every stored plan, of all users.
        return Host.stored("til_query_condition_plan", "id,name,isdefault,formid,creator", new QFilter("1", "=", 1));
    }

    private static long id(String name) {
        // Id of the first stored plan with that name.
        return Host.stored("til_query_condition_plan", "id", new QFilter("name", "=", name)).get(0).getLong("id");
    }

    private static List<Object> names(View v) {
        // Names in the scheme entry list, top to bottom.
        return Host.entryCells(v, "scheme_entry").stream().map(c -> c.get("schemename_entry")).toList();
    }

    private static Object visible(View v, String key) {
        // Visibility recorded for a control, such as a button.
        return Host.state(v, key).get("visible");
    }

    /** Two schemes of user 100, "A" (fa) made default, then "B" (fb); and one of another user. */
    private static void seed() {
        View v = open();
        save(v, "A", "fa");
        Host.operate(v, "setdefault");
        save(v, "B", "fb");
        // Switches to user 200 for one scheme and then back, so user 100's list must leave O out.
        Host.user(200L, "w", 1L);
        save(open(), "O", "fo");
        Host.user(100L, "u", 1L);
    }

    @Test
    void opensWithOwnSchemesAndAppliesTheDefault() {
        seed();
        View v = open();
        // User 200's O is absent, and the default A is applied to the filter and the name.
        assertEquals(List.of("A", "B"), names(v));
        assertEquals("fa", Host.value(v, "filtervalue"));
        assertEquals("A", Host.value(v, "schemename"));
        assertEquals(true, visible(v, "canceldefault"));
        assertEquals(false, visible(v, "setdefault"));
        // Applying the default does not mark the model as changed.
        assertFalse(v.getModel().getDataChanged());
    }

    @Test
    void withoutDefaultNothingIsSelectedAndButtonsStayHidden() {
        View v = open();
        save(v, "A", "fa");
        View w = open();
        assertEquals(List.of("A"), names(w));
        // With no default, no scheme is applied, and the delete and set-default buttons stay
        // hidden.
        assertNull(Host.value(w, "filtervalue"));
        assertEquals(false, visible(w, "deletescheme"));
        assertEquals(false, visible(w, "setdefault"));
    }

    @Test
    void givenSchemeIdIsPreselectedInsteadOfTheDefault() {
        seed();
        // The schemeid parameter takes priority over the default A; B is not default, so
        // set-default shows.
        View v = Host.open(FORM, Map.of("schemeid", String.valueOf(id("B"))));
        assertEquals("fb", Host.value(v, "filtervalue"));
        assertEquals(true, visible(v, "setdefault"));
    }

    @Test
    void clickingASchemeFillsTheForm() {
        seed();
        View v = open();
        // Row 1 is B: clicking loads its filter and name and shows delete and set-default, but not
        // cancel-default.
        Host.entryRow(v, "scheme_entry", 1);
        assertEquals("fb", Host.value(v, "filtervalue"));
        assertEquals("B", Host.value(v, "schemename"));
        assertEquals(true, visible(v, "deletescheme"));
        assertEquals(true, visible(v, "setdefault"));
        assertEquals(false, visible(v, "canceldefault"));
        assertFalse(v.getModel().getDataChanged());
    }

    @Test
    void saveCreatesUpdatesAndSavesAsOnRename() {
        View v = open();
        save(v, "A", "fa");
        DynamicObject a = plans().get(0);
        assertEquals(List.of("A", FORM, 100L), List.of(a.get("name"), a.get("formid"), a.getLong("creator")));
        assertEquals(List.of("A"), names(v));
        // The same name updates the existing plan in place, keeping its id and a single plan.
        save(v, "A", "fa2");
        assertEquals(1, plans().size());
        assertEquals(a.getLong("id"), id("A"));
        // A new name creates a second plan, and A keeps fa2.
        save(v, "C", "fc");
        assertEquals(List.of("C", "A"), names(v));
        assertEquals(2, plans().size());
        View w = open();
        Host.entryRow(w, "scheme_entry", 1);
        assertEquals("fa2", Host.value(w, "filtervalue"));
        Host.entryRow(w, "scheme_entry", 0);
        assertEquals("fc", Host.value(w, "filtervalue"));
    }

    @Test
    void saveRefusesEmptyOrDuplicateNameOfTheSameUser() {
        seed();
        View v = open();
        save(v, "", "x");
        Host.operate(v, "addscheme");
        // After addscheme the form edits a new scheme, so reusing B collides with the stored B.
        save(v, "B", "x");
        assertEquals(List.of("error: 保存方案失败，名称不能为空。", "error: 保存方案失败，B: “名称” 重复。"), Host.messages(v));
        // O belongs to user 200, so user 100 may use the name, and a fourth plan is stored.
        save(v, "O", "x");
        assertEquals(List.of("O", "A", "B"), names(v));
        assertEquals(4, plans().size());
    }

    @Test
    void deleteRemovesTheSelectedSchemeThenShowsTheFirst() {
        seed();
        View v = open();
        // The default A is selected on open, so it is deleted first; the form then shows the first
        // remaining scheme, B.
        Host.operate(v, "deletescheme");
        assertEquals(List.of("B"), names(v));
        assertEquals("fb", Host.value(v, "filtervalue"));
        assertEquals(List.of("B", "O"), plans().stream().map(p -> p.get("name")).sorted().toList());
        // Deleting the last scheme empties the list and the filter and hides delete.
        Host.operate(v, "deletescheme");
        assertTrue(names(v).isEmpty());
        assertNull(Host.value(v, "filtervalue"));
        assertEquals(false, visible(v, "deletescheme"));
    }

    @Test
    void actionsOnNoSelectedSchemeOnlyTip() {
        seed();
        View v = open();
        // Row -1 clears the selection; each action then only tips, and the stored plans stay
        // unchanged.
        Host.entryRow(v, "scheme_entry", -1);
        Host.operate(v, "deletescheme");
        Host.operate(v, "setdefault");
        Host.operate(v, "canceldefault");
        assertEquals(List.of("tip: 请先选择方案。", "tip: 请先选择方案。", "tip: 请先选择方案。"), Host.messages(v));
        assertEquals(3, plans().size());
        assertEquals(true, Host.stored("til_query_condition_plan", "isdefault", new QFilter("name", "=", "A")).get(0).get("isdefault"));
    }

    @Test
    void addStartsEmptyAndTheNextSaveIsANewScheme() {
        seed();
        View v = open();
        Host.set(v, "filtervalue", "changed");
        // addscheme clears the filter, the name and the filter grid rows, even after an edit.
        Host.operate(v, "addscheme");
        assertNull(Host.value(v, "filtervalue"));
        assertEquals("", Host.value(v, "schemename"));
        assertEquals(0, ((FilterGrid) Host.control(v, "filter")).getValue().getFilterRow().size());
        // A save after addscheme is a new scheme, so the existing name A is refused.
        save(v, "A", "new");
        assertEquals("error: 保存方案失败，A: “名称” 重复。", Host.messages(v).get(0));
        save(v, "N", "fn");
        assertEquals(List.of("N", "A", "B"), names(v));
        Host.entryRow(v, "scheme_entry", 1);
        assertEquals("fa", Host.value(v, "filtervalue"));
    }

    @Test
    void resetRestoresDefaultsAndHidesSchemeButtons() {
        seed();
        View v = open();
        // Reset clears the filter and hides the scheme buttons but keeps the list.
        Host.operate(v, "resetcheme");
        assertNull(Host.value(v, "filtervalue"));
        assertEquals(false, visible(v, "deletescheme"));
        assertEquals(false, visible(v, "canceldefault"));
        assertEquals(List.of("A", "B"), names(v));
    }

    @Test
    void setDefaultMovesTheFlagAndCancelClearsIt() {
        seed();
        View v = open();
        Host.entryRow(v, "scheme_entry", 1);
        Host.operate(v, "setdefault");
        // The default moves: A's entry flag is false, B's is true, and only B is default in
        // storage.
        assertEquals(List.of(false, true), List.of(Host.value(v, "isdefaultscheme_entry", 0), Host.value(v, "isdefaultscheme_entry", 1)));
        assertEquals(List.of("B"), Host.stored("til_query_condition_plan", "name", new QFilter("isdefault", "=", true)).stream().map(p -> p.get("name")).toList());
        assertEquals(true, visible(v, "canceldefault"));
        assertEquals(false, visible(v, "setdefault"));
        Host.operate(v, "canceldefault");
        assertTrue(Host.stored("til_query_condition_plan", "name", new QFilter("isdefault", "=", true)).isEmpty());
        assertEquals(false, Host.value(v, "isdefaultscheme_entry", 1));
        assertEquals(true, visible(v, "setdefault"));
        // With the default cleared, a newly opened form applies no filter.
        assertNull(Host.value(open(), "filtervalue"));
    }

    @Test
    void closingWithChangesAsksFirst() {
        seed();
        View v = open();
        Host.entryRow(v, "scheme_entry", 1);
        // Selecting a row loads a scheme without marking changes, so close goes through.
        Host.close(v);
        assertTrue(v.isClosed());
        View w = open();
        Host.set(w, "filtervalue", "edited");
        // An edited filter makes close ask first; declining keeps the form open, and accepting
        // closes it.
        Host.close(w);
        assertFalse(w.isClosed());
        assertTrue(Host.pendingConfirm(w).message.startsWith("检测到您有更改内容"));
        Host.confirm(w, false);
        assertFalse(w.isClosed());
        Host.close(w);
        Host.confirm(w, true);
        assertTrue(w.isClosed());
    }
}
