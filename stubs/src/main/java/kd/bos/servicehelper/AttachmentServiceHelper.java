// Stand-in for the host platform's class AttachmentServiceHelper, used to run the plug-ins here.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileServiceFactory;

/**
 * The attachments of bills' attachment panels, kept in memory per (form id, bill pk, panel key)
 * as the list of attachment maps the panel shows (keys such as uid, name, url, previewurl, size,
 * type, status, createdate, entityNum, billPkId, fattachmentpanel). Bill pks are compared as strings.
 * getAttachments gives copies of the maps. saveTempAttachments adds the maps of each panel key;
 * a map whose url is a temp file url (TempFileCache) has its content moved into the attachment
 * file service under "attachment/<formId>/<pk>/<uid>/<name>", which becomes its url.
 */
public class AttachmentServiceHelper {

    private static final Map<String, List<Map<String, Object>>> STORE = new LinkedHashMap<>();
    private static final List<Object[]> REMOVED = new ArrayList<>();

    private AttachmentServiceHelper() {
    }

    private static String key(String formId, Object pkId, String panelKey) {
        return formId + "|" + pkId + "|" + panelKey;
    }

    private static String billPrefix(String formId, Object pkId) {
        return formId + "|" + pkId + "|";
    }

    public static synchronized List<Map<String, Object>> getAttachments(String formId, Object pkId, String panelKey) {
        List<Map<String, Object>> stored = STORE.get(key(formId, pkId, panelKey));
        List<Map<String, Object>> result = new ArrayList<>();
        if (stored != null) {
            for (Map<String, Object> m : stored) {
                result.add(new HashMap<>(m));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachments) {
        if (attachments == null) {
            return;
        }
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            if (!(panel.getValue() instanceof List)) {
                continue;
            }
            List<Map<String, Object>> list = STORE.computeIfAbsent(key(formId, pkId, panel.getKey()),
                    k -> new ArrayList<Map<String, Object>>());
            for (Object o : (List<Object>) panel.getValue()) {
                if (!(o instanceof Map)) {
                    continue;
                }
                Map<String, Object> attachment = new HashMap<>((Map<String, Object>) o);
                moveTempFile(formId, pkId, attachment);
                attachment.putIfAbsent("createdate", System.currentTimeMillis());
                list.add(attachment);
            }
        }
    }

    private static void moveTempFile(String formId, Object pkId, Map<String, Object> attachment) {
        Object url = attachment.get("url");
        if (!(url instanceof String)) {
            return;
        }
        TempFileCache.Entry temp = CacheFactory.getCommonCacheFactory().getTempFileCache().get((String) url);
        if (temp == null) {
            return;
        }
        Object name = attachment.get("name") != null ? attachment.get("name") : temp.getName();
        String path = "attachment/" + formId + "/" + pkId + "/" + attachment.get("uid") + "/" + name;
        FileServiceFactory.getAttachmentFileService().putFile(path, temp.getData());
        attachment.put("url", path);
    }

    /** Removes the attachment of that uid from every panel of the bill. */
    public static synchronized void remove(String formId, Object pkId, Object uid) {
        REMOVED.add(new Object[]{formId, pkId, uid});
        String prefix = billPrefix(formId, pkId);
        for (Map.Entry<String, List<Map<String, Object>>> e : STORE.entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                continue;
            }
            Iterator<Map<String, Object>> it = e.getValue().iterator();
            while (it.hasNext()) {
                Object u = it.next().get("uid");
                if (u != null && String.valueOf(u).equals(String.valueOf(uid))) {
                    it.remove();
                }
            }
        }
    }

    // ---- host entry points ----

    /** Puts the attachments of a bill's panel (replacing what was there); the maps are copied. */
    public static synchronized void putAttachments(String formId, Object pkId, String panelKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (attachments != null) {
            for (Map<String, Object> m : attachments) {
                list.add(new HashMap<>(m));
            }
        }
        STORE.put(key(formId, pkId, panelKey), list);
    }

    /** The (formId, pkId, uid) of each remove call, in order. */
    public static synchronized List<Object[]> getRemoved() {
        return new ArrayList<>(REMOVED);
    }

    public static synchronized void reset() {
        STORE.clear();
        REMOVED.clear();
    }
}
