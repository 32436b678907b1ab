// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.util;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

public final class OperatorDialogUtils {
    private OperatorDialogUtils() {
    }

    /** Writes an operation-log entry (app = the tax category given) through the log service. */
    public static void operateDialog(String category, String entityNumber, String opName, String opDescription) {
        AppLogInfo info = new AppLogInfo();
        info.setBizAppID(category);
        info.setBizObjID(entityNumber);
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        ServiceFactory.getService(ILogService.class).addLog(info);
    }
}
