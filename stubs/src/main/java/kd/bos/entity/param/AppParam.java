// Stand-in for the host platform's class AppParam, used to run the plug-ins here.
package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.List;

/** Which app parameters to read: app id, view type (e.g. "08"), org or orgs. */
public class AppParam {

    private String appNumber;
    private String appId;
    private String viewType;
    private Long orgId;
    private List<Long> orgIds;
    private Long actBookId;
    private Long bookTypeId;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public AppParam(String appNumber, String appId, String viewType, List<Long> orgIds, Long actBookId, Long bookTypeId) {
        this.appNumber = appNumber;
        this.appId = appId;
        this.viewType = viewType;
        this.orgIds = orgIds == null ? null : new ArrayList<>(orgIds);
        this.actBookId = actBookId;
        this.bookTypeId = bookTypeId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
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

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getActBookId() {
        return actBookId;
    }

    public void setActBookId(Long actBookId) {
        this.actBookId = actBookId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }
}
