// Stand-in for the host platform's class DispatchServiceHelper, used to run the plug-ins here.
package kd.bos.servicehelper;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;

/**
 * Calls a service of another app. The host registers the object that plays the service with
 * {@link #register(String, String, Object)}; a call then runs that object's public method of the
 * given name whose parameters accept the arguments.
 * An unregistered app/service throws KDBizException. A method that cannot be found or called with
 * these arguments throws a KDException whose cause is an IllegalArgumentException. An exception the
 * service throws propagates unchanged.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<Call>());

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        CALLS.add(new Call(cloudId, appId, serviceName, methodName, args));
        // Unlike the platform, which dispatches the call to the named service of the other app,
        // this stub only looks up an object registered in this process, by appId and serviceName;
        // cloudId plays no part in finding it.
        Object impl = SERVICES.get(key(appId, serviceName));
        if (impl == null) {
            throw new KDBizException(String.format("service %s.%s of cloud %s is not available.", appId, serviceName, cloudId));
        }
        Method method = findMethod(impl.getClass(), methodName, args);
        if (method == null) {
            throw new KDException(String.format("%s.%s has no method %s taking these %d argument(s).", appId, serviceName, methodName, args.length),
                    new IllegalArgumentException("no method " + methodName + " for arguments " + Arrays.toString(args)));
        }
        try {
            method.setAccessible(true);
            return method.invoke(impl, args);
        } catch (InvocationTargetException e) {
            throw DispatchServiceHelper.<RuntimeException>sneaky(e.getCause());
        } catch (IllegalAccessException e) {
            throw new KDException(String.format("calling %s.%s.%s failed: %s", appId, serviceName, methodName, e.getMessage()),
                    new IllegalArgumentException(e));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /** The first public method of that name whose parameters accept the arguments; null when none does. */
    private static Method findMethod(Class<?> cls, String name, Object[] args) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && accepts(m.getParameterTypes(), args)) {
                return m;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static String key(String appId, String serviceName) {
        return appId + "/" + serviceName;
    }

    // ---- host entry points ----

    /** Plays the service serviceName of app appId with impl (any object; public methods are called by name). */
    public static void register(String appId, String serviceName, Object impl) {
        SERVICES.put(key(appId, serviceName), impl);
    }

    /** Every call made since the last reset, in order (registered or not). */
    public static List<Call> getCalls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    /** The calls of one method of one service. */
    public static List<Call> getCalls(String appId, String serviceName, String methodName) {
        List<Call> result = new ArrayList<>();
        for (Call c : getCalls()) {
            if (c.getAppId().equals(appId) && c.getServiceName().equals(serviceName) && c.getMethodName().equals(methodName)) {
                result.add(c);
            }
        }
        return result;
    }

    public static void reset() {
        SERVICES.clear();
        CALLS.clear();
    }

    /** One recorded call. */
    public static final class Call {
        private final String cloudId;
        private final String appId;
        private final String serviceName;
        private final String methodName;
        private final Object[] args;

        Call(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
            this.cloudId = cloudId;
            this.appId = appId;
            this.serviceName = serviceName;
            this.methodName = methodName;
            this.args = args.clone();
        }

        public String getAppId() {
            return appId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getMethodName() {
            return methodName;
        }

        public Object[] getArgs() {
            return args.clone();
        }

        @Override
        public String toString() {
            return cloudId + "." + appId + "." + serviceName + "." + methodName + Arrays.toString(args);
        }
    }
}
