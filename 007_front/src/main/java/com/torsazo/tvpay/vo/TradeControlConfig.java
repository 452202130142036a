/*
 * Names, for one trade code, which request keys hold the resources a trade of that code locks;
 * TradeRecordManage.createAccountControlByRequest reads each key from the request to build the
 * token.
 */
package com.torsazo.tvpay.vo;

import java.io.Serializable;

/**
 * 交易锁定资源配置：各资源为请求中保存该资源值的键
 */
public class TradeControlConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The trade code this configuration applies to; createAccountControlByRequest does not read
	 * it.
	 */
	private String tradeCode;
	/**
	 * A null key leaves that resource null in the token, so it takes no part in the conflict
	 * check.
	 */
	private String userId;
	private String merchantCode;
	private String userAccountId;
	/**
	 * Read into AccountControl.bankAccount, whose name differs from this one.
	 */
	private String bankAccountId;
	private String enterpriseAccountId;
	/**
	 * Read into AccountControl.bizUserAccount, whose name differs from this one.
	 */
	private String bizUserAccountId;
	private String projectInAccountId;

	public String getTradeCode() {
		return tradeCode;
	}

	public void setTradeCode(String tradeCode) {
		this.tradeCode = tradeCode;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMerchantCode() {
		return merchantCode;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public String getUserAccountId() {
		return userAccountId;
	}

	public void setUserAccountId(String userAccountId) {
		this.userAccountId = userAccountId;
	}

	public String getBankAccountId() {
		return bankAccountId;
	}

	public void setBankAccountId(String bankAccountId) {
		this.bankAccountId = bankAccountId;
	}

	public String getEnterpriseAccountId() {
		return enterpriseAccountId;
	}

	public void setEnterpriseAccountId(String enterpriseAccountId) {
		this.enterpriseAccountId = enterpriseAccountId;
	}

	public String getBizUserAccountId() {
		return bizUserAccountId;
	}

	public void setBizUserAccountId(String bizUserAccountId) {
		this.bizUserAccountId = bizUserAccountId;
	}

	public String getProjectInAccountId() {
		return projectInAccountId;
	}

	public void setProjectInAccountId(String projectInAccountId) {
		this.projectInAccountId = projectInAccountId;
	}
}
