// Stand-in for the host platform's class TempFileCache, used to run the plug-ins here.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.url.UrlService;

/**
 * Temporary files, kept in memory and handed out as urls:
 * saveAsUrl gives "/tempfile/download.do?id=tempfile-N", saveAsFullUrl the same behind the
 * server's address (UrlService). The timeout is not enforced.
 */
public class TempFileCache {

    private static final String URL_PREFIX = "/tempfile/download.do?id=";

    private final AtomicLong seq = new AtomicLong();
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return save(name, in, false);
    }

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        return save(name, in, true);
    }

    private String save(String name, InputStream in, boolean full) {
        String id = "tempfile-" + seq.incrementAndGet();
        entries.put(id, new Entry(name, readAll(in)));
        return (full ? UrlService.getDomainContextUrl() : "") + URL_PREFIX + id;
    }

    private static byte[] readAll(InputStream in) {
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

    /** The temp file of a url (short or full), or null. */
    public Entry get(String url) {
        int at = url.indexOf("id=");
        return at < 0 ? null : entries.get(url.substring(at + 3));
    }

    public void clear() {
        entries.clear();
    }

    /** One saved temp file. */
    public static final class Entry {
        private final String name;
        private final byte[] data;

        Entry(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }

        public String getName() {
            return name;
        }

        public byte[] getData() {
            return data.clone();
        }
    }
}
