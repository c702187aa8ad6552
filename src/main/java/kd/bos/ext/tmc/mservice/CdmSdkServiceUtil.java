/*
 * Forwards a ReturnNoteBean to the cdm app's isReturnNote service method and unboxes the reply; a
 * null reply makes the unboxing throw NullPointerException.
 */
package kd.bos.ext.tmc.mservice;

import kd.bos.ext.tmc.model.mservice.ReturnNoteBean;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class CdmSdkServiceUtil {
	public static boolean isReturnNote(ReturnNoteBean returnNoteBean){
		return (boolean)DispatchServiceHelper.invokeBizService("tmc", "cdm", "isReturnNoteService", "isReturnNote", new Object[]{returnNoteBean});
	}
}
