// Stand-in for the host platform's class Wizard, used to run the plug-ins here.
package kd.bos.form.container;

import java.util.Map;

/** A wizard; the step set is recorded (getWizardCurrentStep). */
public class Wizard extends Container {
    private Map<String, Object> currentStep;

    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        this.currentStep = currentStep;
    }

    public Map<String, Object> getWizardCurrentStep() {
        return currentStep;
    }
}
