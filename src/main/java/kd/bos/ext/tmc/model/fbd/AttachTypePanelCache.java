/*
 * Page-cache state of one attachment type panel: the panel's id and number, the setting matched to
 * the parent bill, and the ordered attachment types with their file ids. AttachTypeFactory builds,
 * stores and reloads it as JSON.
 */
package kd.bos.ext.tmc.model.fbd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 附件分类面板缓存
 * <br>Travels as JSON in the panel's page cache, so it keeps bean getters and setters.
 */
public class AttachTypePanelCache implements Serializable {

	private static final long serialVersionUID = -1871093655924148130L;

	/**
	 * 附件分类面板id
	 */
	private Long id;

	/**
	 * 附件分类面板编号
	 */
	private String billNo;

	/**
	 * 匹配的附件分类设置id，没有匹配的设置时为null
	 */
	private Long setting;

	/**
	 * 附件分类，空白分类（id为0）存在时排在第一位
	 */
	private List<AttachTypeItem> itemList = new ArrayList<>(10);

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public Long getSetting() {
		return setting;
	}

	public void setSetting(Long setting) {
		this.setting = setting;
	}

	/**
	 * Returns the live list, in the order AttachTypeFactory built it.
	 */
	public List<AttachTypeItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<AttachTypeItem> itemList) {
		this.itemList = itemList;
	}
}
