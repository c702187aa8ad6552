/*
 * Serializable bean holding one currency's balance result for a bank account: amount, currency,
 * account and bank details, latest statement time, the formula and bill name behind the balance,
 * and which entity and bill ids feed the detail view. Seven of the string getters turn an empty
 * value into the HTML placeholder "&nbsp;", while ids, amount, date, flags and the remaining
 * strings are returned as stored.
 */
package kd.bos.ext.tmc.model.mservice;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;

/**
 * 单币别余额对象，用于封装选中单币别下的所有余额计算结果
 * <br/>
 * 银行信息包括：银行开户行名、银行开户名、银行开户账号、银行开户币别
 */
public class BalanceModelBean implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable across recompiles as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 679369336474692585L;

	/**
	 * 是否控件计算中
	 */
	private boolean isCalCard = true;

	/**
	 * 是否展开账户明细
	 */
	private boolean isShowDetail = true;

	/**
	 * 要显示明细的单据类型标识
	 */
	private String detailEntity;

	/**
	 * 参与明细计算的单据id
	 */
	private Set<Long> detailIds;

	// 计算依据公式
	private String calFormula;
	//计算依据名称
	private String calBillName;
	// 账户说明
	private String explain;
	// 账户结算币别
	private Long currency;
	// 余额
	private BigDecimal amount;
	// 最新对账单时间，格式化好的文本
	private String lastTimeStr;
	//最新对账单时间
	private Date lastTime;
	// 银行logo
	private String bankLogo;
	// 开户银行名
	private String bank;
	//银行类别名称
	private String bankType;
	// 银行开户账号
	private String account;
	//银行账号id
	private Long accountId;
	//账户公司ID
	private Long companyId;


	// 账户余额类型
	private String balanceType;

	public BalanceModelBean() {
	}

	public boolean isCalCard() {
		return isCalCard;
	}

	public void setCalCard(boolean calCard) {
		isCalCard = calCard;
	}

	public boolean isShowDetail() {
		return isShowDetail;
	}

	public void setShowDetail(boolean showDetail) {
		isShowDetail = showDetail;
	}

	/**
	 * Returned without the "&nbsp;" placeholder, unlike calBillName.
	 */
	public String getCalFormula() {
		return calFormula;
	}

	public void setCalFormula(String calFormula) {
		this.calFormula = calFormula;
	}

	public String getCalBillName() {
		// Empty text comes back as the HTML entity "&nbsp;", never as an empty string. Copying a
		// getter result into a setter stores "&nbsp;" in place of the empty value.
		return EmptyUtil.isEmpty(calBillName) ? "&nbsp;" : calBillName;  //为空时返回空格占位符
	}

	public void setCalBillName(String calBillName) {
		this.calBillName = calBillName;
	}

	public String getExplain() {
		return EmptyUtil.isEmpty(explain) ? "&nbsp;" : explain;  //为空时返回空格占位符
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}

	public Long getCurrency() {
		return currency;
	}

	public void setCurrency(Long currency) {
		this.currency = currency;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	/**
	 * Does not fall back to formatting lastTime; with only the Date set this still returns
	 * "&nbsp;".
	 */
	public String getLastTimeStr() {
		return EmptyUtil.isEmpty(lastTimeStr) ? "&nbsp;" : lastTimeStr;  //为空时返回空格占位符
	}

	public void setLastTimeStr(String lastTimeStr) {
		this.lastTimeStr = lastTimeStr;
	}

	/**
	 * Unlike the bank name, the logo is returned as stored, so an empty or null logo reaches the
	 * caller unchanged.
	 */
	public String getBankLogo() {
		return bankLogo;
	}

	public void setBankLogo(String bankLogo) {
		this.bankLogo = bankLogo;
	}

	public String getBank() {
		return EmptyUtil.isEmpty(bank) ? "&nbsp;" : bank;  //为空时返回空格占位符
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getBankType() {
		// Same "&nbsp;" placeholder rule as the other display getters.
		return EmptyUtil.isEmpty(bankType) ? "&nbsp;" : bankType;
	}

	public void setBankType(String bankType) {
		this.bankType = bankType;
	}

	public String getAccount() {
		return EmptyUtil.isEmpty(account) ? "&nbsp;" : account;  //为空时返回空格占位符
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getBalanceType() {
		// Same "&nbsp;" placeholder rule as the other display getters.
		return EmptyUtil.isEmpty(balanceType) ? "&nbsp;" : balanceType;
	}

	public void setBalanceType(String balanceType) {
		this.balanceType = balanceType;
	}

	public String getDetailEntity() {
		return detailEntity;
	}

	public void setDetailEntity(String detailEntity) {
		this.detailEntity = detailEntity;
	}

	public Set<Long> getDetailIds() {
		return detailIds;
	}

	public void setDetailIds(Set<Long> detailIds) {
		this.detailIds = detailIds;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Date getLastTime() {
		return lastTime;
	}

	public void setLastTime(Date lastTime) {
		this.lastTime = lastTime;
	}
}
