// Stand-in for the host platform's class BatchDownloadRequest, used to run the plug-ins here.
package kd.bos.fileservice;

/** Several files to download at once as one zip: directories of (name, url) files. */
public class BatchDownloadRequest {

    private Dir[] dirs = new Dir[0];

    public BatchDownloadRequest(String name) {
    }

    public Dir[] getDirs() {
        return dirs;
    }

    public void setDirs(Dir[] dirs) {
        this.dirs = dirs;
    }

    /** A directory of the zip. */
    public static class Dir {
        private final String name;
        private File[] files = new File[0];

        public Dir(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public File[] getFiles() {
            return files;
        }

        public void setFiles(File[] files) {
            this.files = files;
        }
    }

    /** A file: its name in the zip and its url (path) in the file service. */
    public static class File {
        private final String name;
        private final String url;

        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
