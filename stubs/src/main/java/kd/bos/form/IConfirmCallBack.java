// Stand-in for the host platform's interface IConfirmCallBack, used to run the plug-ins here.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent evt);
}
