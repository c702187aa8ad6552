// Stand-in for the host platform's class SystemParamServiceHelper, used to run the plug-ins here.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;

/**
 * App parameters (per app id and org) and app custom parameters (per app id), as the host set
 * them. The view type of an AppParam is not told apart (the code always reads "08").
 * Unset parameters read as absent (null / missing key).
 */
public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> APP_PARAMS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> CUSTOM_PARAMS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    private static String key(String appId, long orgId) {
        return appId + "|" + orgId;
    }

    /** The app parameters of the app and org (a copy; empty when none are set). */
    private static Map<String, Object> values(String appId, long orgId) {
        Map<String, Object> values = APP_PARAMS.get(key(appId, orgId));
        return values == null ? new HashMap<String, Object>() : new HashMap<>(values);
    }

    /** All the app parameters of the param's app and org. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return values(param.getAppId(), param.getOrgId());
    }

    /** One app parameter of the param's app and org; null when unset. */
    public static Object loadAppParameterFromCache(AppParam param, String paramKey) {
        return values(param.getAppId(), param.getOrgId()).get(paramKey);
    }

    /** The app parameters of each org, keyed by the org id as a string. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId), values(param.getAppId(), orgId));
        }
        return result;
    }

    /** The app's custom parameters among the param's search keys. */
    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> result = new HashMap<>();
        Map<String, String> values = CUSTOM_PARAMS.get(param.getAppId());
        if (values == null) {
            return result;
        }
        for (String k : param.getSearchKeys()) {
            if (values.containsKey(k)) {
                result.put(k, values.get(k));
            }
        }
        return result;
    }

    // ---- host entry points ----

    public static void setAppParameter(String appId, long orgId, String paramKey, Object value) {
        APP_PARAMS.computeIfAbsent(key(appId, orgId), k -> new ConcurrentHashMap<String, Object>()).put(paramKey, value);
    }

    public static void setAppParameters(String appId, long orgId, Map<String, Object> params) {
        for (Map.Entry<String, Object> e : params.entrySet()) {
            setAppParameter(appId, orgId, e.getKey(), e.getValue());
        }
    }

    public static void setAppCustomParameter(String appId, String paramKey, String value) {
        CUSTOM_PARAMS.computeIfAbsent(appId, k -> new ConcurrentHashMap<String, String>()).put(paramKey, value);
    }

    public static void reset() {
        APP_PARAMS.clear();
        CUSTOM_PARAMS.clear();
    }
}
