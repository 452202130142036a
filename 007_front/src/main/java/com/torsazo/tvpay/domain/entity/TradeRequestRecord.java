/*
 * Carries one trade request as TradeRecordManage.addTradeRequest writes it into
 * TRADE_REQUEST_RECORD, one field per column.
 */
package com.torsazo.tvpay.domain.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 交易请求记录：表TRADE_REQUEST_RECORD的一行
 */
public class TradeRequestRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as REQUEST_ID; FilterExistedRequestService counts rows with this id and the same
	 * LAST_EDIT_PROCESS to spot a repeated request.
	 */
	private String requestId;
	/**
	 * Nullable Long, stored as TRADE_ID.
	 */
	private Long tradeId;
	/**
	 * Stored as REQUEST_DATA exactly as set; addTradeRequest does not change it.
	 */
	private String requestData;
	private String lastEditor;
	private String lastEditProcess;
	private Date createDate;
	private Date lastEditTime;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public Long getTradeId() {
		return tradeId;
	}

	public void setTradeId(Long tradeId) {
		this.tradeId = tradeId;
	}

	public String getRequestData() {
		return requestData;
	}

	public void setRequestData(String requestData) {
		this.requestData = requestData;
	}

	public String getLastEditor() {
		return lastEditor;
	}

	public void setLastEditor(String lastEditor) {
		this.lastEditor = lastEditor;
	}

	public String getLastEditProcess() {
		return lastEditProcess;
	}

	public void setLastEditProcess(String lastEditProcess) {
		this.lastEditProcess = lastEditProcess;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getLastEditTime() {
		return lastEditTime;
	}

	public void setLastEditTime(Date lastEditTime) {
		this.lastEditTime = lastEditTime;
	}
}
