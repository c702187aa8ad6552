// Stand-in for the host platform's class AttachmentEdit, used to run the plug-ins here.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.attachment.AttachmentFieldModel;

/** An attachment field's editor. */
public class AttachmentEdit extends FieldEdit {
    private final AttachmentFieldModel attachmentModel = new AttachmentFieldModel();

    public AttachmentFieldModel getAttachmentModel() {
        attachmentModel.setModel(getModel());
        return attachmentModel;
    }

    /** Plain: the upload dialog is the browser's; the files arrive as a value change of the field. */
    public void openEntryUploadView(int rowIndex, boolean multi) {
    }

    /** The field's table: its property alias, else the key. */
    public String getTableName() {
        MainEntityType type = getModel() == null ? null : getModel().getDataEntityType();
        if (type != null) {
            IDataEntityProperty p = type.getAllFields().get(getKey());
            if (p != null && p.getAlias() != null && !p.getAlias().isEmpty()) {
                return p.getAlias();
            }
        }
        return getKey();
    }
}
