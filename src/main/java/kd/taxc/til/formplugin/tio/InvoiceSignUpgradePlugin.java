package kd.taxc.til.formplugin.tio;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description 进项发票登记历史数据升级插件
 */
public class InvoiceSignUpgradePlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(InvoiceSignUpgradePlugin.class);
    /**
     * The callback id given to ConfirmCallBackListener in click; confirmCallBack ignores the
     * result of any other dialog.
     */
    private static final String CALLBACKID = "InvoiceSignUpgradePlugin";
    private static final String ERROR_MSG = "running with error for appId %s, serviceName %s";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        Button source = (Button) evt.getSource();
        if("btnok".equals(source.getKey())){
            ConfirmCallBackListener callBack = new ConfirmCallBackListener(CALLBACKID, this);
            String msg = ResManager.loadKDString("数据升级", "InvoiceSignUpgradePlugin_0", "taxc-til", new Object[0]);
            String detail = ResManager.loadKDString("确定要升级进项发票登记历史数据？升级过程可能会花费一段时间，请耐心等待！", "InvoiceSignUpgradePlugin_1", "taxc-til", new Object[0]);
            // Clicking does not start the upgrade. It only starts after the user confirms, in
            // confirmCallBack.
            this.getView().showConfirm(msg, detail, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, callBack);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (CALLBACKID.equals(messageBoxClosedEvent.getCallBackId())) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only the Yes result of the OK/Cancel dialog triggers the upgrade, and the message
            // shows only when it ran without error. Cancel or closing the dialog does nothing.
            if (result == MessageBoxResult.Yes && invokeBizService("til", "IntransferOutBillUpgradeService")) {
                this.getView().showMessage(ResManager.loadKDString("数据升级完毕！", "InvoiceSignUpgradePlugin_2", "taxc-til", new Object[0]));
            }
        }
    }

    private boolean invokeBizService(String appId, String serviceName) {
        try {
            // This dispatches to the "taxc" cloud and calls beforeExecuteSqlWithResult with four
            // null arguments.
            DispatchServiceHelper.invokeBizService("taxc", appId, serviceName, "beforeExecuteSqlWithResult", new Object[]{null, null, null, null});
            return true;
        } catch (Exception e) {
            // Any exception is logged and shown with the app id and service name, and the caller
            // gets false.
            String message = String.format(ERROR_MSG, appId, serviceName);
            LOGGER.error(message, e);
            this.getView().showErrorNotification(message);
            return false;
        }
    }
}
