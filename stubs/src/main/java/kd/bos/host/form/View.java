// Stand-in of the platform for running this project.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormDescriptions;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A form shown by the stand-in: its plug-ins, model, controls, and what it showed. */
public class View implements IListView {
    private static final AtomicLong PAGES = new AtomicLong();
    private final FormShowParameter parameter;
    private final View parent;
    private final JSONObject desc;
    private final Map<String, JSONObject> described;
    private final String kind;
    private final String entity;
    private final FormModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final Cache cache = new Cache();
    private final List<String> messages = new ArrayList<>();
    private final List<View> children = new ArrayList<>();
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final List<QFilter> panelFilters = new ArrayList<>();
    private Confirm pending;
    private Object returnData;
    private boolean closed;
    private String f7Field;
    private int f7Row = -1;
    private int refreshes;

    public View(FormShowParameter p, View parent) {
        this.parameter = p;
        this.parent = parent;
        if (p.getPageId() == null) {
            p.setPageId("page" + PAGES.incrementAndGet());
        }
        String id = p.getDescriptionId();
        desc = id == null ? null : FormDescriptions.form(id);
        described = id == null ? new LinkedHashMap<>() : FormDescriptions.controls(id);
        kind = desc != null && desc.getString("kind") != null ? desc.getString("kind") : p instanceof ListShowParameter ? "list" : "form";
        String e = desc == null ? null : desc.getString("entity");
        if (e == null && p instanceof ListShowParameter) {
            e = ((ListShowParameter) p).getBillFormId();
        }
        entity = e != null ? e : id;
        if (p.getAppId() == null && desc != null) {
            p.setAppId(desc.getString("app"));
        }
        Map<String, JSONObject> fields = new LinkedHashMap<>();
        described.forEach((k, d) -> {
            if (FormDescriptions.isData(d)) {
                fields.put(k, d);
            }
        });
        model = new FormModel(isList() || entity == null ? String.valueOf(id) : entity, fields);
        model.setListener(this::propertyChanged);
    }

    public static View open(FormShowParameter p, View parent) {
        View v = new View(p, parent);
        if (parent != null) {
            parent.children.add(v);
        }
        v.act(v::start);
        return v;
    }

    /** Runs a user's action: a business exception out of a plug-in reaches the user as an error message. */
    public void act(Runnable action) {
        try {
            action.run();
        } catch (KDException e) {
            note("error", e.getMessage());
        }
    }

