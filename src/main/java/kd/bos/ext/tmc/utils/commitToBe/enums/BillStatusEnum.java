/*
 * Maps the three bill states to the one-letter codes stored in billstatus; compare with
 * getValue(), not the constant name.
 */
package kd.bos.ext.tmc.utils.commitToBe.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

	/**
	 * 暂存（已保存，未提交）
	 */
	SAVE("A"),
	/**
	 * 已提交
	 */
	SUBMIT("B"),
	/**
	 * 已审核
	 */
	AUDIT("C");

	private final String value;

	BillStatusEnum(String value) {
		this.value = value;
	}

	/**
	 * billstatus字段的取值
	 */
	public String getValue() {
		return value;
	}
}
