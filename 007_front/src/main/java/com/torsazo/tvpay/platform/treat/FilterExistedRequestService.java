package com.torsazo.tvpay.platform.treat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * 过滤重复的交易请求
 */
public class FilterExistedRequestService extends JdbcDaoSupport {

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * 1 when a stored request has this CLIENT_ID from this TRADE_PROCESS, 2 when the check itself
	 * fails, else 0
	 */
	public int filterExistRequest(String clientId, String tradeProcess) {
		try {
			int count = getJdbcTemplate().queryForObject(
					"SELECT COUNT(*) FROM TRADE_REQUEST_RECORD WHERE REQUEST_ID = ? AND LAST_EDIT_PROCESS = ?", Integer.class,
					clientId, tradeProcess);
			return count > 0 ? 1 : 0;
		} catch (Exception e) {
			log.error("校验交易请求编号失败！", e);
			return 2;
		}
	}
}
