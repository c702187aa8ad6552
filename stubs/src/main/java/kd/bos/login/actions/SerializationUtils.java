// Stand-in for the host platform's class SerializationUtils, used to run the plug-ins here.
package kd.bos.login.actions;

/**
 * The same JSON as kd.bos.dataentity.serialization.SerializationUtils (fastjson; null in gives null out).
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, clazz);
    }
}
