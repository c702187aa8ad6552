// Stand-in for the host platform's enum Lang, used to run the plug-ins here.
package kd.bos.lang;

/** A user interface language; toString() gives the locale code, e.g. "zh_CN". */
public enum Lang {
    zh_CN,
    zh_TW,
    en_US
}
