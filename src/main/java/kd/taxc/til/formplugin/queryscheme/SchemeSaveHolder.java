/*
 * Saves, lists and restores per-user query filter schemes for a form: the form's whole data entity
 * is serialized to JSON and stored in a til_query_condition_plan record, whose list is shown in
 * the scheme_entry grid. Selecting a row deserializes the stored JSON and writes its values back
 * into the header and entry grids. Add, reset, delete and default-toggling reuse that restore
 * path. State is shared through the view's page cache keys "isinit", "initschemestr" and
 * "isAddSchemeCacheKey" and the isAddScheme flag. setDefaultScheme must run before resetScheme or
 * addScheme so the initial snapshot exists. The ISchemeSavePlugin hooks forward to the form's
 * other enabled plugins that implement that interface.
 */
package kd.taxc.til.formplugin.queryscheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.til.common.util.TilCommonUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holder bound to one form view; each public action reads and writes that view's model, grid
 * controls and page cache, and persists through the til_query_condition_plan entity.
 */
public class SchemeSaveHolder implements ISchemeSavePlugin {

    /**
     * 表单id
     */
    private String formId;
    /**
     * Form whose model, controls and page cache every method reads and writes.
     */
    private IFormView view;

    /**
     * Replaces the id taken from the constructor; the new value feeds the duplicate-name filter,
     * the save lock key, the list query and the entity type used in toDynamicObject.
     */
    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * 是否为新增方案，新增时过滤字段取默认值
     */
    private boolean isAddScheme = false;

    /**
     * 记录需要移除初始化的实体
     */
    private Set<String> removeEntities = new HashSet<String>(16);

    /**
     * The form id is the extend name of the model's data entity type, so schemes are keyed by the
     * form that owns this holder.
     */
    public SchemeSaveHolder(IFormView view) {
        this.view = view;
        DynamicObject dataEntityDyc = this.view.getModel().getDataEntity(true);
        formId = dataEntityDyc.getDataEntityType().getExtendName();
    }

    /**
     * Fills scheme_entry from getSaveSchemeListDataExt, which returns either the first extending
     * plugin's list or the current user's own schemes; an empty or null list returns early and
     * leaves the existing rows unchanged.
     */
    public void initSchemesList() {
        // 获取方案列表
        DynamicObjectCollection schemeDycs = this.getSaveSchemeListDataExt(view);

        if (CollectionUtils.isEmpty(schemeDycs)) {
            return;
        }

        TableValueSetter vs = new TableValueSetter();
        vs.addField("schemeid_entry");
        vs.addField("schemename_entry");
        vs.addField("isdefaultscheme_entry");

        for (DynamicObject item : schemeDycs) {

            // Each row carries id, name and default flag, in the same order as the three fields
            // added to the setter above.
            Object schemeId = item.getLong("id");
            Object schemeName = item.getString("name");
            Object isdefaultScheme = item.getString("isdefault");
            vs.addRow(schemeId, schemeName, isdefaultScheme);
        }
        // Rows are rebuilt between beginInit and endInit so the bulk delete and create raise no
        // change events.
        view.getModel().beginInit();
        view.getModel().deleteEntryData("scheme_entry");

        int rowCount = vs.getCount();
        // Keeps batchCreateNewEntryRow from being called with zero rows.
        if (rowCount != 0) {
            ((AbstractFormDataModel) view.getModel()).batchCreateNewEntryRow("scheme_entry", vs);
        }
        view.getModel().endInit();
        // Init mode does not push the new rows to the client, so the grid is refreshed explicitly.
        view.updateView("scheme_entry");
    }

    /**
     * Runs once per page: any non-null "isinit" value in the cache means this has already run, and
     * an empty grid also skips it.
     */
    public void setDefaultScheme() {
        String isInit = view.getPageCache().get("isinit");
        int entryRowCount = this.view.getModel().getEntryRowCount("scheme_entry");
        if (isInit != null || entryRowCount < 1) {
            return;
        }
        EntryGrid entryGrid = view.getControl("scheme_entry");
        // The list query orders by "isdefault desc", so any default scheme is at row 0, and only
        // that row needs checking.
        Boolean isDefault = (Boolean) view.getModel().getValue("isdefaultscheme_entry", 0);
        if (isDefault) {
            entryGrid.selectRows(0);
        }
        // 把暂未设置的方案作为初始方案，以便”重置”
        view.getPageCache().put("isinit", "");
        // The form's current values, taken before any scheme is applied, become the
        // "initschemestr" snapshot that resetScheme and addScheme restore.
        DynamicObject formDataEntityDyc = this.view.getModel().getDataEntity(true);
        String schemeStr = this.toJson(formDataEntityDyc);
        view.getPageCache().put("initschemestr", schemeStr);
        return;
    }

