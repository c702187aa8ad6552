/*
 * Serializable carrier of one bill's primary key, bank account id and settlement currency id, used
 * as a bill entry for the balance calculation.
 */
package kd.bos.ext.tmc.model.mservice;

import java.io.Serializable;

/**
 * 计算模型单据参数类
 * <br>包含单据主键、银行账户、币别
 */
public class BalaceModelBeanListParam implements Serializable {
	
	/**
	 * 单据主键
	 */
	private long billid;
	
	/**
	 * 单据银行账户
	 */
	private long accountId;
	
	/**
	 * 结算币别
	 */
	private long currencyId;

	public long getBillid() {
		return billid;
	}

	public void setBillid(long billid) {
		this.billid = billid;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}
}
