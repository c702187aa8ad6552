// Stand-in for the host platform's class DBRoute, used to run the plug-ins here.
package kd.bos.db;

/**
 * Names one database; the stand-in keeps one in-memory H2 database per route key.
 */
public class DBRoute {
    /**
     * Only the workflow route is predefined in this stub; the platform's DBRoute also defines
     * other routes, such as basedata.
     */
    public static final DBRoute workflow = new DBRoute("workflow");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
