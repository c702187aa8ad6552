// Stand-in for the host platform's class BaseDataServiceHelper, used to run the plug-ins here.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;

/**
 * Base data control. The stand-in shares all base data with every org: the filter for an org
 * lets every row through, unless the host set a filter for that entity.
 */
public class BaseDataServiceHelper {

    private static final Map<String, QFilter> FILTERS = new ConcurrentHashMap<>();
    private static final List<Object[]> CALLS = new ArrayList<>();

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        synchronized (CALLS) {
            CALLS.add(new Object[]{entityName, orgId});
        }
        QFilter set = FILTERS.get(entityName);
        if (set != null) {
            return set;
        }
        return new QFilter("id", "is not null", null);
    }

    // ---- host entry points ----

    /** The filter to give for this entity, for any org (null: back to let-all-through). */
    public static void setBaseDataFilter(String entityName, QFilter filter) {
        if (filter == null) {
            FILTERS.remove(entityName);
        } else {
            FILTERS.put(entityName, filter);
        }
    }

    /** The (entity, orgId) pairs asked for. */
    public static List<Object[]> getCalls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    public static void reset() {
        FILTERS.clear();
        synchronized (CALLS) {
            CALLS.clear();
        }
    }
}
