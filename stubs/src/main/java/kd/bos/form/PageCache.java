// Stand-in for the host platform's class PageCache, used to run the plug-ins here.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** A page's cache: a plain map of strings, kept as long as the view. */
public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }
}
