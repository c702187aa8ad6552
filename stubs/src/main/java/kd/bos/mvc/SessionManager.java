// Stand-in for the host platform's class SessionManager, used to run the plug-ins here.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/** The open pages of the session, by page id. The host opens them with ViewHost; reset() forgets all. */
public class SessionManager {
    private static SessionManager current = new SessionManager();

    private final Map<String, IFormView> views = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return current;
    }

    /** Host: forget every open page (between tests). */
    public static void reset() {
        current = new SessionManager();
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void removeView(String pageId) {
        views.remove(pageId);
    }
}
