// Stand-in for the host platform's class AppCustomParam, used to run the plug-ins here.
package kd.bos.entity.param;

import java.util.Set;

/** Which custom parameters of an app to read: the app id and the parameter keys. */
public class AppCustomParam {

    private final String appId;
    private final Set<String> searchKeys;

    public AppCustomParam(String appId, Set<String> searchKeys) {
        this.appId = appId;
        this.searchKeys = searchKeys;
    }

    public String getAppId() {
        return appId;
    }

    public Set<String> getSearchKeys() {
        return searchKeys;
    }
}
