// Stand-in for the host platform's class FileService, used to run the plug-ins here.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.exception.KDBizException;

/**
 * An in-memory file service: files by path. A url handed in may be the path itself or a url
 * carrying "path=<path>" (as UrlService builds them); leading slashes of a path do not matter. The host puts files with
 * {@link #putFile(String, byte[])} and reads them back with {@link #getFile(String)}.
 */
public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** The file's content; throws KDBizException when there is no such file. */
    public InputStream getInputStream(String url) {
        return new ByteArrayInputStream(read(url));
    }

    /** Writes a zip with one entry "<dir>/<file name>" per file of the request. Missing files throw KDBizException. */
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                for (BatchDownloadRequest.File f : dir.getFiles()) {
                    byte[] data = read(f.getUrl());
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

    private byte[] read(String url) {
        byte[] data = files.get(toPath(url));
        if (data == null) {
            throw new KDBizException("file not found: " + toPath(url));
        }
        return data;
    }

    /** The key of a file: the path (cut out of a "path=" url), without leading slashes. */
    private static String toPath(String url) {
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

    /** Stores a file under the path (the attachment service stores uploaded files with it too). */
    public void putFile(String path, byte[] data) {
        files.put(toPath(path), data.clone());
    }

    /** The stored content of the file, or null. */
    public byte[] getFile(String url) {
        byte[] data = files.get(toPath(url));
        return data == null ? null : data.clone();
    }

    public void clear() {
        files.clear();
    }
}
