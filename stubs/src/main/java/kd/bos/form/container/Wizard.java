// Stand-in for the host platform's class Wizard, used to run the plug-ins here.
package kd.bos.form.container;

import java.util.Map;

import kd.bos.form.control.Control;

/** A wizard. Plain: moving it to a step is the browser's work; nothing here reads the step. */
public class Wizard extends Control {
    public void setWizardCurrentStep(Map<String, Object> currentStep) {
    }
}
