// Stand-in for the host platform's class UrlService, used to run the plug-ins here.
package kd.bos.url;

/**
 * Builds the urls through which the browser reads files: the server's address, then
 * "/attachment/download.do?path=" or "/attachment/preview.do?path=" and the file's path as
 * stored (so the path can be cut back out after "path=").
 */
public class UrlService {

    private static final String DOMAIN = "http://localhost:8080/app";

    private UrlService() {
    }

    public static String getAttachmentDownloadUrl(String path) {
        return build("/attachment/download.do?path=", path);
    }

    public static String getAttachmentPreviewUrl(String path) {
        return build("/attachment/preview.do?path=", path);
    }

    /** The server's address, before the path of a url it serves. */
    public static String getDomainContextUrl() {
        return DOMAIN;
    }

    private static String build(String action, String path) {
        return DOMAIN + action + path;
    }
}
