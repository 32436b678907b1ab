/*
 * Shows a confirmation summary built from the caller's custom parameters: whether the selection
 * will be deducted, how many items there are, and their amount and tax totals. Clicking okbtn on
 * the toolbar sends "Yes" back to the parent form and closes the dialog.
 */
package kd.taxc.til.formplugin.tio;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * @Description: 认证对话框
 */
public class TilCertDialogPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // Without this listener, itemClick would not receive okbtn clicks.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
        // With no custom parameters, the labels and fields keep their defaults.
        if (EmptyCheckUtils.isEmpty(customMap)) {
            return;
        }
        String selectresult = String.valueOf(customMap.get("selectresult"));
        // Only a selectresult equal to the YES code, ignoring case, shows the deduct text; any
        // other value, or a missing key read as "null", shows the not-deduct text.
        String text = BooleanEnum.YES.getCode().equalsIgnoreCase(selectresult) ? ResManager.loadKDString("抵扣", "TilCertDialogPlugin_0", "taxc-til", new Object[0]) : ResManager.loadKDString("不抵扣", "TilCertDialogPlugin_1", "taxc-til", new Object[0]);
        Label labelap = this.getControl("labelap1");
        labelap.setText(text);
        Label labelap1111 = this.getControl("labelap1111");
        labelap1111.setText(text);
        // count must arrive as an Integer, and total and taxtotal as BigDecimal, for these casts
        // to succeed.
        int count = (int) customMap.get("count");
        this.getModel().setValue("selcount", count);
        BigDecimal total = (BigDecimal) customMap.get("total");
        this.getModel().setValue("total", total);
        BigDecimal taxtotal = (BigDecimal) customMap.get("taxtotal");
        this.getModel().setValue("taxtotal", taxtotal);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equalsIgnoreCase("okbtn")) {
            this.getView().returnDataToParent("Yes");
            this.getView().close();
        }
        super.itemClick(evt);
    }

}
