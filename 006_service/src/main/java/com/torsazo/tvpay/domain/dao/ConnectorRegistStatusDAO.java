/*
 * Reads and writes CONNECTOR_REGIST_STATUS through JdbcTemplate. Insert and update share one
 * column list and one value order, and example queries bind the values collected by a
 * ConnectorRegistStatusExample.
 */
package com.torsazo.tvpay.domain.dao;

import com.torsazo.tvpay.domain.entity.ConnectorRegistStatus;
import com.torsazo.tvpay.domain.entity.ConnectorRegistStatusExample;

import java.sql.PreparedStatement;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * 表CONNECTOR_REGIST_STATUS的数据访问；新行的ID即连接器ID
 */
public class ConnectorRegistStatusDAO extends JdbcDaoSupport {

	/**
	 * ID is not listed here, and values() must give the same ten columns in this order.
	 */
	private static final String COLUMNS = "CONNECTOR_NAME, NICK_NAME, IP, PORT, CONNECTOR_SERVICE_NAME, BANK_CODE, BANK_NAME, "
			+ "SERVICE_LIST_STRING, URI_STRING, STATUS";

	/**
	 * One row mapper is shared; it maps columns such as SERVICE_LIST_STRING to serviceListString.
	 */
	private static final BeanPropertyRowMapper<ConnectorRegistStatus> MAPPER = new BeanPropertyRowMapper<ConnectorRegistStatus>(
			ConnectorRegistStatus.class);

	/**
	 * A column added here must also be added to COLUMNS, the insert placeholders and the UPDATE
	 * text.
	 */
	private static Object[] values(ConnectorRegistStatus r) {
		return new Object[] { r.getConnectorName(), r.getNickName(), r.getIp(), r.getPort(), r.getConnectorServiceName(),
				r.getBankCode(), r.getBankName(), r.getServiceListString(), r.getUriString(), r.getStatus() };
	}

	public Long insert(final ConnectorRegistStatus record) {
		KeyHolder key = new GeneratedKeyHolder();
		getJdbcTemplate().update(con -> {
			PreparedStatement ps = con.prepareStatement("INSERT INTO CONNECTOR_REGIST_STATUS (" + COLUMNS
					+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] { "ID" });
			Object[] values = values(record);
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters start at 1, hence i + 1.
				ps.setObject(i + 1, values[i]);
			}
			return ps;
		}, key);
		// The generated key is stored in the record as well as returned.
		record.setId(key.getKey().longValue());
		return record.getId();
	}

	public int deleteByPrimaryKey(Long id) {
		return getJdbcTemplate().update("DELETE FROM CONNECTOR_REGIST_STATUS WHERE ID = ?", id);
	}

	public ConnectorRegistStatus selectByPrimaryKey(Long id) {
		List<ConnectorRegistStatus> rows = getJdbcTemplate().query("SELECT * FROM CONNECTOR_REGIST_STATUS WHERE ID = ?", MAPPER, id);
		// No matching row gives null rather than an exception.
		return rows.isEmpty() ? null : rows.get(0);
	}

	public int updateByPrimaryKey(ConnectorRegistStatus r) {
		Object[] values = values(r);
		// The ID is appended last to fill the WHERE parameter after the ten SET values, giving
		// eleven values for eleven placeholders.
		Object[] withId = java.util.Arrays.copyOf(values, values.length + 1);
		withId[values.length] = r.getId();
		return getJdbcTemplate().update("UPDATE CONNECTOR_REGIST_STATUS SET CONNECTOR_NAME = ?, NICK_NAME = ?, IP = ?, PORT = ?, "
				+ "CONNECTOR_SERVICE_NAME = ?, BANK_CODE = ?, BANK_NAME = ?, SERVICE_LIST_STRING = ?, URI_STRING = ?, STATUS = ? "
				+ "WHERE ID = ?", withId);
	}

	public List<ConnectorRegistStatus> selectByExample(ConnectorRegistStatusExample example) {
		// With no conditions every row is returned.
		return getJdbcTemplate().query("SELECT * FROM CONNECTOR_REGIST_STATUS" + example.getWhereAndOrderBy(), MAPPER,
				example.getValues());
	}
}
