package com.torsazo.tvpay.domain.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 按例查询：各条件以AND连接，值作为SQL参数
 */
public class QueryExample {

	private String orderByClause;

	private final List<String> conditions = new ArrayList<String>();

	private final List<Object> values = new ArrayList<Object>();

	public void setOrderByClause(String orderByClause) {
		this.orderByClause = orderByClause;
	}

	/** a condition without "?" takes no value */
	protected void addCondition(String condition, Object value) {
		conditions.add(condition);
		if (condition.contains("?")) {
			values.add(value);
		}
	}

	/**
	 * The WHERE and ORDER BY part of the query, e.g. " WHERE BANK_CODE = ? ORDER BY SORT_NO".
	 */
	public String getWhereAndOrderBy() {
		StringBuilder sql = new StringBuilder();
		for (int i = 0; i < conditions.size(); i++) {
			sql.append(i == 0 ? " WHERE " : " AND ").append(conditions.get(i));
		}
		if (orderByClause != null) {
			sql.append(" ORDER BY ").append(orderByClause);
		}
		return sql.toString();
	}

	public Object[] getValues() {
		return values.toArray();
	}
}
