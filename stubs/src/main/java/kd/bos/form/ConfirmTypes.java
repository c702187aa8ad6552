// Stand-in for the host platform's enum ConfirmTypes, used to run the plug-ins here.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
