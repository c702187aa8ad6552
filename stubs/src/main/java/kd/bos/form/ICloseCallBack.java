// Stand-in for the host platform's interface ICloseCallBack, used to run the plug-ins here.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent evt);
}