    /**
     * 1.判断是新建还是已保存方案，若是修改则隐藏并删除原来的
     * 2.保存当前的界面数据
     * 3.select，并且更新界面
     */
    public DynamicObject saveScheme() {

        // Works out whether this is a new or an edited scheme, builds and saves the record under a
        // lock, then rewrites the grid row so the saved scheme sits at the top and is selected.
        DynamicObject formDataEntityDyc = this.view.getModel().getDataEntity(true);
        int currentRow = this.view.getModel().getEntryCurrentRowIndex("scheme_entry");
        Object selSchemeId = this.view.getModel().getValue("schemeid_entry", currentRow);
        Boolean isDefault = (Boolean) this.view.getModel().getValue("isdefaultscheme_entry", currentRow);
        // 1-未选中已保存方案或处于新增状态，则为新方案
        boolean isNew = selSchemeId == null || selSchemeId.equals(0L)
                || this.view.getPageCache().get("isAddSchemeCacheKey") != null;
        // 2.如果是保存“修改后的方案”，先校验名称是否有修改，有则认为是新方案
        String setSchemeName = formDataEntityDyc.getString("schemename");
        // Compared with the name field: for example, selected row "A" and name field "B" makes the
        // save a new scheme "B", and row "A" stays in the grid.
        Object entrySchemeName = this.view.getModel().getValue("schemename_entry", currentRow);

        if (!setSchemeName.equals(entrySchemeName)) {
            isNew = true;
        }
        // For an edit, the loaded record is overwritten in place. For a new scheme, a fresh record
        // with a pre-generated id is built.
        DynamicObject schemeDyc = this.buildSchemeDyc(selSchemeId, isNew);

        // 保存方案扩展处理
        this.saveSchemeDynaDealExt(view, schemeDyc);

        // The lock key is the form id plus the scheme name, so two saves of the same name on the
        // same form cannot both pass the duplicate check before either one is stored.
        String lockKey = this.formId + schemeDyc.getString("name");
        // try-with-resources releases the lock even when the name check or the save throws, and in
        // that case the grid is left unchanged.
        try (DLock lock = DLock.create(lockKey, "til_ncpjsdk-QuerySchemeHolder");) {
            // The name check and the save both run while the lock is held; outside it, another
            // save could insert the same name between them.
            lock.lock();
            // 如有同名方案，抛出异常
            this.checkHasSameNameScheme(schemeDyc);
            // 保存方案
            this.invokeSaveScheme(schemeDyc);
        }

        // new，删除界面中的，保存数据后会插入新的方案数据至列表
        if (!isNew) {
            // 删除“原方案”数据
            this.view.getModel().deleteEntryRow("scheme_entry", currentRow);
        }

        // Row index where the saved scheme is written: the only row when the grid is empty,
        // otherwise a row inserted at the top.
        int index;
        DynamicObjectCollection formSchemeDycs = formDataEntityDyc.getDynamicObjectCollection("scheme_entry");
        // The collection is read after the old row was removed, so editing the only scheme leads
        // to createNewEntryRow instead of an insert.
        if (formSchemeDycs.isEmpty()) {
            index = view.getModel().createNewEntryRow("scheme_entry");
        } else {
            index = 0;
            this.view.getModel().insertEntryRow("scheme_entry", index);
        }

        // 设置默认值
        if (!isNew) {
            // Only an edit carries over the default flag captured before saving; a new scheme's
            // row keeps the field's default value.
            this.view.getModel().setValue("isdefaultscheme_entry", isDefault, index);
        }
        this.view.getModel().setValue("schemename_entry", schemeDyc.get("name"), index);
        this.view.getModel().setValue("schemeid_entry", schemeDyc.getPkValue(), index);
        EntryGrid entryGrid = this.view.getControl("scheme_entry");
        // Selecting the row lets later delete, default and cancel actions, which read the current
        // or selected row, act on the scheme just saved.
        entryGrid.selectRows(index);
        this.view.getPageCache().remove("isAddSchemeCacheKey");
        // The values just written are marked as unchanged, so the grid edits do not appear as
        // unsaved form changes.
        this.view.getModel().setDataChanged(false);
        return schemeDyc;
    }

