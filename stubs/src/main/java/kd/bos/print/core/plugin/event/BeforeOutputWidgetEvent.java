// Stand-in for the host platform's class BeforeOutputWidgetEvent, used to run the plug-ins here.
package kd.bos.print.core.plugin.event;

import kd.bos.print.core.data.field.Field;

/** Fired before a template widget is output; a plug-in may replace the value shown. */
public class BeforeOutputWidgetEvent {

    private final String widgetKey;
    private Field outputValue;

    public BeforeOutputWidgetEvent(String widgetKey, Field outputValue) {
        this.widgetKey = widgetKey;
        this.outputValue = outputValue;
    }

    public String getWidgetKey() {
        return widgetKey;
    }

    public Field getOutputValue() {
        return outputValue;
    }

    public void setOutputValue(Field outputValue) {
        this.outputValue = outputValue;
    }
}
