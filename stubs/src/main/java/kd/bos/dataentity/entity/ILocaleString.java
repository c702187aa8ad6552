// Stand-in for the host platform's interface ILocaleString, used to run the plug-ins here.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
