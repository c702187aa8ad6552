// Stand-in for the host platform's enum ShowType, used to run the plug-ins here.
package kd.bos.form;

public enum ShowType {
    Modal, InContainer, NewTabPage, MainNewTabPage
}
