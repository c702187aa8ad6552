// Stand-in for the host platform's enum OperationStatus, used to run the plug-ins here.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT
}
