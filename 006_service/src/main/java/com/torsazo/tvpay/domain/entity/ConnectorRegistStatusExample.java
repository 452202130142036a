/*
 * Builds AND-joined conditions on CONNECTOR_REGIST_STATUS columns, with each Criteria method
 * delegating to one equality helper.
 */
package com.torsazo.tvpay.domain.entity;

/**
 * ConnectorRegistStatus的查询条件
 */
public class ConnectorRegistStatusExample extends QueryExample {

	public Criteria createCriteria() {
		return new Criteria(this);
	}

	public static class Criteria {

		private final ConnectorRegistStatusExample example;

		Criteria(ConnectorRegistStatusExample example) {
			this.example = example;
		}

		/** a null value matches rows where the column is null */
		private Criteria equalTo(String column, Object value) {
			if (value == null) {
				// A condition with no "?" makes QueryExample store no value, which keeps the
				// values in step with the placeholders; "= ?" bound to null would match no row.
				example.addCondition(column + " IS NULL", null);
			} else {
				example.addCondition(column + " = ?", value);
			}
			return this;
		}

		public Criteria andConnectorNameEqualTo(String value) {
			return equalTo("CONNECTOR_NAME", value);
		}

		public Criteria andBankCodeEqualTo(String value) {
			return equalTo("BANK_CODE", value);
		}

		public Criteria andBankNameEqualTo(String value) {
			return equalTo("BANK_NAME", value);
		}

		public Criteria andIpEqualTo(String value) {
			return equalTo("IP", value);
		}

		/**
		 * The port is compared as an Integer, matching the type of the row bean's field.
		 */
		public Criteria andPortEqualTo(Integer value) {
			return equalTo("PORT", value);
		}

		public Criteria andConnectorServiceNameEqualTo(String value) {
			return equalTo("CONNECTOR_SERVICE_NAME", value);
		}
	}
}
