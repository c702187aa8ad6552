/*
 * Serializable result of a note check: the company record, drawer and receiver names, the
 * tickStatus, noteStatus and tranType texts, and the endorsement chain as ReturnNoteEndorseBean
 * entries. toString builds a short log line from some of these fields.
 */
package kd.bos.ext.tmc.model.mservice;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 查验结果实体。
 */
@SdkPublic
public class ReturnNoteBean implements Serializable {
	private static final long serialVersionUID = 252597653652078264L;

	private DynamicObject company;

	private String drawerName;

	private String receiverName;

	private String tickStatus;

	private String noteStatus;

	private String tranType;

	private List<ReturnNoteEndorseBean> endorseEntry;

	public DynamicObject getCompany() {
		return company;
	}

	public void setCompany(DynamicObject company) {
		this.company = company;
	}

	public String getDrawerName() {
		return drawerName;
	}

	public void setDrawerName(String drawerName) {
		this.drawerName = drawerName;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public String getTickStatus() {
		return tickStatus;
	}

	public void setTickStatus(String tickStatus) {
		this.tickStatus = tickStatus;
	}

	public String getNoteStatus() {
		return noteStatus;
	}

	public void setNoteStatus(String noteStatus) {
		this.noteStatus = noteStatus;
	}

	public String getTranType() {
		return tranType;
	}

	public void setTranType(String tranType) {
		this.tranType = tranType;
	}

	public List<ReturnNoteEndorseBean> getEndorseEntry() {
		return endorseEntry;
	}

	public void setEndorseEntry(List<ReturnNoteEndorseBean> endorseEntry) {
		this.endorseEntry = endorseEntry;
	}

	@Override
	public String toString() {
		// Logs the company by its "number" value, or "empty" when no company is set; the three
		// status fields are left out of the log line.
		String logCompany = company != null ? company.getString("number") : "empty";
		// The endorsement list is serialized with fastjson, so each entry appears as JSON instead
		// of through ReturnNoteEndorseBean.toString.
		return "ReturnNoteBean{" +
				"company=" + logCompany +
				", drawerName='" + drawerName + '\'' +
				", receiverName='" + receiverName + '\'' +
				", endorseEntry=" + JSONArray.toJSONString(endorseEntry) +
				'}';
	}
}
