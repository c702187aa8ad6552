// Stand-in for the host platform's enum WFAuditResultTypeEnum, used to run the plug-ins here.
package kd.bos.workflow.api.constants;

/** The result a workflow approver submits; getValue() is what the submit params carry as "auditType". */
public enum WFAuditResultTypeEnum {
    approve("approve");

    private final String value;

    WFAuditResultTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
