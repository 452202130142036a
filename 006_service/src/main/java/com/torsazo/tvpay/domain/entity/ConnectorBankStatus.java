/*
 * A plain bean holding one row; the DAO fills it by column name, and insert sets id from the
 * generated key.
 */
package com.torsazo.tvpay.domain.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 银行连接器状态：表CONNECTOR_BANK_STATUS的一行
 */
public class ConnectorBankStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String bankCode;
	private String bankName;
	/**
	 * Zero counts as open in checkBankConnectorStatus, and the manager test sets 1 to stop
	 * requests for a bank.
	 */
	private Integer status;
	/**
	 * The manager test expects SORT_NO to run from 1 to n in display order.
	 */
	private Integer sortNo;
	/**
	 * Stored as a Timestamp by insert.
	 */
	private Date createDate;
	private String fld1;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getSortNo() {
		return sortNo;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getFld1() {
		return fld1;
	}

	public void setFld1(String fld1) {
		this.fld1 = fld1;
	}
}
