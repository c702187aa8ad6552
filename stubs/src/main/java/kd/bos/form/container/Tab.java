// Stand-in for the host platform's class Tab, used to run the plug-ins here.
package kd.bos.form.container;

import kd.bos.form.control.Control;

/** A tab container; activeTab is recorded (getCurrentTab). */
public class Tab extends Control {
    private String currentTab;

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
