// Stand-in for the host platform's class UrlService, used to run the plug-ins here.
package kd.bos.url;

/**
 * Builds the urls through which the browser reads attachments: the server's address, then
 * "/attachment/download.do?path=" or "/attachment/preview.do?path=" and the file's path as
 * stored (so the path can be cut back out after "path="). A url that is already absolute
 * (http/https) is given back as it is.
 */
public class UrlService {

    public static final String DEFAULT_DOMAIN = "http://localhost:8080/app";

    private static volatile String domain = DEFAULT_DOMAIN;

    private UrlService() {
    }

    public static String getAttachmentDownloadUrl(String path) {
        return build("/attachment/download.do?path=", path);
    }

    public static String getAttachmentPreviewUrl(String path) {
        return build("/attachment/preview.do?path=", path);
    }

    public static String getDomainContextUrl() {
        return domain;
    }

    private static String build(String action, String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return domain + action + path;
    }

    // ---- host entry points ----

    public static void setDomain(String value) {
        domain = value == null ? DEFAULT_DOMAIN : value;
    }

    public static void reset() {
        domain = DEFAULT_DOMAIN;
    }
}
