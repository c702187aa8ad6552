// Stand-in for the host platform's class TempFileCache, used to run the plug-ins here.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Temporary files, kept in memory and handed out as urls:
 * saveAsUrl gives "/tempfile/download.do?id=tempfile-N", saveAsFullUrl the same behind
 * {@link #FULL_URL_PREFIX}. The timeout is recorded, not enforced.
 */
public class TempFileCache {

    public static final String URL_PREFIX = "/tempfile/download.do?id=";
    public static final String FULL_URL_PREFIX = "http://localhost:8080/app";

    private final AtomicLong seq = new AtomicLong();
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final List<Entry> saved = new CopyOnWriteArrayList<>();

    TempFileCache() {
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return save(name, in, timeoutSeconds, false);
    }

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        return save(name, in, timeoutSeconds, true);
    }

    public InputStream getInputStream(String url) {
        Entry e = get(url);
        return e == null ? null : new java.io.ByteArrayInputStream(e.getData());
    }

    private String save(String name, InputStream in, int timeoutSeconds, boolean full) {
        byte[] data = readAll(in);
        String id = "tempfile-" + seq.incrementAndGet();
        String url = (full ? FULL_URL_PREFIX : "") + URL_PREFIX + id;
        Entry e = new Entry(id, url, name, data, timeoutSeconds);
        entries.put(id, e);
        saved.add(e);
        return url;
    }

    private static byte[] readAll(InputStream in) {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("reading the temp file failed: " + e.getMessage(), e);
        }
    }

    // ---- host entry points ----

    /** The temp file of a url (short or full) or id, or null. */
    public Entry get(String urlOrId) {
        if (urlOrId == null) {
            return null;
        }
        int at = urlOrId.indexOf("id=");
        String id = at >= 0 ? urlOrId.substring(at + 3) : urlOrId;
        int amp = id.indexOf('&');
        if (amp >= 0) {
            id = id.substring(0, amp);
        }
        return entries.get(id);
    }

    /** Every file saved since the last reset, in order. */
    public List<Entry> getSaved() {
        return new ArrayList<>(saved);
    }

    public void clear() {
        entries.clear();
        saved.clear();
    }

    /** One saved temp file. */
    public static final class Entry {
        private final String id;
        private final String url;
        private final String name;
        private final byte[] data;
        private final int timeoutSeconds;

        Entry(String id, String url, String name, byte[] data, int timeoutSeconds) {
            this.id = id;
            this.url = url;
            this.name = name;
            this.data = data;
            this.timeoutSeconds = timeoutSeconds;
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public byte[] getData() {
            return data.clone();
        }

        public int getTimeoutSeconds() {
            return timeoutSeconds;
        }
    }
}
