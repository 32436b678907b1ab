/*
 * Dialog that stamps a date on the input invoices selected in the parent view, either as a sign
 * date or as an arrival-sign date. initialize shows only the date field that matches the itemkey
 * parameter. On save it loads the records whose ids came in the selectrows parameter and writes
 * the entered date, the current user name and a status of "1". It then saves the records, closes
 * the dialog and shows a success notice on the parent view.
 */
package kd.taxc.til.formplugin.sign;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.StringUtils;

public class InvoiceDateConfirmPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("save");
    }

    @Override
    public void initialize() {
        // Any itemkey other than invoicearrivedsign is handled as a plain sign, so the arrival
        // date field is hidden.
        String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("itemkey");
        if (StringUtils.equals("invoicearrivedsign",itemKey)) {
            this.getView().setVisible(Boolean.FALSE, "signdate");
        }else {
            this.getView().setVisible(Boolean.FALSE, "arriveddate");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("save".equals(control.getKey())) {
            List<Object> selectRowsPkIds = (List<Object>) getView().getFormShowParameter().getCustomParam("selectrows");
            //签收、到账签收
            String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("itemkey");
            String selectFields = null;
            Date targetDate = null;

            if ("invoicearrivedsign".equals(itemKey)) {
                selectFields = "id,invoicearriveddate,invoicearriveder,invoicearrivedstatus";
                targetDate = (Date) getModel().getValue("arriveddate");
            }else {
                selectFields = "id,receiptdate,receipter,signstatus";
                targetDate = (Date) getModel().getValue("signdate");
            }
           // Index 0 is id, and indexes 1 to 3 are the date, user and status fields written below,
           // so the order of selectFields must stay as it is.
           String[] targetFields = selectFields.split(",");
            // Loads only the listed fields of tdm_invoice_input for the ids passed in by the
            // parent view.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tdm_invoice_input",selectFields, new QFilter[]{new QFilter("id", "in", selectRowsPkIds)});
            if (dynamicObjects != null && dynamicObjects.length > 0){
                // The lambda needs an effectively final copy of targetDate.
                Date finalTargetDate = targetDate;
                Arrays.stream(dynamicObjects).forEach(o->{
                        o.set(targetFields[1],finalTargetDate);
                        o.set(targetFields[2],RequestContext.get().getUserName());
                        o.set(targetFields[3],"1");
                });
            }
            SaveServiceHelper.update(dynamicObjects);
            // The dialog closes first, then the parent shows the notice, and sendFormAction pushes
            // it to the client.
            getView().close();
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功！","InvoiceDateConfirmPlugin_0","taxc-til"));
            getView().sendFormAction(getView().getParentView());
        }
    }

}
