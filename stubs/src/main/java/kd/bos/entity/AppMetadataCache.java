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
        if (appNumber == null) {
            return null;
        }
        String id = APP_IDS.get(appNumber);
        return new AppInfo(id == null ? appNumber : id, appNumber);
    }

    // ---- host entry points ----

    public static void setAppId(String appNumber, String appId) {
        if (appId == null) {
            APP_IDS.remove(appNumber);
        } else {
            APP_IDS.put(appNumber, appId);
        }
    }

    public static void reset() {
        APP_IDS.clear();
    }

    /** An app's metadata: its id and number. */
    public static class AppInfo {
        private final String id;
        private final String number;

        public AppInfo(String id, String number) {
            this.id = id;
            this.number = number;
        }

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }
    }
}
