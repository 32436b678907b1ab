// Stand-in of the platform for running this project.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.data.Store;
import kd.bos.host.form.Confirm;
import kd.bos.host.form.Importer;
import kd.bos.host.form.View;
import kd.bos.host.service.CodeRuleService;
import kd.bos.host.service.LogService;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Acting as a user on the stand-in platform, and reading back what came of it; all static, a shown form is a View.
 * A business exception out of a plug-in during an action becomes an "error: ..." message on the view.
 * Act: reset, user, open, openBill, set, click, item, operate, select, selectAll, clearSelection, entryRow, link, node,
 * tab, search, f7, filterF7, confirm, answer, close, returnRows, reportRows, reportSelect, reportLink, importRows,
 * upgrade, service. Read: value, messages, pendingConfirm, forms, lastForm, params, state, control, listRows,
 * listCells, entryCells, stored.
 */
public final class Host {
    private Host() {
    }

    /** Empties the store and the kept logs and numbers, and sets the default user back. */
    public static void reset() {
        Store.clear();
        LogService.clear();
        CodeRuleService.clear();
        user(1L, "user", 0L);
    }

    public static void user(long userId, String userName, long orgId) {
        RequestContext c = RequestContext.get();
        c.setCurrUserId(userId);
        c.setUserId(String.valueOf(userId));
        c.setUserName(userName);
        c.setOrgId(orgId);
    }

