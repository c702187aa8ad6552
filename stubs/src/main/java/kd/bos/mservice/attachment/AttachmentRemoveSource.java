// Stand-in for the host platform's enum AttachmentRemoveSource, used to run the plug-ins here.
package kd.bos.mservice.attachment;

/** Where an attachment is removed from: an entry row's attachment field. */
public enum AttachmentRemoveSource {
    ENTRY
}
