// Stand-in for the host platform's interface RowClickEventListener, used to run the plug-ins here.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
