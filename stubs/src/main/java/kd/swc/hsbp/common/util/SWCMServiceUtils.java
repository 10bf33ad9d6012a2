// Stand-in for the salary platform's microservice calls to other applications: a call to
// (app, service, method) runs method of standin.remote.<app>.<service>, the stand-in of that
// application's service.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SWCMServiceUtils {
    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeFIService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeSITService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    private static Object invoke(String app, String service, String method, Object[] args) {
        try {
            Class<?> type = Class.forName("standin.remote." + app + "." + service);
            for (Method candidate : type.getMethods()) {
                // Instead of a remote call, the first public method with this name and argument
                // count runs, whatever its parameter types, on a new instance.
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("No remote method " + app + "/" + service + "." + method);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No remote service " + app + "/" + service, e);
        }
    }
}
