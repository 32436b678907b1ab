// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

public final class PageShowCommon {
    private PageShowCommon() {
    }

    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        showForm(null, showType, formId, view, customParams, plugin);
    }

    /** Opens the form on the view; its closing calls the plug-in back with the form id as action id. */
    public static void showForm(OperationStatus status, ShowType showType, String formId, IFormView view,
                                Map<String, Object> customParams, IFormPlugin plugin) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(showType);
        if (status != null) {
            p.setStatus(status);
        }
        p.setCustomParams(customParams == null ? new HashMap<>() : new HashMap<>(customParams));
        if (plugin != null) {
            p.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        view.showForm(p);
    }

    public static void showBill(ShowType showType, String formId, Object pkId, IFormView view,
                                Map<String, Object> customParams, BillOperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.getOpenStyle().setShowType(showType);
        String s = status == null ? "VIEW" : status.name();
        p.setBillStatus(status);
        p.setStatus("ADDNEW".equals(s) ? OperationStatus.ADDNEW : "VIEW".equals(s) ? OperationStatus.VIEW : OperationStatus.EDIT);
        p.setCustomParams(customParams == null ? new HashMap<>() : new HashMap<>(customParams));
        view.showForm(p);
    }
}
