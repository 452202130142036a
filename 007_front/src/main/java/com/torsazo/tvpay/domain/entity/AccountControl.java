/*
 * Holds one trade token: the resources a trade locks, each a value taken from the request, plus
 * when the lock was taken and when it lapses. TradeRecordManage builds it from a request through a
 * TradeControlConfig. It matches stored tokens against the seven resource fields. It maps
 * ACCOUNT_CONTROL rows back into this class by property name.
 */
package com.torsazo.tvpay.domain.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 交易锁定的资源及锁定、过期时间：表ACCOUNT_CONTROL的一行
 */
public class AccountControl implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A null resource is left out of the match in TradeRecordManage.getAccountControl, so it takes
	 * part in no conflict.
	 */
	private String userId;
	private String merchantCode;
	private String userAccountId;
	private String bankAccount;
	private String enterpriseAccountId;
	private String bizUserAccount;
	private String projectInAccountId;
	/**
	 * Set by the caller; keepTradeToken stores it as LOCKTIME.
	 */
	private Date locktime;
	/**
	 * Stored as EXPIREDTIME; getAccountControl only matches rows whose EXPIREDTIME is later than
	 * now, so a token past this time no longer blocks other trades.
	 */
	private Date expiredtime;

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

	public String getBankAccount() {
		return bankAccount;
	}

	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}

	public String getEnterpriseAccountId() {
		return enterpriseAccountId;
	}

	public void setEnterpriseAccountId(String enterpriseAccountId) {
		this.enterpriseAccountId = enterpriseAccountId;
	}

	public String getBizUserAccount() {
		return bizUserAccount;
	}

	public void setBizUserAccount(String bizUserAccount) {
		this.bizUserAccount = bizUserAccount;
	}

	public String getProjectInAccountId() {
		return projectInAccountId;
	}

	public void setProjectInAccountId(String projectInAccountId) {
		this.projectInAccountId = projectInAccountId;
	}

	public Date getLocktime() {
		return locktime;
	}

	public void setLocktime(Date locktime) {
		this.locktime = locktime;
	}

	public Date getExpiredtime() {
		return expiredtime;
	}

	public void setExpiredtime(Date expiredtime) {
		this.expiredtime = expiredtime;
	}
}
