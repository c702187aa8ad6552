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

    private static String key(String appId, Long orgId) {
        return appId + "|" + (orgId == null ? 0L : orgId);
    }

    /** All the app parameters of the param's app and org (a copy; empty when none are set). */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = APP_PARAMS.get(key(param.getAppId(), param.getOrgId()));
        return values == null ? new HashMap<String, Object>() : new HashMap<>(values);
    }

    /** One app parameter of the param's app and org; null when unset. */
    public static Object loadAppParameterFromCache(AppParam param, String paramKey) {
        Map<String, Object> values = APP_PARAMS.get(key(param.getAppId(), param.getOrgId()));
        return values == null ? null : values.get(paramKey);
    }

    /** The app parameters of each org, keyed by the org id as a string (an empty map when none are set). */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (orgIds == null) {
            orgIds = param.getOrgIds();
        }
        if (orgIds == null) {
            return result;
        }
        for (Long orgId : orgIds) {
            Map<String, Object> values = APP_PARAMS.get(key(param.getAppId(), orgId));
            result.put(String.valueOf(orgId), values == null ? new HashMap<String, Object>() : new HashMap<>(values));
        }
        return result;
    }

    /** The app's custom parameters among the param's search keys (all when no keys are given). */
    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> result = new HashMap<>();
        Map<String, String> values = CUSTOM_PARAMS.get(String.valueOf(param.getAppId()));
        if (values == null) {
            return result;
        }
        if (param.getSearchKeys() == null || param.getSearchKeys().isEmpty()) {
            result.putAll(values);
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
        Map<String, Object> values = APP_PARAMS.computeIfAbsent(key(appId, orgId), k -> new ConcurrentHashMap<String, Object>());
        if (value == null) {
            values.remove(paramKey);
        } else {
            values.put(paramKey, value);
        }
    }

    public static void setAppParameters(String appId, long orgId, Map<String, Object> params) {
        for (Map.Entry<String, Object> e : params.entrySet()) {
            setAppParameter(appId, orgId, e.getKey(), e.getValue());
        }
    }

    public static void setAppCustomParameter(String appId, String paramKey, String value) {
        Map<String, String> values = CUSTOM_PARAMS.computeIfAbsent(String.valueOf(appId), k -> new ConcurrentHashMap<String, String>());
        if (value == null) {
            values.remove(paramKey);
        } else {
            values.put(paramKey, value);
        }
    }

    public static void reset() {
        APP_PARAMS.clear();
        CUSTOM_PARAMS.clear();
    }
}
