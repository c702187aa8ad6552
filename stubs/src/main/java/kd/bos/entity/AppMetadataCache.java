// Stand-in for the host platform's class AppMetadataCache, used to run the plug-ins here.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App metadata by app number. The host sets an app's id with {@link #setAppId(String, String)};
 * an app it did not set has its number as its id.
 */
public class AppMetadataCache {

    private static final Map<String, String> APP_IDS = new ConcurrentHashMap<>();

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(APP_IDS.getOrDefault(appNumber, appNumber));
    }

    // ---- host entry points ----

    public static void setAppId(String appNumber, String appId) {
        APP_IDS.put(appNumber, appId);
    }

    /** An app's metadata: its id. */
    public static class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
