// Stand-in for the host platform's class OrgUnitServiceHelper, used to run the plug-ins here.
package kd.bos.servicehelper.org;

import kd.bos.context.RequestContext;

/** The org tree; the stand-in knows only the root org, the org of the default request context. */
public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        return RequestContext.DEFAULT_ORG_ID;
    }
}
