// Stand-in for the host platform's class TextEdit, used to run the plug-ins here.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
