/*
 * Each Criteria method adds one condition and its value to the enclosing example, and all
 * conditions are joined with AND.
 */
package com.torsazo.tvpay.domain.entity;

/**
 * ConnectorBankStatus的查询条件
 */
public class ConnectorBankStatusExample extends QueryExample {

	/**
	 * Every Criteria writes to the same example, so calling this twice extends one AND list.
	 */
	public Criteria createCriteria() {
		return new Criteria(this);
	}

	public static class Criteria {

		private final ConnectorBankStatusExample example;

		Criteria(ConnectorBankStatusExample example) {
			this.example = example;
		}

		public Criteria andBankCodeEqualTo(String value) {
			example.addCondition("BANK_CODE = ?", value);
			return this;
		}

		public Criteria andSortNoEqualTo(Integer value) {
			example.addCondition("SORT_NO = ?", value);
			return this;
		}

		public Criteria andSortNoGreaterThan(Integer value) {
			example.addCondition("SORT_NO > ?", value);
			return this;
		}
	}
}
