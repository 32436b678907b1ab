/*
 * Drives a query-scheme panel, where each event wraps the current view in a new SchemeSaveHolder
 * that does the scheme work on the scheme_entry grid. On bind it hides three scheme buttons and
 * selects the row whose id came in the schemeid show parameter, or falls back to the holder's
 * default scheme. Operations are handled only after they succeed, and delete, set-default and
 * cancel-default first require a selected row. Each scheme selection notifies the form's other
 * ISchemeSavePlugin plugins and clears the model's changed flag. Closing with unsaved changes asks
 * for confirmation, and the answer is kept in the page cache key isclose so the next close skips
 * the prompt.
 */
package kd.taxc.til.formplugin.queryscheme;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.til.common.util.TilCommonUtil;

public class SchemeSavePlugin extends AbstractFormPlugin implements ISchemeSavePlugin, RowClickEventListener, ICloseCallBack {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The holder keeps no state in this plugin; it is built from the view and fills the scheme
        // list for a new form.
        SchemeSaveHolder holder = new SchemeSaveHolder(this.getView());

        holder.initSchemesList();

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        getView().setVisible(Boolean.FALSE, "canceldefault");
        getView().setVisible(Boolean.FALSE, "setdefault");
        getView().setVisible(Boolean.FALSE, "deletescheme");
        getView().updateView("canceldefault");
        EntryGrid entryGrid = this.getView().getControl("scheme_entry");
        SchemeSaveHolder holder = new SchemeSaveHolder(this.getView());
        DynamicObject schemeObject = null;
        // The id arrives as a string and is parsed to Long, so a non-numeric value throws
        // NumberFormatException.
        String schemeidstr = (String)this.getView().getFormShowParameter().getCustomParam("schemeid");
        if (null != schemeidstr) {
            Long schemeId = Long.valueOf(schemeidstr);
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            // Finds the first grid row whose schemeid_entry equals the requested id; when no row
            // matches, schemeObject stays null and the default scheme is used instead.
            schemeObject = Arrays.stream(dataEntitys)
                    .filter(d -> schemeId.compareTo(d.getLong("schemeid_entry")) == 0)
                    .findFirst().orElseGet(()-> null);
        }
        if (null != schemeObject) {
            // seq is 1-based while selectRows takes a 0-based index, so a scheme at seq 3 selects
            // row index 2.
            int seq = schemeObject.getInt("seq");
            entryGrid.selectRows(seq-1);

        } else {
            holder.setDefaultScheme();

        }

        afterSelScheme();

