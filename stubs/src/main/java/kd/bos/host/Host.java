// Stand-in of the platform for running this project.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.form.Confirm;
import kd.bos.host.form.Importer;
import kd.bos.host.form.View;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Acting as a user on the stand-in platform, and reading back what came of it. All static; a form is a View.
 * user(userId, userName, orgId) - open(formId[, params]) - openBill(formId, pk, params)
 * set(view, field, value[, row]) - value(view, field[, row]) - click(view, key) - item(view, itemKey) - operate(view, opKey)
 * select(view, list, pks...) - selectAll / clearSelection(view, list) - entryRow(view, entry, row) - link(view, list, pk, field)
 * node(view, tree, nodeId) - tab(view, tab, item) - search(view, {column: value}) - f7 / filterF7(view, field) -> lookup view
 * confirm(view, ok) - answer(view, result) - close(view[, returnData]) - returnRows(lookup, pks...)
 * reportRows / reportSelect / reportLink(view, report, ...) - importRows(billFormId, rows, option) - upgrade(class) - service(...)
 * messages / pendingConfirm / forms / lastForm / params / state / listRows / listCells / entryCells(view, ...) - stored(entity, fields, filters...)
 */
public final class Host {
    private Host() {
    }

    /** Empties the store, the open state and the current user and org (between tests). */
    public static void reset() {
        kd.bos.host.data.Store.clear();
        user(0L, null, 0L);
    }

    public static void user(long userId, String userName, long orgId) {
        RequestContext c = RequestContext.get();
        c.setCurrUserId(userId);
        c.setUserId(String.valueOf(userId));
        c.setUserName(userName);
        c.setOrgId(orgId);
    }

    public static View open(String formId) {
        return open(formId, Map.of());
    }

    /** Opens a form by id with custom parameters; a list description opens as a list. */
    public static View open(String formId, Map<String, Object> params) {
        com.alibaba.fastjson.JSONObject d = FormDescriptions.form(formId);
        FormShowParameter p;
        if (d != null && "list".equals(d.getString("kind"))) {
            ListShowParameter l = new ListShowParameter();
            l.setBillFormId(d.getString("entity"));
            p = l;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        p.setCustomParams(params);
        return View.open(p, null);
    }

    public static View openBill(String formId, Object pk, Map<String, Object> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParams(params);
        return View.open(p, null);
    }

    public static void set(View v, String field, Object value) {
        v.act(() -> {
            v.getModel().setValue(field, value);
        });
    }

    public static void set(View v, String field, Object value, int row) {
        v.act(() -> {
            v.getModel().setValue(field, value, row);
        });
    }

    public static Object value(View v, String field) {
        return v.getModel().getValue(field);
    }

    public static Object value(View v, String field, int row) {
        return v.getModel().getValue(field, row);
    }

    /** A click on a button, a panel or a label (and the button's operation, if it has one). */
    public static void click(View v, String key) {
        v.act(() -> {
            v.click(key);
        });
    }

    /** A click on a toolbar item: beforeItemClick, itemClick, and the item's operation, if it has one. */
    public static void item(View v, String itemKey) {
        v.act(() -> {
            v.itemClick(itemKey);
        });
    }

    /** Runs an operation on the form; null when cancelled or when it threw a business exception. */
    public static OperationResult operate(View v, String opKey) {
        OperationResult[] r = new OperationResult[1];
        v.act(() -> r[0] = v.invokeOperation(opKey));
        return r[0];
    }

    public static void select(View v, String listKey, Object... pks) {
        v.act(() -> {
            list(v, listKey).select(pks);
        });
    }

    public static void selectAll(View v, String listKey) {
        v.act(() -> {
            list(v, listKey).selectAll();
        });
    }

    public static void clearSelection(View v, String listKey) {
        v.act(() -> {
            list(v, listKey).userClearSelection();
        });
    }

    public static void entryRow(View v, String entryKey, int row) {
        v.act(() -> {
            ((EntryGrid) v.control(entryKey, false)).selectRows(row);
        });
    }

    public static void link(View v, String listKey, Object pk, String field) {
        v.act(() -> {
            v.hyperlink(listKey == null ? v.mainListKey() : listKey, pk, field);
        });
    }

    public static void node(View v, String treeKey, String nodeId) {
        v.act(() -> {
            ((TreeView) v.control(treeKey, false)).treeNodeClick(null, nodeId);
        });
    }

    public static void tab(View v, String tabKey, String itemKey) {
        v.act(() -> {
            ((Tab) v.control(tabKey, false)).select(itemKey);
        });
    }

    public static void search(View v, Map<String, Object> values) {
        v.act(() -> {
            v.search(values);
        });
    }

    public static View f7(View v, String field) {
        return f7(v, field, -1);
    }

    /** An F7 on a basedata field: the lookup list opened (null when cancelled); returnRows on it sets the field. */
    public static View f7(View v, String field, int row) {
        View[] r = new View[1];
        v.act(() -> r[0] = v.f7(field, row));
        return r[0];
    }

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
        v.act(() -> {
            v.answer(result);
        });
    }

    public static void close(View v) {
        v.act(() -> {
            v.close();
        });
    }

    public static void close(View v, Object returnData) {
        v.act(() -> {
            v.returnDataToParent(returnData);
            v.close();
        });
    }

    /** Picks rows in a lookup list and closes it, returning them. */
    public static void returnRows(View lookup, Object... pks) {
        BillList l = lookup.mainList();
        l.select(pks);
        ListSelectedRowCollection rows = l.getSelectedRows();
        close(lookup, rows);
    }

    public static void reportRows(View v, String reportKey, List<DynamicObject> rows) {
        ((ReportList) v.control(reportKey, false)).setRows(rows);
    }

    public static void reportSelect(View v, String reportKey, int... rows) {
        ((ReportList) v.control(reportKey, false)).getEntryState().setSelectedRows(rows);
    }

    public static void reportLink(View v, String reportKey, int row, String field) {
        v.act(() -> {
            ((ReportList) v.control(reportKey, false)).hyperLinkClick(row, field);
        });
    }

    /** Imports parsed rows into a bill; returns the logs. */
    public static List<String> importRows(String billFormId, List<Map<String, Object>> rows, Map<String, Object> option) {
        return Importer.run(billFormId, rows, option, new ArrayList<>());
    }

    public static UpgradeResult upgrade(String className) throws ReflectiveOperationException {
        IUpgradeService s = (IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance();
        return s.beforeExecuteSqlWithResult(null, null, null, null);
    }

    public static Object service(String appId, String serviceName, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("taxc", appId, serviceName, method, args);
    }

    public static List<String> messages(View v) {
        return v.getMessages();
    }

    public static Confirm pendingConfirm(View v) {
        return v.getPendingConfirm();
    }

    public static List<View> forms(View v) {
        return v.getChildren();
    }

    public static View lastForm(View v) {
        return v.getChildren().isEmpty() ? null : v.getChildren().get(v.getChildren().size() - 1);
    }

    public static Map<String, Object> params(View v) {
        return v.getFormShowParameter().getCustomParams();
    }

    /** A control's state: visible, enable, mustinput, metadata as the plug-ins set them. */
    public static Map<String, Object> state(View v, String key) {
        return v.state(key);
    }

    public static <T extends Control> T control(View v, String key) {
        return v.getControl(key);
    }

    public static DynamicObjectCollection listRows(View v, String listKey) {
        return list(v, listKey).getRows();
    }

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
