// Stand-in for the host platform's class CacheFactory, used to run the plug-ins here.
package kd.bos.cache;

/** Gives the caches; the stand-in has the common factory with one in-memory temp file cache. */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final TempFileCache TEMP_FILE_CACHE = new TempFileCache();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILE_CACHE;
    }
}
