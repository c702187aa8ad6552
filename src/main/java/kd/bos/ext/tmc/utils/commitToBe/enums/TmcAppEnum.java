/*
 * Names fund apps by their number; getId looks up the id in the app metadata cache on every call
 * and stores nothing.
 */
package kd.bos.ext.tmc.utils.commitToBe.enums;

import kd.bos.entity.AppMetadataCache;

/**
 * 资金云应用
 */
public enum TmcAppEnum {

	/**
	 * 资金安全
	 */
	FCS("fcs");

	/**
	 * 应用编码
	 */
	private final String number;

	TmcAppEnum(String number) {
		this.number = number;
	}

	/**
	 * 应用id，由应用编码从应用元数据缓存中取得
	 */
	public String getId() {
		return AppMetadataCache.getAppInfo(number).getId();
	}
}
