/*
 * Serializable value object for one bank query result, holding its split fields, raw text and
 * query date, and ordering records by their fourth field.
 */
package com.torsazo.tvpay.connector.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * 查询结果VO
 */
public class BankRecord implements Comparable<BankRecord>, Serializable  {

	private static final long serialVersionUID = 1L;
	
	private String[] record;
	
	private String rawContent;
	
	//查询日期
	private Date queryDate;

	public String[] getRecord() {
		return record;
	}

	public void setRecord(String[] records) {
		// Copies the input so later edits to the caller's array do not change this record; the
		// getter still hands out the stored array.
		record = new String[records.length];
		System.arraycopy(records, 0, record, 0, records.length);
	}

	@Override
	public int compareTo(BankRecord rd) {
		if (null == rd ||
				null == rd.getRecord() ||
				null == rd.getRecord()[3] ||
				null == this.getRecord() ||
				null == this.getRecord()[3]) {
			return 0;
		} else {
			// Plain string order, so "10" sorts before "9".
			return this.getRecord()[3].compareTo(rd.getRecord()[3]);
		}
		
	}

	public String getRawContent() {
		return rawContent;
	}

	public void setRawContent(String rawContent) {
		this.rawContent = rawContent;
	}

	public Date getQueryDate() {
		return queryDate;
	}

	public void setQueryDate(Date queryDate) {
		this.queryDate = queryDate;
	}

	
}
