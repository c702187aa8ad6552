// Stand-in for the host platform's class FileService, used to run the plug-ins here.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.exception.KDBizException;

/**
 * An in-memory file service: files by path. A url handed in may be the path itself or a url
 * carrying "path=<path>" (as UrlService builds them); leading slashes of a path do not matter. The host puts files with
 * {@link #putFile(String, byte[])} and reads what was asked with {@link #getReadPaths()} and
 * {@link #getBatchRequests()}.
 */
public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> readPaths = Collections.synchronizedList(new ArrayList<String>());
    private final List<BatchDownloadRequest> batchRequests = Collections.synchronizedList(new ArrayList<BatchDownloadRequest>());

    /** The file's content; throws KDBizException when there is no such file. */
    public InputStream getInputStream(String url) {
        String path = toPath(url);
        readPaths.add(path);
        byte[] data = files.get(path);
        if (data == null) {
            throw new KDBizException("file not found: " + path);
        }
        return new ByteArrayInputStream(data);
    }

    /** Writes a zip with one entry "<dir>/<file name>" per file of the request. Missing files throw KDBizException. */
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        batchRequests.add(request);
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                for (BatchDownloadRequest.File f : dir.getFiles()) {
                    String path = toPath(f.getUrl());
                    byte[] data = files.get(path);
                    if (data == null) {
                        throw new KDBizException("file not found: " + path);
                    }
                    zip.putNextEntry(new ZipEntry(dir.getName() + "/" + f.getName()));
                    zip.write(data);
                    zip.closeEntry();
                }
            }
            zip.finish();
            zip.flush();
        } catch (IOException e) {
            throw new KDBizException("batch download failed: " + e.getMessage(), e);
        }
    }

    /** Stores a file under the path and gives the path back. */
    public String upload(String path, byte[] data) {
        files.put(toPath(path), data.clone());
        return path;
    }

    public boolean exists(String url) {
        return files.containsKey(toPath(url));
    }

    public void delete(String url) {
        files.remove(toPath(url));
    }

    /** The key of a file: the path (cut out of a "path=" url), without leading slashes. */
    static String toPath(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int at = url.indexOf("path=");
        if (at >= 0) {
            path = url.substring(at + 5);
            int amp = path.indexOf('&');
            if (amp >= 0) {
                path = path.substring(0, amp);
            }
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // keep it as it is
            }
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    // ---- host entry points ----

    public void putFile(String path, byte[] data) {
        upload(path, data);
    }

    /** The stored content of the file, or null. */
    public byte[] getFile(String url) {
        byte[] data = files.get(toPath(url));
        return data == null ? null : data.clone();
    }

    public List<String> getReadPaths() {
        synchronized (readPaths) {
            return new ArrayList<>(readPaths);
        }
    }

    public List<BatchDownloadRequest> getBatchRequests() {
        synchronized (batchRequests) {
            return new ArrayList<>(batchRequests);
        }
    }

    public void clear() {
        files.clear();
        readPaths.clear();
        batchRequests.clear();
    }
}
