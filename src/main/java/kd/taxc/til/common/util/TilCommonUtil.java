/*
 * Creates an object from a class name through TypesContainer after trimming the name. Any failure
 * is logged and rethrown as a KDBizException whose localized message includes the untrimmed name.
 */
package kd.taxc.til.common.util;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TilCommonUtil {

    private static final Log logger = LogFactory.getLog(TilCommonUtil.class);

    /**
     * 通过动态路径实例化出一个实现类
     *
     * @param <T>
     * @return 实现类
     */
    public static <T> T newInstance(String className) {
        try {
            // The cast to T is unchecked, so a wrong target type shows up as a ClassCastException
            // at the caller's assignment, outside this try.
            return (T) TypesContainer.createInstance(className.trim());
        } catch (Exception e) {
            logger.error("构建插件异常", e);
            // A null className also lands here, because trim throws inside the try, and the
            // message then shows "null".
            throw new KDBizException(String.format(ResManager.loadKDString("构建插件(%s)异常。", "TilCommonUtil_0", "taxc-til"), className));
        }
    }
}
