// Stand-in of the platform for running this project.
package kd.bos.service;

import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.host.service.CodeRuleService;
import kd.bos.host.service.LogService;
import kd.bos.log.api.ILogService;

public final class ServiceFactory {
    /**
     * Only the log and code-rule services exist here, unlike the platform's factory.
     */
    private static final Map<Class<?>, Object> SERVICES = Map.of(
            ILogService.class, new LogService(),
            ICodeRuleService.class, new CodeRuleService());

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalArgumentException("No service " + type.getName());
        }
        return type.cast(service);
    }
}
