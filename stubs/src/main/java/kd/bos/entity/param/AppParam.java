// Stand-in for the host platform's class AppParam, used to run the plug-ins here.
package kd.bos.entity.param;

import java.util.List;

/**
 * Which app parameters to read: app id, view type (e.g. "08"), org. The orgs of a batch read
 * are the ones given to loadBatchAppParameterByOrgFromCache; books are not told apart.
 */
public class AppParam {

    private String appId;
    private String viewType;
    private Long orgId;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
    }

    public AppParam(String appNumber, String appId, String viewType, List<Long> orgIds, Long actBookId, Long bookTypeId) {
        this.appId = appId;
        this.viewType = viewType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