    /** Opens a form by id with custom parameters; a list description opens as a list. */
    public static View open(String formId, Map<String, Object> params) {
        JSONObject d = FormDescriptions.form(formId);
        FormShowParameter p = new FormShowParameter();
        if (d != null && "list".equals(d.getString("kind"))) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(d.getString("entity"));
        }
        p.setFormId(formId);
        p.setCustomParams(params);
        return View.open(p, null);
    }

    public static View open(String formId) {
        return open(formId, Map.of());
    }

    /** Opens a bill on a stored row. */
    public static View openBill(String formId, Object pk, Map<String, Object> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParams(params);
        return View.open(p, null);
    }

    public static void set(View v, String field, Object value) {
        v.act(() -> v.getModel().setValue(field, value));
    }

    public static void set(View v, String field, Object value, int row) {
        v.act(() -> v.getModel().setValue(field, value, row));
    }

    /** A click on a button, a panel or a label (and the button's operation, if it has one). */
    public static void click(View v, String key) {
        v.act(() -> v.click(key));
    }

    /** A click on a toolbar item: beforeItemClick, itemClick, and the item's operation, if it has one. */
    public static void item(View v, String itemKey) {
        v.act(() -> v.itemClick(itemKey));
    }

    /** Runs an operation on the form; null when cancelled or when it threw a business exception. */
    public static OperationResult operate(View v, String opKey) {
        OperationResult[] r = new OperationResult[1];
        v.act(() -> r[0] = v.invokeOperation(opKey));
        return r[0];
    }

    /** Selects list rows by primary key (a row click for the last); listKey null is the form's main list. */
    public static void select(View v, String listKey, Object... pks) {
        v.act(() -> list(v, listKey).select(pks));
    }

    public static void selectAll(View v, String listKey) {
        v.act(() -> list(v, listKey).selectAll());
    }

    public static void clearSelection(View v, String listKey) {
        v.act(() -> list(v, listKey).userClearSelection());
    }

    public static void entryRow(View v, String entryKey, int row) {
        v.act(() -> ((EntryGrid) v.control(entryKey, false)).selectRows(row));
    }

    /** A click on a list cell's link. */
    public static void link(View v, String listKey, Object pk, String field) {
        v.act(() -> v.hyperlink(listKey == null ? v.mainListKey() : listKey, pk, field));
    }

    public static void node(View v, String treeKey, String nodeId) {
        v.act(() -> ((TreeView) v.control(treeKey, false)).treeNodeClick(null, nodeId));
    }

    public static void tab(View v, String tabKey, String itemKey) {
        v.act(() -> ((Tab) v.control(tabKey, false)).select(itemKey));
    }

    /** A search with the filter panel: values by column field, one value or a collection. */
    public static void search(View v, Map<String, Object> values) {
        v.act(() -> v.search(values));
    }

    /** An F7 on a basedata field: the lookup list opened (null when cancelled); returnRows on it sets the field. */
    public static View f7(View v, String field, int row) {
        View[] r = new View[1];
        v.act(() -> r[0] = v.f7(field, row));
        return r[0];
    }

    public static View f7(View v, String field) {
        return f7(v, field, -1);
    }

    /** An F7 on a filter-panel column: the lookup list opened, or null when cancelled. */
    public static View filterF7(View v, String column) {
        View[] r = new View[1];
        v.act(() -> r[0] = v.filterF7(column));
        return r[0];
    }

    /** Answers the pending confirm: OK (an OK-only box) or Yes when ok, else Cancel (No for a yes/no box). */
    public static void confirm(View v, boolean ok) {
        Confirm c = v.getPendingConfirm();
        MessageBoxOptions o = c == null ? null : c.options;
        answer(v, ok ? o == MessageBoxOptions.OK ? MessageBoxResult.OK : MessageBoxResult.Yes
                : o == MessageBoxOptions.YesNo || o == MessageBoxOptions.YesNoCancel ? MessageBoxResult.No : MessageBoxResult.Cancel);
    }

    public static void answer(View v, MessageBoxResult result) {
        v.act(() -> v.answer(result));
    }

    public static void close(View v) {
        v.act(v::close);
    }

    /** Returns data to the parent and closes: the parent's closedCallBack gets it. */
    public static void close(View v, Object returnData) {
        v.act(() -> {
            v.returnDataToParent(returnData);
            v.close();
        });
    }

    /** Picks rows in a lookup list and closes it, returning them. */
    public static void returnRows(View lookup, Object... pks) {
        lookup.act(() -> lookup.mainList().select(pks));
        close(lookup, lookup.mainList().getSelectedRows());
    }

    /** Hands rows to a report list (the report's query is not part of the project). */
    public static void reportRows(View v, String reportKey, List<DynamicObject> rows) {
        ((ReportList) v.control(reportKey, false)).setRows(rows);
    }

    public static void reportSelect(View v, String reportKey, int... rows) {
        ((ReportList) v.control(reportKey, false)).getEntryState().setSelectedRows(rows);
    }

    public static void reportLink(View v, String reportKey, int row, String field) {
        v.act(() -> ((ReportList) v.control(reportKey, false)).hyperLinkClick(row, field));
    }

    /** Imports parsed rows into a bill (basedata as {importprop, value}, entries as lists); returns the logs. */
    public static List<String> importRows(String billFormId, List<Map<String, Object>> rows, Map<String, Object> option) {
        return Importer.run(billFormId, rows, option, new ArrayList<>());
    }

    public static UpgradeResult upgrade(String className) throws ReflectiveOperationException {
        return ((IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance()).beforeExecuteSqlWithResult(null, null, null, null);
    }

    public static Object service(String appId, String serviceName, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("taxc", appId, serviceName, method, args);
    }

    public static Object value(View v, String field) {
        return v.getModel().getValue(field);
    }

    public static Object value(View v, String field, int row) {
        return v.getModel().getValue(field, row);
    }

    /** Notifications, messages, confirms and operation results, in order, as "kind: text". */
    public static List<String> messages(View v) {
        return v.getMessages();
    }

    public static Confirm pendingConfirm(View v) {
        return v.getPendingConfirm();
    }

    /** The forms a view showed, in order (with their parameters: getFormShowParameter()). */
    public static List<View> forms(View v) {
        return v.getChildren();
    }

    public static View lastForm(View v) {
        return v.getChildren().isEmpty() ? null : v.getChildren().get(v.getChildren().size() - 1);
    }

    public static Map<String, Object> params(View v) {
        return v.getFormShowParameter().getCustomParams();
    }

    /** A control's state as the plug-ins set it: visible, enable, mustinput, metadata. */
    public static Map<String, Object> state(View v, String key) {
        return v.state(key);
    }

    public static <T extends Control> T control(View v, String key) {
        return v.getControl(key);
    }

    public static DynamicObjectCollection listRows(View v, String listKey) {
        return list(v, listKey).getRows();
    }

    /** The list's shown cells by column key, after packageData. */
    public static List<Map<String, Object>> listCells(View v, String listKey) {
        return list(v, listKey).getCells();
    }

    public static List<Map<String, Object>> entryCells(View v, String entryKey) {
        return ((EntryGrid) v.control(entryKey, true, "entry")).cells();
    }

    public static DynamicObjectCollection stored(String entity, String fields, QFilter... filters) {
        return QueryServiceHelper.query(entity, fields, filters);
    }

    private static BillList list(View v, String key) {
        return (BillList) v.control(key == null ? v.mainListKey() : key, false);
    }
}
