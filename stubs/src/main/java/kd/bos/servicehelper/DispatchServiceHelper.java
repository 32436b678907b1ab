// Stand-in of the platform for running this project.
package kd.bos.servicehelper;

import kd.bos.host.service.ServiceRegistry;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    /** Calls the service registered under (app, name); every app runs in this JVM, so the cloud id is not needed. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return ServiceRegistry.invoke(appId, serviceName, methodName, params);
    }
}
