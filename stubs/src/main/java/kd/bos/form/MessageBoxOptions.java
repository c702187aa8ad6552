// Stand-in for the host platform's enum MessageBoxOptions, used to run the plug-ins here.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
