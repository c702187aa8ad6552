// Stand-in for the host platform's class OrgUnitServiceHelper, used to run the plug-ins here.
package kd.bos.servicehelper.org;

/** The org tree; the stand-in knows only the root org's id, which the host may set. */
public class OrgUnitServiceHelper {

    public static final long DEFAULT_ROOT_ORG_ID = 100000L;

    private static volatile long rootOrgId = DEFAULT_ROOT_ORG_ID;

    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        return rootOrgId;
    }

    // ---- host entry points ----

    public static void setRootOrgId(long id) {
        rootOrgId = id;
    }

    public static void reset() {
        rootOrgId = DEFAULT_ROOT_ORG_ID;
    }
}
