// Stand-in for the host platform's class OperationColumn, used to run the plug-ins here.
package kd.bos.form.control;

/** An operation column of an entry grid; its items are packed as a List of OperationColItem. */
public class OperationColumn extends Control {
}