        // 切换方案，不卡前端验证
        getView().getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);

        // A null operation result counts as a failure, so nothing runs unless the operation
        // reported success.
        if (event.getOperationResult() == null || !event.getOperationResult().isSuccess()){
            return;
        }
        String opKey = event.getOperateKey();
        final SchemeSaveHolder holder = new SchemeSaveHolder(this.getView());

        if ("savescheme".equals(opKey)) {
            // The extension hook runs on the view before the holder saves the scheme.
            holder.beforeSaveSchemeExt(this.getView());
            holder.saveScheme();
        } else if ("deletescheme".equals(opKey)) {
            // checkSelectScheme returns true when no row is selected, which ends the handler
            // before the holder is called.
            if (checkSelectScheme(event)) return;

            holder.deleteScheme();
        } else if ("addscheme".equals(opKey)) {
            holder.addScheme();

            // A new scheme starts with an empty filter, cleared only if the form has a filter
            // control.
            FilterGrid filterGrid = this.getView().getControl("filter");
            if (filterGrid != null) {
                filterGrid.SetValue(new FilterCondition());
            }

        } else if ("resetcheme".equals(opKey)) {
            holder.resetScheme();

        } else if ("setdefault".equals(opKey)) {
            if (checkSelectScheme(event)) return;

            holder.defaultScheme();

        } else if ("canceldefault".equals(opKey)) {
            if (checkSelectScheme(event)) return;

            holder.cancelScheme();

        }
    }

    /**
     * When the grid has no selected row, shows a tip and turns off the operation's own success
     * message so the user sees only the tip, then returns true.
     */
    private boolean checkSelectScheme(AfterDoOperationEventArgs event) {
        EntryGrid entryGrid = this.getView().getControl("scheme_entry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择方案。","SchemeSavePlugin_0", "taxc-til", new Object[0]));
            event.getOperationResult().setShowMessage(false);
            return true;
        }
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("scheme_entry");
        entryGrid.addRowClickListener(this);

        // Clicks on buttonap reach click below through this listener.
        Button defaultBtn = this.getView().getControl("buttonap");
        defaultBtn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if ("buttonap".equals(source.getKey())) {
            EntryGrid entryGrid = this.getView().getControl("scheme_entry");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                return;
            }
            // Selects the first currently selected row index again.
            entryGrid.selectRows(selectRows[0]);

        }

    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        String key = ((EntryGrid)e.getSource()).getKey();
        if ("scheme_entry".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl("scheme_entry");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                return;
            }
            SchemeSaveHolder holder = new SchemeSaveHolder(this.getView());
            // Loads the scheme for the clicked row, then notifies the other plugins and clears the
            // changed flag so switching schemes does not set off the unsaved-changes prompt.
            holder.setScheme(e.getRow());

            afterSelScheme();
            getView().getModel().setDataChanged(false);
        }
    }

    /**
     * 选中方案后回调表单上其他实现ISchemeSavePlugin的插件
     *
     */
    @Override
    public void afterSelScheme() {

        // Walks the plugins configured on the form and skips disabled ones.
        List<Plugin> plugins = this.getView().getFormShowParameter()
                .getFormConfig()
                .getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled()) {
                // This class is excluded so the callback does not call back into SchemeSavePlugin.
                if (!SchemeSavePlugin.class.getName().equals(className)) {// 不是SchemeSavePlugin
                    // The plugin is instantiated from its class name and called only if it
                    // implements ISchemeSavePlugin.
                    Object pagePlugin = TilCommonUtil.newInstance(className);
                    if (pagePlugin instanceof ISchemeSavePlugin) {
                        ((ISchemeSavePlugin) pagePlugin).afterSelScheme();
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        // Only the "close" callback raised by beforeClosed is handled here.
        if (e.getCallBackId().equals("close")) {
            boolean isClose = true;
            // isclose is stored as true before close() so that beforeClosed, run again by that
            // close, lets the form shut without asking again.
            if (MessageBoxResult.Yes.equals(result)) {
                this.getView().getPageCache().put("isclose", String.valueOf(true));
                this.getView().close();

            } else if (MessageBoxResult.Cancel.equals(result)) {
                isClose = false;

            }

            // Cancel stores false, so the next close asks again; Yes and any other result store
            // true.
            this.getView().getPageCache().put("isclose", String.valueOf(isClose));

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        SchemeSaveHolder holder = new SchemeSaveHolder(getView());
        // The holder's extension check must also report changes for the prompt to show.
        boolean checkDataChangedExt = holder.checkDataChangedExt();

        boolean isDataChange = getModel().getDataChanged();
        boolean isClose = "true".equals(this.getView().getPageCache().get("isclose"));
        if (checkDataChangedExt && isDataChange && !isClose) {
            // The Cancel button is labelled to return to editing and the Yes button to exit
            // without saving.
            Map<Integer,String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","SchemeSavePlugin_1",  "taxc-til", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出","SchemeSavePlugin_2",  "taxc-til", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("close", this);
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。","SchemeSavePlugin_3",  "taxc-til", new Object[0]);
            this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options,
                    ConfirmTypes.Save, callBackListener, btnNameMaps);
            // The close is cancelled here; it goes ahead only through confirmCallBack when the
            // user picks Yes.
            e.setCancel(true);

        }

    }
}
