// Stand-in for the host platform's enum MessageBoxResult, used to run the plug-ins here.
package kd.bos.form;

/** An OK answer arrives as Yes, as on the platform's OKCancel boxes. */
public enum MessageBoxResult {
    Yes, No, Cancel
}
