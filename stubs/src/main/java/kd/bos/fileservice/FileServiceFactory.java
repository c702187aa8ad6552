// Stand-in for the host platform's class FileServiceFactory, used to run the plug-ins here.
package kd.bos.fileservice;

/** Gives the file services; the stand-in has one in-memory attachment file service. */
public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    /** Host entry point: empties the file services. */
    public static void reset() {
        ATTACHMENT.clear();
    }
}
