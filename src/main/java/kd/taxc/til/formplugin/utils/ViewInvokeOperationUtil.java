/*
 * Replays a list of recorded operations against a form view by reflection: for each parameter map
 * it first posts that map's field data to the view's controller, then calls the named method
 * either on the controller itself or, when a control key is given, on that control after
 * registering listeners. The maps are handled in list order, and any failure stops the loop and is
 * rethrown as a business exception carrying the root-cause message.
 */
package kd.taxc.til.formplugin.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * 视图界面的invokeOperation方法工具类
 * ① 当方法的key没有值时，反射调用视图界面Controller的对应方法并执行。
 * ② 当方法的key有值时，先注册监听，再反射调用key对应页面控件的方法并执行。
 */
public class ViewInvokeOperationUtil {

    private static Log LOGGER = LogFactory.getLog(ViewInvokeOperationUtil.class);

    /**
     * 反射执行视图界面的invokeOperation
     */
    public static void invokeOperation(IFormView view, List<Map<String, Object>> params) {
        IFormController srv = view.getService(IFormController.class);
        try {
            for (Map<String, Object> param : params) {
                String key = (String) param.get("key");
                String methodName = (String) param.get("methodName");
                Object argList = param.get("args");
                Object postDataObj = param.get("postData");

                // Each map must hold "args" as a List; a missing entry or another type fails here
                // and is reported through the catch below.
                Object[] args = ((List<?>) argList).toArray();
                List<Map<String, Object>> postData = (List<Map<String, Object>>) postDataObj;
                // Data is posted before each invocation, so the called method runs against the
                // values in that map.
                srv.postData(postData);

                // ① 当方法的key没有值时，反射调用Controller对应方法并执行。
                if (StringUtils.isBlank(key)) {
                    MethodUtils.invokeMethod(srv,methodName,args);
                }
                // ② 当key有值时，取key对应的页面控件找对应方法并执行
                else {
                    srv.registerListener();
                    Object ctl = view.getControl(key);
                    // A key with no matching control is skipped with no error.
                    if (ctl != null) {
                        MethodUtils.invokeMethod(ctl,methodName,args);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e);
            throw new KDBizException(ExceptionUtils.getRootCauseMessage(e));
        }
    }
}
