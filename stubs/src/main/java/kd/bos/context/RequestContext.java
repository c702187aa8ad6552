// Stand-in for the host platform's class RequestContext, used to run the plug-ins here.
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * The context of the current request: who is signed in, in which org, in which language.
 * One context per process in the stand-in. The host (a test, the example) sets it through
 * {@code RequestContext.get().setCurrUserId(..)} etc. and puts it back with {@link #reset()}.
 */
public class RequestContext {

    private static final long DEFAULT_USER_ID = 1L;
    /** The org of a fresh context, which is also the root org. */
    public static final long DEFAULT_ORG_ID = 100000L;

    private static volatile RequestContext current = new RequestContext();

    private long currUserId = DEFAULT_USER_ID;
    private long orgId = DEFAULT_ORG_ID;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    /** Host entry point: a fresh context with the defaults (user 1, org 100000, zh_CN). */
    public static void reset() {
        current = new RequestContext();
    }

    /** Host entry point: sets user, org and language at once. */
    public static void set(long userId, long orgId, Lang lang) {
        RequestContext rc = new RequestContext();
        rc.currUserId = userId;
        rc.orgId = orgId;
        rc.lang = lang;
        current = rc;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
