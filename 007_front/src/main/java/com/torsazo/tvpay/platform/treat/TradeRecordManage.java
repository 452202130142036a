/*
 * Persists trade requests and manages trade tokens in ACCOUNT_CONTROL. A token is built from a
 * request through a TradeControlConfig. It is checked against the unexpired stored tokens that
 * share any resource with it. It is stored with its lock and expiry times and later deleted by the
 * request's CLIENT_ID. RESOURCE_COLUMNS and resources() pair each column with its AccountControl
 * value by position, and both the lookup and the insert rely on that pairing.
 */
package com.torsazo.tvpay.platform.treat;

import com.torsazo.tvpay.domain.entity.AccountControl;
import com.torsazo.tvpay.domain.entity.TradeRequestRecord;
import com.torsazo.tvpay.vo.TradeControlConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * 交易请求记录及交易锁定资源（token）的保存
 */
public class TradeRecordManage extends JdbcDaoSupport {

	/**
	 * 交易锁定超时时间(毫秒)
	 */
	private long tradeTimeout = 5 * 60 * 1000;

	/**
	 * Must keep the same order and length as resources(); keepTradeToken's insert has one
	 * placeholder per column plus three.
	 */
	private static final String[] RESOURCE_COLUMNS = { "USER_ID", "MERCHANT_CODE", "USER_ACCOUNT_ID", "BANK_ACCOUNT",
			"ENTERPRISE_ACCOUNT_ID", "BIZ_USER_ACCOUNT", "PROJECT_IN_ACCOUNT_ID" };

	private static Object[] resources(AccountControl ac) {
		return new Object[] { ac.getUserId(), ac.getMerchantCode(), ac.getUserAccountId(), ac.getBankAccount(),
				ac.getEnterpriseAccountId(), ac.getBizUserAccount(), ac.getProjectInAccountId() };
	}

	public void addTradeRequest(TradeRequestRecord r) {
		getJdbcTemplate().update("INSERT INTO TRADE_REQUEST_RECORD (REQUEST_ID, TRADE_ID, REQUEST_DATA, LAST_EDITOR, LAST_EDIT_PROCESS, "
				+ "CREATE_DATE, LAST_EDIT_TIME) VALUES (?, ?, ?, ?, ?, ?, ?)", r.getRequestId(), r.getTradeId(), r.getRequestData(),
				r.getLastEditor(), r.getLastEditProcess(), r.getCreateDate(), r.getLastEditTime());
	}

	/**
	 * Each resource is the request's value under the key that the config names for it, null where
	 * the config names none.
	 */
	public AccountControl createAccountControlByRequest(TradeControlConfig config, Map<String, Object> request) {
		AccountControl ac = new AccountControl();
		// Each config field is a request key, e.g. a config whose merchantCode is MER_CODE and a
		// request with MER_CODE=M1 give merchantCode M1; locktime and expiredtime stay unset.
		ac.setUserId(value(request, config.getUserId()));
		ac.setMerchantCode(value(request, config.getMerchantCode()));
		ac.setUserAccountId(value(request, config.getUserAccountId()));
		ac.setBankAccount(value(request, config.getBankAccountId()));
		ac.setEnterpriseAccountId(value(request, config.getEnterpriseAccountId()));
		ac.setBizUserAccount(value(request, config.getBizUserAccountId()));
		ac.setProjectInAccountId(value(request, config.getProjectInAccountId()));
		return ac;
	}

	private static String value(Map<String, Object> request, String key) {
		// Non-string values become their toString text; a null key, a missing key or a null value
		// gives null.
		return key == null || request.get(key) == null ? null : request.get(key).toString();
	}

	public Date getTradeTimeout(Date start) {
		// With the default 300000 ms, a start at 1000 ms gives an expiry at 301000 ms.
		return new Date(start.getTime() + tradeTimeout);
	}

	/**
	 * A stored, unexpired token that shares a resource with the given one, else null.
	 */
	public AccountControl getAccountControl(AccountControl ac) {
		Object[] resources = resources(ac);
		StringBuilder shared = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		// The first argument binds the EXPIREDTIME bound, so tokens already expired are ignored.
		args.add(new Date());
		for (int i = 0; i < resources.length; i++) {
			if (resources[i] != null) {
				// Builds an OR list, e.g. merchant M1 and bank account B1 give MERCHANT_CODE = ?
				// OR BANK_ACCOUNT = ? with arguments now, M1, B1.
				shared.append(shared.length() == 0 ? "" : " OR ").append(RESOURCE_COLUMNS[i]).append(" = ?");
				args.add(resources[i]);
			}
		}
		// With every resource null there is nothing to share, so no query runs.
		if (shared.length() == 0) {
			return null;
		}
		// Column names in the SQL come only from RESOURCE_COLUMNS, and values are bound; rows map
		// to AccountControl properties by column name.
		List<AccountControl> tokens = getJdbcTemplate().query("SELECT * FROM ACCOUNT_CONTROL WHERE EXPIREDTIME > ? AND (" + shared + ")",
				new BeanPropertyRowMapper<AccountControl>(AccountControl.class), args.toArray());
		// With several conflicting tokens only the first row returned is used, and no order is
		// set.
		return tokens.isEmpty() ? null : tokens.get(0);
	}

	/**
	 * Stores this request's token.
	 */
	public void keepTradeToken(AccountControl ac, Map<String, Object> request) {
		Object[] resources = resources(ac);
		// Ten slots: CLIENT_ID, the seven resources, LOCKTIME and EXPIREDTIME, matching the ten
		// placeholders.
		Object[] args = new Object[resources.length + 3];
		// CLIENT_ID ties the row to this request so releaseTradeToken can find it later.
		args[0] = request.get("CLIENT_ID");
		System.arraycopy(resources, 0, args, 1, resources.length);
		args[resources.length + 1] = ac.getLocktime();
		args[resources.length + 2] = ac.getExpiredtime();
		getJdbcTemplate().update("INSERT INTO ACCOUNT_CONTROL (CLIENT_ID, " + String.join(", ", RESOURCE_COLUMNS)
				+ ", LOCKTIME, EXPIREDTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", args);
	}

	/**
	 * Removes this request's token.
	 */
	public void releaseTradeToken(AccountControl ac, Map<String, Object> request) {
		// Deletes by CLIENT_ID alone; ac is not read, and every row stored under that id is
		// removed.
		getJdbcTemplate().update("DELETE FROM ACCOUNT_CONTROL WHERE CLIENT_ID = ?", request.get("CLIENT_ID"));
	}

	public void setTradeTimeout(long tradeTimeout) {
		// In milliseconds; only expiry times computed after the change use it.
		this.tradeTimeout = tradeTimeout;
	}
}
