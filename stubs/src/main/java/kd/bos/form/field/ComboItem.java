// Stand-in for the host platform's class ComboItem, used to run the plug-ins here.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a combo; the plug-ins hand lists of them on as JSON (through the getters). */
public class ComboItem {
    private LocaleString caption;
    private String value;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
