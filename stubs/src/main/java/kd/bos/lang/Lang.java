// Stand-in for the host platform's enum Lang, used to run the plug-ins here.
package kd.bos.lang;

/** A user interface language; toString() gives the locale code, e.g. "zh_CN". */
public enum Lang {
    zh_CN,
    zh_TW,
    en_US;

    /** The language of a locale code such as "en_US" (or "en-US"); null when unknown. */
    public static Lang from(String code) {
        if (code == null) {
            return null;
        }
        String c = code.replace('-', '_');
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(c)) {
                return l;
            }
        }
        return null;
    }
}