    private void start() {
        JSONArray names = desc == null ? null : desc.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            IFormPlugin plugin = (IFormPlugin) Operations.create(names.getString(i));
            plugin.setView(this);
            plugins.add(plugin);
        }
        EventObject e = new EventObject(this);
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject row = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
        if (row != null) {
            model.loadData(row);
            fire(p -> p.afterLoadData(e));
        } else {
            fire(p -> p.afterCreateNewData(e));
        }
        if ("report".equals(kind)) {
            for (Control c : all(ReportList.class)) {
                CreateColumnEvent ce = new CreateColumnEvent(c, ((ReportList) c).getColumns());
                fire(AbstractReportFormPlugin.class, p -> p.afterCreateColumn(ce));
            }
        }
        List<Control> filters = all(FilterContainer.class);
        filters.forEach(c -> initFilter((FilterContainer) c));
        if (filters.isEmpty() && isList()) {
            initFilter(null);
        }
        FilterContainer panel = filterContainer();
        if (panel != null) {
            List<Map<String, List<Object>>> defaults = new ArrayList<>();
            for (FilterColumn c : panel.getCommonFilterColumns()) {
                if (c.getDefaultValue() != null && !c.getDefaultValue().isEmpty()) {
                    defaults.add(Map.of("FieldName", List.of(c.getFilterField()), "Value", List.of(c.getDefaultValue())));
                }
            }
            panelFilters.addAll(new FilterModel().getCommonFilterParameter(defaults).getQFilters());
        }
        if (isList()) {
            control(mainListKey(), false);
        }
        all(BillList.class).forEach(c -> ((BillList) c).refresh());
        fire(p -> p.afterBindData(e));
    }

    private void fire(Consumer<IFormPlugin> event) {
        fire(IFormPlugin.class, event);
    }

    private <T> void fire(Class<T> type, Consumer<T> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (type.isInstance(p)) {
                event.accept(type.cast(p));
            }
        }
    }

    private void propertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public boolean isList() {
        return "list".equals(kind);
    }

    // ---- controls

    private List<Control> all(Class<?> type) {
        List<Control> list = new ArrayList<>();
        for (String key : described.keySet()) {
            Control c = control(key, false);
            if (type.isInstance(c)) {
                list.add(c);
            }
        }
        for (Control c : controls.values()) {
            if (type.isInstance(c) && !list.contains(c)) {
                list.add(c);
            }
        }
        return list;
    }

    public String mainListKey() {
        for (Map.Entry<String, JSONObject> d : described.entrySet()) {
            if ("billlist".equals(d.getValue().getString("kind"))) {
                return d.getKey();
            }
        }
        return "billlistap";
    }

    public BillList mainList() {
        return (BillList) control(mainListKey(), false);
    }

    /** The control of a key; an undescribed key gives null, or with create a control of the default kind. */
    public Control control(String key, boolean create) {
        return control(key, create, "button");
    }

    public Control control(String key, boolean create, String defaultKind) {
        Control c = controls.get(key);
        if (c != null) {
            return c;
        }
        JSONObject d = described.get(key);
        if (d == null && isList() && key.equals(mainListKey())) {
            d = new JSONObject();
            d.put("key", key);
            d.put("kind", "billlist");
        }
        if (d == null && !create) {
            return null;
        }
        String k = d == null ? defaultKind : d.getString("kind");
        if ("billlist".equals(k) && d.getString("entity") == null) {
            d = (JSONObject) d.clone();
            d.put("entity", entity);
        }
        c = make(k);
        c.init(this, key, d);
        controls.put(key, c);
        return c;
    }

    private static Control make(String kind) {
        switch (String.valueOf(kind)) {
            case "field":
                return new FieldEdit();
            case "combo":
                return new ComboEdit();
            case "basedata":
                return new BasedataEdit();
            case "daterange":
                return new DateRangeEdit();
            case "entry":
                return new EntryGrid();
            case "toolbar":
                return new Toolbar();
            case "billlist":
                return new BillList();
            case "tree":
                return new TreeView();
            case "tab":
                return new Tab();
            case "filter":
                return new FilterContainer();
            case "filtergrid":
                return new FilterGrid();
            case "label":
                return new Label();
            case "reportlist":
                return new ReportList();
            case "chart":
                return new PointLineChart();
            case "panel":
                return new Container();
            default:
                return new Button();
        }
    }

    public List<Control> topControls() {
        List<Control> list = new ArrayList<>();
        described.forEach((k, d) -> {
            if (d.getString("entry") == null) {
                list.add(control(k, false));
            }
        });
        return list;
    }

    public Map<String, Object> state(String key) {
        return states.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    // ---- lists and filters

    /** The filters a list gets from its form: the list parameter's and the filter panel's defaults (until a search). */
    public List<QFilter> baseFilters(BillList list) {
        List<QFilter> base = new ArrayList<>();
        if (list.getKey().equals(mainListKey())) {
            if (parameter instanceof ListShowParameter) {
                base.addAll(((ListShowParameter) parameter).getListFilterParameter().all());
            }
            base.addAll(panelFilters);
        }
        return base;
    }

    public void fireSetFilter(BillList list, SetFilterEvent e) {
        if (isList() && list.getKey().equals(mainListKey())) {
            fire(IListPlugin.class, p -> p.setFilter(e));
        }
    }

    public ListDataProvider createProvider(BillList list) {
        BeforeCreateListDataProviderArgs a = new BeforeCreateListDataProviderArgs(list);
        a.setListDataProvider(new ListDataProvider());
        if (isList() && list.getKey().equals(mainListKey())) {
            fire(IListPlugin.class, p -> p.beforeCreateListDataProvider(a));
        }
        return a.getListDataProvider() != null ? a.getListDataProvider() : new ListDataProvider();
    }

    private FilterContainer filterContainer() {
        List<Control> list = all(FilterContainer.class);
        return list.isEmpty() ? null : (FilterContainer) list.get(0);
    }

    private void initFilter(FilterContainer fc) {
        FilterContainerInitEvent ev = new FilterContainerInitEvent(fc == null ? this : fc,
                fc == null ? new ArrayList<>() : fc.getCommonFilterColumns());
        if (fc != null) {
            fc.fireInit(ev);
        }
        fire(IListPlugin.class, p -> p.filterContainerInit(new FilterContainerInitArgs(ev)));
        fire(AbstractReportFormPlugin.class, p -> p.filterContainerInit(ev, queryParam));
    }

    /** A search with the filter panel: values by column field (one value or a collection). */
    public void search(Map<String, Object> values) {
        panelFilters.clear();
        FilterContainer fc = filterContainer();
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        Map<String, List<Object>> chosen = new LinkedHashMap<>();
        values.forEach((field, v) -> {
            List<Object> vs = v == null ? new ArrayList<>() : v instanceof Collection ? new ArrayList<>((Collection<?>) v) : new ArrayList<>(List.of(v));
            FilterColumn col = fc == null ? null : fc.column(field);
            if (col instanceof CommonFilterColumn) {
                ((CommonFilterColumn) col).setSelectedValues(vs);
            } else {
                chosen.put(field, vs);
            }
        });
        if (fc != null) {
            initFilter(fc);
            for (FilterColumn c : fc.getCommonFilterColumns()) {
                if (c instanceof CommonFilterColumn && !((CommonFilterColumn) c).getSelectedValues().isEmpty()) {
                    chosen.put(c.getFilterField(), ((CommonFilterColumn) c).getSelectedValues());
                }
            }
        }
        chosen.forEach((f, vs) -> {
            Map<String, List<Object>> m = new LinkedHashMap<>();
            m.put("FieldName", new ArrayList<>(List.of(f)));
            m.put("Value", vs);
            custom.add(m);
        });
        Map<String, List<Map<String, List<Object>>>> fv = new LinkedHashMap<>();
        fv.put("customfilter", custom);
        fv.put("fastfilter", new ArrayList<>());
        fv.put("schemefilter", new ArrayList<>());
        SearchClickEvent se = new SearchClickEvent(fc == null ? this : fc, fv, new FilterModel());
        boolean handled = fc != null && fc.hasSearchListeners();
        if (fc != null) {
            fc.fireSearch(se);
        }
        for (IFormPlugin p : plugins) {
            handled |= p instanceof IListPlugin && overrides(p, "filterContainerSearchClick", FilterContainerSearchClickArgs.class);
        }
        fire(IListPlugin.class, p -> p.filterContainerSearchClick(new FilterContainerSearchClickArgs(se)));
        if (!handled && isList()) {
            BillList main = mainList();
            main.setFilterParameter(new FilterModel().getCommonFilterParameter(custom));
            main.clearSelection();
            main.refresh();
        }
    }

    private static boolean overrides(Object o, String method, Class<?> arg) {
        try {
            Class<?> c = o.getClass().getMethod(method, arg).getDeclaringClass();
            return c != AbstractListPlugin.class && c != IListPlugin.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Override
    public ControlFilters getControlFilters() {
        ControlFilters filters = new ControlFilters();
        FilterContainer fc = filterContainer();
        if (fc != null) {
            for (FilterColumn c : fc.getCommonFilterColumns()) {
                if (c instanceof CommonFilterColumn && !((CommonFilterColumn) c).getSelectedValues().isEmpty()) {
                    filters.getFilters().put(c.getFilterField(), new ControlFilter(c.getFilterField(), ((CommonFilterColumn) c).getSelectedValues()));
                }
            }
        }
        return filters;
    }

    /** A click on a list cell's link: the list plug-ins' billListHyperLinkClick, else the bill opens. */
    public void hyperlink(String listKey, Object pk, String field) {
        BillList l = (BillList) control(listKey, false);
        ListSelectedRow row = l.focus(pk);
        int i = l.rowOf(pk);
        HyperLinkClickArgs a = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(l, field, i, l.getRows().get(i), row));
        fire(IListPlugin.class, p -> p.billListHyperLinkClick(a));
        if (!a.isCancel()) {
            BillShowParameter b = new BillShowParameter();
            b.setFormId(l.getEntityId());
            b.setPkId(pk);
            b.setStatus(OperationStatus.VIEW);
            showForm(b);
        }
    }

    /** An F7 on a basedata field: beforeF7Select, then the lookup list opens; closing it with rows sets the field. */
    public View f7(String field, int row) {
        Control c = control(field, false);
        ListShowParameter p = ShowFormHelper.createShowListForm(c == null ? null : c.getDescription().getString("entity"), false);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, property(field), row, p);
        if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).fireBeforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        View child = new View(p, this);
        child.f7Field = field;
        child.f7Row = row;
        children.add(child);
        child.act(child::start);
        return child;
    }

    /** An F7 on a filter-panel column: the filter F7 events, then the lookup list opens. */
    public View filterF7(String field) {
        FilterContainer fc = filterContainer();
        FilterColumn col = fc == null ? null : fc.column(field);
        ListShowParameter p = ShowFormHelper.createShowListForm(col == null ? null : col.getEntityId(), true);
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fc, field, p.getBillFormId(), p);
        if (fc != null) {
            fc.fireF7(e);
        }
        fire(IListPlugin.class, l -> l.filterContainerBeforeF7Select(e));
        fire(AbstractReportFormPlugin.class, r -> r.filterContainerBeforeF7Select(e));
        if (e.isCancel()) {
            return null;
        }
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        return open(p, this);
    }

    private IDataEntityProperty property(String field) {
        IDataEntityProperty p = model.getDataEntity().getDataEntityType().getProperty(field);
        return p != null ? p : new FieldProp(field, Object.class);
    }

    // ---- clicks and operations

    public void click(String key) {
        Control c = control(key, true);
        c.click();
        if (c instanceof Button && ((Button) c).getOperationKey() != null) {
            invokeOperation(((Button) c).getOperationKey());
        }
    }

    public void itemClick(String itemKey) {
        Toolbar bar = null;
        String op = null;
        for (Control c : all(Toolbar.class)) {
            String o = ((Toolbar) c).operationOf(itemKey);
            if (o != null && bar == null) {
                bar = (Toolbar) c;
                op = o;
            }
        }
        if (bar == null) {
            bar = (Toolbar) control("toolbarap", true, "toolbar");
            op = "";
        }
        if (bar.itemClick(itemKey, op) && !op.isEmpty()) {
            invokeOperation(op);
        }
    }

    /** Runs an operation as the form does: beforeDoOperation, the operation, afterDoOperation; null when cancelled. */
    public OperationResult invokeOperation(String opKey) {
        FormOperate op = new FormOperate(this, opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        DynamicObject[] data = isList() ? Operations.load(entity, getSelectedRows().getPrimaryKeyValues())
                : new DynamicObject[] {model.getDataEntity()};
        OperationResult r = Operations.execute(opKey, entity, data, OperateOption.create());
        if (r.isSuccess() && isList() && "delete".equals(opKey) && mainList() != null) {
            mainList().clearSelection();
            mainList().refresh();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, r);
        fire(p -> p.afterDoOperation(after));
        if (r.isShowMessage() && (!r.isSuccess() || r.getMessage() != null)) {
            showOperationResult(r);
        }
        return r;
    }

    // ---- confirms, children, closing

    public void answer(MessageBoxResult result) {
        Confirm c = pending;
        if (c == null) {
            throw new IllegalStateException("no confirm pending on " + parameter.getFormId());
        }
        pending = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, c.getCallBackId(), result, c.customValue);
        IFormPlugin target = c.listener == null ? null : c.listener.getPlugin();
        if (target != null) {
            target.confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    public Confirm getPendingConfirm() {
        return pending;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<View> getChildren() {
        return children;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public int getRefreshes() {
        return refreshes;
    }

    /**
     * Every notification, message, confirm, operation result and error caught by act only ends up
     * here, as "kind: text" in messages, for getMessages to read. The platform shows them to the
     * user on the client.
     */
    private void note(String kind, String text) {
        messages.add(kind + ": " + text);
    }

    private void closedCallBack(CloseCallBack cb, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
        if (cb.getPlugin() != null) {
            cb.getPlugin().closedCallBack(e);
            return;
        }
        fire(p -> {
            if (p.getClass().getName().equals(cb.getClassName())) {
                p.closedCallBack(e);
            }
        });
    }

    // ---- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return cache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) control(key, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getRootControl() {
        FormRoot root = new FormRoot();
        root.init(this, parameter.getFormId(), desc);
        return (T) root;
    }

    /**
     * Only IFormController, or a supertype of Controller, is served, as a new Controller each
     * time. Any other service type gives null in this stub, while the platform also serves others,
     * such as the client view proxy.
     */
    @Override
    public <T> T getService(Class<T> type) {
        return type.isAssignableFrom(Controller.class) ? type.cast(new Controller(this)) : null;
    }

    /**
     * Visibility is only recorded in the key's state map here. The platform sends it to the
     * client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            state(k).put("visible", visible);
        }
    }

    /**
     * Enablement is only recorded in the key's state map here. The platform sends it to the
     * client.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            state(k).put("enable", enable);
        }
    }

    @Override
    public void showErrorNotification(String message) {
        note("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        note("success", message);
    }

    /**
     * The delay is ignored in this stub. On the platform it sets how long the notification stays
     * on screen.
     */
    @Override
    public void showSuccessNotification(String message, int delay) {
        note("success", message);
    }

    @Override
    public void showTipNotification(String message) {
        note("tip", message);
    }

    @Override
    public void showMessage(String message) {
        note("message", message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        note("operation", String.valueOf(result));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, listener, buttonNames, null);
    }

    /**
     * The confirm type is dropped, and a second confirm replaces one that is still unanswered. No
     * callback fires until answer is called, while on the platform confirmCallBack fires when the
     * user clicks a button.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames, String customValue) {
        pending = new Confirm(message, detail, options, listener, buttonNames, customValue);
        note("confirm", message);
    }

    /**
     * The child view is built and its plug-ins run through afterBindData before showForm returns.
     * On the platform, the form is opened on the client.
     */
    @Override
    public void showForm(FormShowParameter p) {
        open(p, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        fire(IFormPlugin::destory);
        if (parent == null) {
            return;
        }
        if (f7Field != null && returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            parent.model.setValue(f7Field, ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue(), f7Row);
        }
        if (parameter.getCloseCallBack() != null) {
            parent.closedCallBack(parameter.getCloseCallBack(), returnData);
        }
    }

    @Override
    public void refresh() {
        refreshes++;
        all(BillList.class).forEach(c -> ((BillList) c).refresh());
        all(ReportList.class).forEach(c -> ((ReportList) c).refresh());
    }

    /**
     * Does nothing in this stub. The platform pushes the control's current value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Does nothing in this stub. The platform pushes the entry row's current values to the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    /**
     * The metadata is only kept in the key's state map. The platform applies it to the control on
     * the client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        state(key).put("metadata", metadata);
    }

    /**
     * Does nothing in this stub. The platform sends the other view's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    // ---- IListView

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        BillList l = isList() ? mainList() : null;
        return l == null ? new ListSelectedRowCollection() : l.getSelectedRows();
    }

    @Override
    public String toString() {
        return parameter.getFormId() + "(" + getPageId() + ")";
    }
}
