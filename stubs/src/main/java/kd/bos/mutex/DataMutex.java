// Stand-in for the host platform's class DataMutex, used to run the plug-ins here.
package kd.bos.mutex;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The data mutex: locks on (entity, data id), each taken under a request id for an operation.
 * Kept in memory.
 */
public class DataMutex {

    private static final Map<String, Lock> LOCKS = new LinkedHashMap<>();

    private DataMutex() {
    }

    private static String key(String entityKey, String dataObjId) {
        return entityKey + "|" + dataObjId;
    }

    /** Takes the lock on (entity, data id) for the request; false when another request holds it. */
    public static synchronized boolean lock(String requestId, String entityKey, String dataObjId, String operationKey) {
        String k = key(entityKey, dataObjId);
        Lock held = LOCKS.get(k);
        if (held != null) {
            return held.requestId.equals(requestId);
        }
        LOCKS.put(k, new Lock(requestId, entityKey, operationKey));
        return true;
    }

    /** Releases the locks taken under that request id for that entity and operation; false when there is none. */
    public static synchronized boolean release(String requestId, String entityKey, String operationKey) {
        boolean released = false;
        Iterator<Lock> it = LOCKS.values().iterator();
        while (it.hasNext()) {
            Lock l = it.next();
            if (eq(l.requestId, requestId) && eq(l.entityKey, entityKey) && eq(l.operationKey, operationKey)) {
                it.remove();
                released = true;
            }
        }
        return released;
    }

    public static synchronized Set<String> getLockedRequestIds() {
        Set<String> ids = new HashSet<>();
        for (Lock l : LOCKS.values()) {
            ids.add(l.requestId);
        }
        return ids;
    }

    public static synchronized void reset() {
        LOCKS.clear();
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static final class Lock {
        final String requestId;
        final String entityKey;
        final String operationKey;

        Lock(String requestId, String entityKey, String operationKey) {
            this.requestId = requestId;
            this.entityKey = entityKey;
            this.operationKey = operationKey;
        }
    }
}
