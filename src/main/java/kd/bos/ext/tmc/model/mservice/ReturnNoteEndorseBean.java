/*
 * Serializable entry of an endorsement chain holding the endorsement type, the endorser and the
 * endorsee as text; ReturnNoteBean keeps a list of these.
 */
package kd.bos.ext.tmc.model.mservice;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ReturnNoteEndorseBean implements Serializable {
	private static final long serialVersionUID = -8117595092830694235L;

	/**
	 * 背书类型
	 */
	private String endorseType;

	/**
	 * 背书人
	 */
	private String endorser;

	/**
	 * 被背书人
	 */
	private String endorsee;

	public String getEndorseType() {
		return endorseType;
	}

	public void setEndorseType(String endorseType) {
		this.endorseType = endorseType;
	}

	public String getEndorser() {
		return endorser;
	}

	public void setEndorser(String endorser) {
		this.endorser = endorser;
	}

	public String getEndorsee() {
		return endorsee;
	}

	public void setEndorsee(String endorsee) {
		this.endorsee = endorsee;
	}

	@Override
	public String toString() {
		// Each field is wrapped in single quotes, and a null field prints as 'null' inside them.
		return "ReturnNoteEndorseBean{" +
				"endorseType='" + endorseType + '\'' +
				", endorser='" + endorser + '\'' +
				", endorsee='" + endorsee + '\'' +
				'}';
	}
}
