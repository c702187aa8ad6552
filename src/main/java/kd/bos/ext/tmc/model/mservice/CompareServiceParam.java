/*
 * Serializable parameter for a comparison check call, carrying source and target bill id lists,
 * their entity type names and the field used to filter by organization.
 */
package kd.bos.ext.tmc.model.mservice;

import java.io.Serializable;
import java.util.List;

/**
 * 对比校验服务，调用的参数
 */
public class CompareServiceParam implements Serializable {
	
	/**
	 * 源单据ID集合
	 */
	private List<Object> srcIdList;
	
	/**
	 * 目标单据ID集合，即当前校验的单据集
	 */
	private List<Object> tarIdList;
	
	/**
	 * 源数据类型
	 */
	private String srcEntityType;
	
	/**
	 * 目标数据类型
	 */
	private String tarEntityType;
	
	/**
	 * 组织过滤字段
	 */
	private String orgProp;



	public List<Object> getSrcIdList() {
		return srcIdList;
	}

	public void setSrcIdList(List<Object> srcIdList) {
		this.srcIdList = srcIdList;
	}

	public List<Object> getTarIdList() {
		return tarIdList;
	}

	public void setTarIdList(List<Object> tarIdList) {
		this.tarIdList = tarIdList;
	}

	public String getSrcEntityType() {
		return srcEntityType;
	}

	public void setSrcEntityType(String srcEntityType) {
		this.srcEntityType = srcEntityType;
	}

	public String getTarEntityType() {
		return tarEntityType;
	}

	public void setTarEntityType(String tarEntityType) {
		this.tarEntityType = tarEntityType;
	}

	public String getOrgProp() {
		return orgProp;
	}

	public void setOrgProp(String orgProp) {
		this.orgProp = orgProp;
	}
}
