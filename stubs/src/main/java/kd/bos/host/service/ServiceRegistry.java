// Stand-in of the platform for running this project.
package kd.bos.host.service;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dispatchable services by "app.ServiceName": the project's own from services.properties on the class path,
 * the tax app's (tcvat) from the stand-ins in TcvatServices, and any a program registers.
 */
public final class ServiceRegistry {
    private static final Map<String, String> CLASSES = new ConcurrentHashMap<>();

    static {
        for (String name : new String[]{"RunEngineService", "IncomeEngineService", "TransferOutProportionService"}) {
            CLASSES.put("tcvat." + name, TcvatServices.class.getName() + "$" + name);
        }
        Properties p = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("services.properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("services.properties", e);
        }
        p.forEach((k, v) -> CLASSES.put(k.toString().trim(), v.toString().trim()));
    }

    private ServiceRegistry() {
    }

    /** Calls the public method of that name and arity on a new instance of the service. */
    public static Object invoke(String appId, String serviceName, String methodName, Object... params) {
        String className = CLASSES.get(appId + "." + serviceName);
        if (className == null) {
            throw new IllegalStateException("No service registered as " + appId + "." + serviceName);
        }
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException(className + " has no method " + methodName + "/" + args.length);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + appId + "." + serviceName, e);
        }
    }
}