    /**
     * Asks every other enabled plugin that implements ISchemeSavePlugin; the first false returned
     * stops the loop, and with no such plugin the result is true.
     */
    @Override
    public boolean checkDataChangedExt() {

        List<Plugin> plugins = view.getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            // 排除当前插件
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !SchemeSavePlugin.class.getName().equals(className)) {
                // An object is obtained from the class name on every call, so extension state does
                // not carry between hook calls.
                Object pagePlugin = TilCommonUtil.newInstance(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    boolean checkDataChangedExt = ((ISchemeSavePlugin) pagePlugin).checkDataChangedExt();
                    if (!checkDataChangedExt) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Each extension gets the same scheme record in turn and may change it; saveScheme calls this
     * before the lock and the duplicate-name check, so changes to the name affect both.
     */
    @Override
    public void saveSchemeDynaDealExt(IFormView view, DynamicObject schemeDyna) {

        List<Plugin> plugins = view.getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            // 排除当前插件
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !SchemeSavePlugin.class.getName().equals(className)) {
                Object pagePlugin = TilCommonUtil.newInstance(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    ((ISchemeSavePlugin) pagePlugin).saveSchemeDynaDealExt(view, schemeDyna);
                }
            }
        }
    }

    /**
     * Starts from the always-true filter "1 = 1" so extension filters can be ANDed on; null
     * results are skipped. Plugins are skipped by this holder's runtime class name rather than by
     * SchemeSavePlugin's name.
     */
    @Override
    public QFilter checkSchemeNameQfilter(IFormView view) {

        List<Plugin> plugins = view.getFormShowParameter().getFormConfig().getPlugins();
        QFilter qFilter = new QFilter("1", "=", 1);
        for (Plugin plugin : plugins) {
            // 排除当前插件
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !this.getClass().getName().equals(className)) {
                Object pagePlugin = TilCommonUtil.newInstance(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    QFilter qFilterExt = ((ISchemeSavePlugin) pagePlugin).checkSchemeNameQfilter(view);
                    if (qFilterExt != null) {
                        qFilter.and(qFilterExt);
                    }
                }
            }
        }
        return qFilter;
    }

    /**
     * Forwards the after-select event to the other enabled plugins that implement the interface.
     */
    @Override
    public void afterSelScheme() {

        List<Plugin> plugins = view.getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            // 排除当前插件
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !this.getClass().getName().equals(className)) {
                Object pagePlugin = TilCommonUtil.newInstance(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    ((ISchemeSavePlugin) pagePlugin).afterSelScheme();
                }
            }
        }
    }

    /**
     * The extensions receive the holder's own view, not the iFormView argument.
     */
    @Override
    public void selectSchemeDealExt(DynamicObject dbFormDataDyc, IFormView iFormView) {
        List<Plugin> plugins = view.getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            // 排除当前插件
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !SchemeSavePlugin.class.getName().equals(className)) {
                Object pagePlugin = TilCommonUtil.newInstance(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    ((ISchemeSavePlugin) pagePlugin).selectSchemeDealExt(dbFormDataDyc, view);
                }
            }
        }
    }

    /**
     * Forwards to each other enabled plugin that implements the interface, passing the holder's
     * own view.
     */
    @Override
    public void beforeSaveSchemeExt(IFormView iFormView) {
        List<Plugin> plugins = view.getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            // 排除当前插件
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !SchemeSavePlugin.class.getName().equals(className)) {
                Object pagePlugin = TilCommonUtil.newInstance(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    ((ISchemeSavePlugin) pagePlugin).beforeSaveSchemeExt(view);
                }
            }
        }
    }

    /**
     * The first enabled extension's list is returned as is, even null or empty, and later plugins
     * are not consulted; only when none exists does the current user's own list apply.
     */
    @Override
    public DynamicObjectCollection getSaveSchemeListDataExt(IFormView iFormView) {

        List<Plugin> plugins = view.getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            // 排除当前插件
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !SchemeSavePlugin.class.getName().equals(className)) {
                Object pagePlugin = TilCommonUtil.newInstance(className);
                if (pagePlugin instanceof ISchemeSavePlugin) {
                    return ((ISchemeSavePlugin) pagePlugin).getSaveSchemeListDataExt(iFormView);
                }
            }
        }
        return this.getSchemeDycsByUser();
    }

    /**
     * 判断是否已有同名方案，有则抛出异常
     *
     * @param schemeDyc
     */
    private void checkHasSameNameScheme(DynamicObject schemeDyc) {
        // An empty or null name is rejected before the query, so no scheme is saved without a
        // name.
        String name = schemeDyc.getString("name");
        if (StringUtils.isEmpty(name)) {
            throw new KDBizException(ResManager.loadKDString("保存方案失败，名称不能为空。", "SchemeSaveHolder_0", "taxc-til"));
        }
        // A duplicate means same form, same name, a different id and the current user as creator,
        // narrowed further by extension filters. Excluding the record's own id lets an edit be
        // saved again under its unchanged name.
        QFilter formIdFilter = new QFilter("formid", "=", formId);
        formIdFilter.and("name", "=", name);
        formIdFilter.and("id", "!=", schemeDyc.getPkValue());
        formIdFilter.and("creator", "=", UserServiceHelper.getCurrentUserId());
        // 方案名称查询过滤
        QFilter qFilter = this.checkSchemeNameQfilter(view);
        formIdFilter.and(qFilter);

        boolean isHasSameNameScheme = QueryServiceHelper.exists("til_query_condition_plan", formIdFilter.toArray());
        if (isHasSameNameScheme) {
            String msg = ResManager.loadKDString("保存方案失败，%s: “名称” 重复。", "SchemeSaveHolder_1", "taxc-til");
            msg = String.format(msg, schemeDyc.getString("name"));
            throw new KDBizException(msg);
        }
    }

    /**
     * Runs the platform "save" operation on the single record and turns any failure into one
     * KDBizException message.
     */
    private void invokeSaveScheme(DynamicObject schemeDyc) {
        OperateOption option = OperateOption.create();
        // 跳过权限控制
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("save", "til_query_condition_plan", new DynamicObject[] { schemeDyc }, option);
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            // Each error or validation message goes on its own line.
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                msg.append(operror.getMessage()).append('\n');
            }

            // A failed result with no individual messages still reports its overall message.
            if (errors.isEmpty()) {
                msg.append(result.getMessage()).append('\n');
            }
            throw new KDBizException(String.format(ResManager.loadKDString("保存方案失败，%s", "SchemeSaveHolder_2", "taxc-til"), msg.toString()));
        }
    }

    /**
     * Builds the record to persist: a new one for new schemes, or the stored one reloaded by id
     * for edits. A new record is created if no record with that id is found.
     */
    private DynamicObject buildSchemeDyc(Object selSchemeId, boolean isNew) {
        // 在保存前获取，因为下列过程会覆掉
        int currentRow = view.getModel().getEntryCurrentRowIndex("scheme_entry");
        Boolean isDefault = (Boolean) this.view.getModel().getValue("isdefaultscheme_entry", currentRow);

        DynamicObject formDataEntityDyc = this.view.getModel().getDataEntity(true);
        String name = formDataEntityDyc.getString("schemename");
        DynamicObject schemeDyc;

        // -------------------------------- 组织/修改/查询方案 数据 -------------------------------------------
        if (isNew) {
            schemeDyc = this.createSchemeDyc(name);
        } else {
            // ------------------------------ 更新方案数据 ---------------------------
            DynamicObject[] schemeDycs = BusinessDataServiceHelper.load(new Object[] { selSchemeId }, EntityMetadataCache.getDataEntityType("til_query_condition_plan"));
            if (schemeDycs.length > 0) {
                schemeDyc = schemeDycs[0];
            } else {
                schemeDyc = this.createSchemeDyc(name);
            }
        }
        // The snapshot is taken from the whole form entity, including entry grids, and stored in
        // schemestr_tag, which setScheme later reads back.
        String schemeStr = this.toJson(formDataEntityDyc);
        schemeDyc.set("name", name);
        // 表单ID
        schemeDyc.set("formid", formId);
        // 组织
        schemeDyc.set("org", RequestContext.get().getOrgId());
        // 修改人为当前用户
        schemeDyc.set("modifier", RequestContext.get().getCurrUserId());
        // 已保存的方案更新修改时间
        if (schemeDyc.getDataEntityState().getFromDatabase()) {
            // Only records loaded from the database get a new modify time; new records already got
            // it in createSchemeDyc.
            schemeDyc.set("modifytime", new Date());
        }

        schemeDyc.set("schemestr_tag", schemeStr);
        // 是否默认，只有修改才会存在脏数据
        if (!isNew) {
            // A new record's isdefault is not set here, so it keeps its entity default.
            schemeDyc.set("isdefault", isDefault);
        }
        return schemeDyc;
    }

    /**
     * Acts on the first selected grid row only; with no selection nothing is deleted.
     */
    public void deleteScheme() {
        int[] selectRows = view.<EntryGrid>getControl("scheme_entry").getSelectRows();
        if (selectRows.length < 1) {
            return;
        }
        int currentRow = selectRows[0];
        // The id is read before the row is removed, because afterwards that index may hold another
        // scheme.
        Long schemeId = (Long) view.getModel().getValue("schemeid_entry", currentRow);
        view.getModel().deleteEntryRow("scheme_entry", currentRow);
        // The grid row is removed first and then the record is deleted by id.
        DeleteServiceHelper.delete("til_query_condition_plan", new QFilter[] { new QFilter("id", "=", schemeId) });

        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("scheme_entry");
        // When no schemes remain, the form goes back to the initial snapshot; otherwise the top
        // row is selected.
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.resetScheme();
        } else {
            EntryGrid entryGrid = view.<EntryGrid>getControl("scheme_entry");
            entryGrid.selectRows(0);
        }
    }

    /**
     * Clears the grid selection and restores the initial snapshot with field default values. The
     * "isAddSchemeCacheKey" cache entry makes the next saveScheme treat the save as new even if a
     * row is still current.
     */
    public void addScheme() {
        isAddScheme = true;
        EntryGrid entryGrid = view.<EntryGrid>getControl("scheme_entry");
        entryGrid.selectRows(-1);
        this.resetScheme();
        view.getPageCache().put("isAddSchemeCacheKey", "");
    }

    /**
     * Loads the "initschemestr" snapshot (an empty object of the form type if none was cached).
     * Because isAddScheme is set first, each matched field gets its metadata default value instead
     * of the snapshot value.
     */
    public void resetScheme() {
        isAddScheme = true;
        String filterSchemeStr = view.getPageCache().get("initschemestr");
        DynamicObject dbFormDataDyc = this.toDynamicObject(filterSchemeStr);
        this.setDbValueFomValue(dbFormDataDyc);
        // With no saved scheme selected, delete and default buttons have nothing to act on, so
        // they are hidden.
        view.setVisible(Boolean.FALSE, new String[] { "deletescheme" });
        view.setVisible(Boolean.FALSE, new String[] { "setdefault" });
        view.setVisible(Boolean.FALSE, new String[] { "canceldefault" });
        view.updateView("filtersplit");
    }

    /**
     * 默认该方案，同时取消其他默认方案
     */
    public void defaultScheme() {
        // Marks the current row as the only default, both in the database and in the grid.
        int currentRow = view.getModel().getEntryCurrentRowIndex("scheme_entry");
        Object selSchemeId = view.getModel().getValue("schemeid_entry", currentRow);
        this.setOtherSchemeNotDefault(selSchemeId);
        view.getModel().setValue("isdefaultscheme_entry", Boolean.TRUE, currentRow);
        // 修改当前默认
        view.updateView("isdefaultscheme_entry", currentRow);
        // Shows "cancel default" and hides "set default" to match the new state.
        this.setButtonView(Boolean.TRUE);
        view.getModel().setDataChanged(false);
    }

    /**
     * 取消默认方案
     */
    public void cancelScheme() {
        // Loads the current row's record, clears its default flag and saves it, then mirrors the
        // change in the grid.
        int currentRow = view.getModel().getEntryCurrentRowIndex("scheme_entry");
        Object selSchemeId = view.getModel().getValue("schemeid_entry", currentRow);
        DynamicObject currentScheme = BusinessDataServiceHelper.loadSingle(selSchemeId, EntityMetadataCache.getDataEntityType("til_query_condition_plan"));
        currentScheme.set("isdefault", Boolean.FALSE);
        SaveServiceHelper.update(currentScheme);
        view.getModel().setValue("isdefaultscheme_entry", Boolean.FALSE, currentRow);
        // 修改默认
        view.updateView("isdefaultscheme_entry", currentRow);
        this.setButtonView(Boolean.FALSE);
        view.getModel().setDataChanged(false);
    }

    /**
     * Refreshes each named control in turn.
     */
    private void updateViews(String... fields) {
        for (String field : fields) {
            view.updateView(field);
        }
    }

    /**
     * New scheme record: the number mirrors the name, the creator and both timestamps are set to
     * the current user and time, and status is "C" with enable "1".
     */
    private DynamicObject createSchemeDyc(String name) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("til_query_condition_plan");
        DynamicObject schemeDyc = new DynamicObject(dataEntityType);
        Date now = new Date();
        schemeDyc.set("number", name);
        // 创建人默认为当前用户
        schemeDyc.set("creator", RequestContext.get().getCurrUserId());
        schemeDyc.set("createtime", now);
        schemeDyc.set("modifytime", now);
        schemeDyc.set("status", "C");
        schemeDyc.set("enable", "1");
        // The id is generated before saving, so saveScheme can put the primary key into the grid
        // row right away.
        schemeDyc.set("id", DB.genLongId(dataEntityType.getAlias()));
        return schemeDyc;
    }

    /**
     * Collects the selected id plus every other row flagged default, clears those flags in the
     * grid, then reloads the records and saves them with only the selected one true. Example: rows
     * 10 (default), 20, 30; selecting 30 loads {30, 10}, giving 30 true and 10 false, while 20 is
     * not touched.
     */
    private void setOtherSchemeNotDefault(Object selSchemeId) {
        int entryRowCount = view.getModel().getEntryRowCount("scheme_entry");
        Set<Object> schemeIds = new HashSet<Object>(entryRowCount);
        schemeIds.add(selSchemeId);
        for (int i = 0; i < entryRowCount; i++) {
            Object schemeId = view.getModel().getValue("schemeid_entry", i);
            if ((Boolean) view.getModel().getValue("isdefaultscheme_entry", i) && !schemeId.equals(selSchemeId)) {
                schemeIds.add(schemeId);
                view.getModel().setValue("isdefaultscheme_entry", Boolean.FALSE, i);
                view.updateView("isdefaultscheme_entry", i);
            }
        }
        DynamicObject[] otherSchemeDycs = BusinessDataServiceHelper.load(schemeIds.toArray(),
                EntityMetadataCache.getDataEntityType("til_query_condition_plan"));
        for (DynamicObject schemeDyc : otherSchemeDycs) {
            if (schemeDyc.getPkValue().equals(selSchemeId)) {
                schemeDyc.set("isdefault", Boolean.TRUE);
            } else {
                schemeDyc.set("isdefault", Boolean.FALSE);
            }
        }
        SaveServiceHelper.update(otherSchemeDycs);
    }

    /**
     * Returns the first plain query row for the id with id, name, isdefault and schemestr_tag, or
     * null when there is none.
     */
    private DynamicObject getScheme(Long schemeId) {
        DynamicObject schemeDyc = null;
        QFilter idf = new QFilter("id", "=", schemeId);
        DynamicObjectCollection schemeDycs = QueryServiceHelper.query(this.getClass().getName(), "til_query_condition_plan", "id,name,isdefault,schemestr_tag", idf.toArray(), null);
        if (schemeDycs.size() > 0) {
            schemeDyc = schemeDycs.get(0);
        }
        return schemeDyc;
    }

    /**
     * Schemes of this form created by the current user, defaults first and then most recently
     * modified.
     */
    private DynamicObjectCollection getSchemeDycsByUser() {
        QFilter formIdf = new QFilter("formid", "=", formId);
        // 自定义的查询方案-当前用户的查询方案
        QFilter curUserf = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        List<QFilter> filters = new ArrayList<QFilter>(16);
        filters.add(formIdf);
        filters.add(curUserf);
        return QueryServiceHelper.query(this.getClass().getName(), "til_query_condition_plan", "id,name,isdefault,schemestr",
                filters.toArray(new QFilter[0]), "isdefault desc,modifytime desc");
    }

    /**
     * Unlike the list query, this takes the form id as an argument and also filters on pageKey and
     * isdefault "1".
     */
    public DynamicObjectCollection getDefaultScheme(String formid, String pageKey) {
        QFilter filter = new QFilter("formid", "=", formid);
        filter.and("creator", "=", RequestContext.get().getCurrUserId());
        filter.and("pagekey", "=", pageKey);
        filter.and("isdefault", "=", "1");
        return QueryServiceHelper.query(this.getClass().getName(), "til_query_condition_plan", "id,name,isdefault,schemestr,schemestr_tag,pagekey", filter.toArray(),
                "isdefault desc,modifytime desc");
    }

    /**
     * Loads the scheme whose id is in the given grid row.
     */
    public void setScheme(int row) {
        Long schemeId = (Long) view.getModel().getValue("schemeid_entry", row);
        this.setScheme(schemeId);
        // 如果不回滚状态，则切换方案时会认为打开修改界面
        view.getModel().setDataChanged(false);
    }

    /**
     * A null or zero id, or an id with no stored record, leaves the form unchanged.
     */
    public void setScheme(Long schemeId) {
        if (schemeId == null || schemeId.equals(0L)) {
            return;
        }
        DynamicObject schemeDyc = this.getScheme(schemeId);
        if (schemeDyc == null) {
            return;
        }
        // The stored JSON is turned back into an object of the form's current type and written
        // field by field into the model.
        String filterSchemeStr = schemeDyc.getString("schemestr_tag");
        DynamicObject dbFormDataDyc = this.toDynamicObject(filterSchemeStr);
        this.setDbValueFomValue(dbFormDataDyc);
        // 选择方案扩展处理
        this.selectSchemeDealExt(dbFormDataDyc, view);
        view.updateView("filtersplit");
        // The name field is set after the restore, so the snapshot's own schemename value does not
        // remain.
        view.getModel().setValue("schemename", schemeDyc.get("name"));
        Boolean isDefault = (Boolean) schemeDyc.get("isdefault");
        this.setButtonView(isDefault);
        // 如果是选中方案则移除，点击添加之后会缓存，此时如果不改成原样则点击重置之后会变成添加方案界面
        view.getPageCache().remove("isAddSchemeCacheKey");
    }

    /**
     * Delete is always shown for a selected scheme; "set default" and "cancel default" are shown
     * in exclusive pairs by the flag.
     */
    private void setButtonView(Boolean isDefault) {
        view.setVisible(Boolean.TRUE, new String[] { "deletescheme" });
        view.setVisible(!isDefault, new String[] { "setdefault" });
        view.setVisible(isDefault, new String[] { "canceldefault" });
        this.updateViews("setdefault", "canceldefault");
    }

    /**
     * Writes header fields from the root control at index 0 first, with change events active.
     * Then, inside init mode, it replaces the rows of each other entity key, except the form's own
     * key and scheme_entry, with as many rows as the snapshot holds and fills them from that
     * grid's editors.
     */
    private void setDbValueFomValue(DynamicObject dbFormDataDyc) {
        // 过滤条件值赋值
        MainEntityType newFormDataEntityType = view.getModel().getDataEntityType();
        FormRoot rootControl = view.<FormRoot>getRootControl();
        this.setDbValueFomValue(rootControl, dbFormDataDyc, newFormDataEntityType, 0);
        view.getModel().beginInit();
        Map<String, EntityType> allEntities = newFormDataEntityType.getAllEntities();

        // Excluding these keys keeps the header, already handled above, and the scheme list grid
        // from being overwritten by snapshot data.
        removeEntities.add(this.formId);
        removeEntities.add("scheme_entry");

        for (Map.Entry<String, EntityType> item : allEntities.entrySet()) {
            if (removeEntities.contains(item.getKey())) {
                continue;
            }
            DynamicObjectCollection dbEntryDycs = dbFormDataDyc.getDynamicObjectCollection(item.getKey());
            // Existing rows are cleared even when the snapshot has none for this entity, so the
            // grid then ends empty.
            view.getModel().deleteEntryData(item.getKey());
            if (dbEntryDycs.isEmpty()) {
                continue;
            }
            view.getModel().batchCreateNewEntryRow(item.getKey(), dbEntryDycs.size());
            for (int i = 0; i < dbEntryDycs.size(); i++) {
                // The grid control for this entity key is the container, so only fields edited in
                // that grid are written to row i.
                this.setDbValueFomValue(view.<Container>getControl(item.getKey()), dbEntryDycs.get(i),
                        (DynamicObjectType) item.getValue(), i);
            }
        }
        view.getModel().endInit();
    }

    /**
     * Writes a property only if it is edited somewhere under the container and also exists in the
     * snapshot's type; other model values stay as they are.
     */
    private void setDbValueFomValue(Container container, DynamicObject dbFormDataDyc, DynamicObjectType newFormDataEntityType, int index) {
        Set<String> keySet = new HashSet<String>(16);
        this.initFilterFieldKeySet(keySet, container);

        // 控件设置只会影响查询时条件，
        DataEntityPropertyCollection dbProps = dbFormDataDyc.getDynamicObjectType().getProperties();
        for (IDataEntityProperty formProps : newFormDataEntityType.getProperties()) {
            // 仅需要使用到的，避免在表单插件中动态赋值，导致重置赋值只能赋值其他界面的值，当前界面恢复为空
            if (keySet.contains(formProps.getName()) && dbProps.containsKey(formProps.getName())) {
                Object val = dbFormDataDyc.get(formProps.getName());
                // In add or reset mode a plain field takes its metadata default; for example, a
                // saved date range is replaced by the field's configured default instead of the
                // stored dates.
                if (isAddScheme && formProps instanceof FieldProp) {
                    val = ((FieldProp) formProps).getDefValue();
                }
                // 设置值不能直接引用，需要影响界面
                view.getModel().setValue(formProps.getName(), val, index);
            }
        }
    }

    /**
     * Serializes with every property, not only database columns, so non-persisted filter fields
     * are kept, along with full locale values. The string is wrapped as {"custfilters": ...}, the
     * shape toDynamicObject expects.
     */
    private String toJson(DynamicObject filterObj) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(filterObj.getDynamicObjectType());
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        // Set before serializeToString runs, so it takes effect for this call.
        binder.setOnlyDbProperty(false);
        String filterStr = jser.serializeToString(filterObj, null);
        Map<String, Object> param = new HashMap<String, Object>(16);
        param.put("custfilters", filterStr);
        return SerializationUtils.toJsonString(param);
    }

    /**
     * Reverses toJson with the form's current entity type; an empty string yields a blank object,
     * so callers always get a non-null entity.
     */
    public DynamicObject toDynamicObject(String schemeJson) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
        if (StringUtils.isEmpty(schemeJson)) {
            return new DynamicObject(type);
        }

        Map<String, Object> filterMap = (Map) SerializationUtils.fromJsonString(schemeJson, HashMap.class);
        String custfilters = (String) filterMap.get("custfilters");
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        DynamicObject fromDataDyc = (DynamicObject) jser.deserializeFromString(custfilters, null);
        // Referenced base data is loaded after deserialization so restored reference fields hold
        // full objects.
        BusinessDataReader.loadRefence(new DynamicObject[] { fromDataDyc }, type);
        return fromDataDyc;
    }

    /**
     * 递归加载过滤条件实体字段key，仅包含过滤相关的字段
     *
     * @param keySet
     * @param container
     */
    private void initFilterFieldKeySet(Set<String> keySet, Container container) {

        // DateRangeEdit is checked first, so a range editor adds its start and end field keys, and
        // the continue keeps it out of the plain-field branch. Nested containers are walked
        // recursively, and other controls add nothing.
        for (Control control : container.getItems()) {
            if (control instanceof DateRangeEdit) {
                DateRangeEdit rangeEdit = (DateRangeEdit) control;
                keySet.add(rangeEdit.getStartDateFieldKey());
                keySet.add(rangeEdit.getEndDateFieldKey());
                continue;
            }
            if (control instanceof FieldEdit) {
                keySet.add(control.getKey());
                continue;
            }

            if (control instanceof Container) {
                this.initFilterFieldKeySet(keySet, (Container) control);
            }
        }
    }
}
