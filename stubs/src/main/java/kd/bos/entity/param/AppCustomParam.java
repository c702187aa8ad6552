// Stand-in for the host platform's class AppCustomParam, used to run the plug-ins here.
package kd.bos.entity.param;

import java.util.LinkedHashSet;
import java.util.Set;

/** Which custom parameters of an app to read: the app id and the parameter keys. */
public class AppCustomParam {

    private String appId;
    private Set<String> searchKeys;

    public AppCustomParam() {
    }

    public AppCustomParam(String appId, Set<String> searchKeys) {
        this.appId = appId;
        this.searchKeys = searchKeys == null ? null : new LinkedHashSet<>(searchKeys);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Set<String> getSearchKeys() {
        return searchKeys;
    }

    public void setSearchKeys(Set<String> searchKeys) {
        this.searchKeys = searchKeys;
    }
}
