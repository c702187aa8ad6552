// Stand-in for the host platform's interface PackageDataListener, used to run the plug-ins here.
package kd.bos.form.control.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
