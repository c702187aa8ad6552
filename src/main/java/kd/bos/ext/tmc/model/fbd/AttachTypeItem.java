/*
 * One attachment type shown in the panel: its setting entry id, name, note, the operations and
 * condition under which it must be uploaded, and the ids of the files filed under it.
 * AttachTypeFactory builds it either from a setting entry or as the blank type with id 0. It is
 * kept inside an AttachTypePanelCache.
 */
package kd.bos.ext.tmc.model.fbd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 附件分类面板中的一个附件分类
 * <br>Travels as JSON in the panel's page cache, so it keeps bean getters and setters.
 */
public class AttachTypeItem implements Serializable {

	private static final long serialVersionUID = 4326874712601457753L;

	/**
	 * 附件分类id（附件分类设置的分录id），0为空白分类
	 */
	private Long attItemId;

	/**
	 * 分类名称
	 */
	private String attachName;

	/**
	 * 分类说明
	 */
	private String attachInfo;

	/**
	 * 必传的操作节点，逗号分隔的操作标识
	 */
	private String atOperateNode;

	/**
	 * 必传条件（CRCondition的JSON）
	 */
	private String atCondition;

	/**
	 * 是否必传
	 */
	private Boolean mustUpload;

	/**
	 * 该分类下的附件id
	 */
	private List<Object> fileIdList = new ArrayList<>(10);

	public Long getAttItemId() {
		return attItemId;
	}

	public void setAttItemId(Long attItemId) {
		this.attItemId = attItemId;
	}

	public String getAttachName() {
		return attachName;
	}

	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}

	public String getAttachInfo() {
		return attachInfo;
	}

	public void setAttachInfo(String attachInfo) {
		this.attachInfo = attachInfo;
	}

	/**
	 * Comma-separated operation keys; the settings in the test write them with a leading comma,
	 * such as ",submit,audit".
	 */
	public String getAtOperateNode() {
		return atOperateNode;
	}

	public void setAtOperateNode(String atOperateNode) {
		this.atOperateNode = atOperateNode;
	}

	public String getAtCondition() {
		return atCondition;
	}

	public void setAtCondition(String atCondition) {
		this.atCondition = atCondition;
	}

	/**
	 * May be null on an item where it was never set; the factory's blank type always sets FALSE.
	 */
	public Boolean getMustUpload() {
		return mustUpload;
	}

	public void setMustUpload(Boolean mustUpload) {
		this.mustUpload = mustUpload;
	}

	/**
	 * Returns the live list, so adding or removing ids here changes the item, and any cache that
	 * holds it, in place.
	 */
	public List<Object> getFileIdList() {
		return fileIdList;
	}

	/**
	 * The list is kept as given, not copied.
	 */
	public void setFileIdList(List<Object> fileIdList) {
		this.fileIdList = fileIdList;
	}
}
