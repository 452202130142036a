/*
 * Reads and writes CONNECTOR_BANK_STATUS through the JdbcTemplate of JdbcDaoSupport, so a
 * DataSource must be set first. Example queries append the WHERE and ORDER BY text of a
 * ConnectorBankStatusExample and bind its values in the same order.
 */
package com.torsazo.tvpay.connector.domain.dao;

import com.torsazo.tvpay.domain.entity.ConnectorBankStatus;
import com.torsazo.tvpay.domain.entity.ConnectorBankStatusExample;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * 表CONNECTOR_BANK_STATUS的数据访问
 */
public class ConnectorBankStatusDAO extends JdbcDaoSupport {

	/**
	 * The order must match parameters 1 to 6 in insert; ID is left to the database.
	 */
	private static final String COLUMNS = "BANK_CODE, BANK_NAME, STATUS, SORT_NO, CREATE_DATE, FLD1";

	public Long insert(final ConnectorBankStatus record) {
		KeyHolder key = new GeneratedKeyHolder();
		getJdbcTemplate().update(con -> {
			PreparedStatement ps = con.prepareStatement("INSERT INTO CONNECTOR_BANK_STATUS (" + COLUMNS
					+ ") VALUES (?, ?, ?, ?, ?, ?)", new String[] { "ID" });
			ps.setString(1, record.getBankCode());
			ps.setString(2, record.getBankName());
			ps.setObject(3, record.getStatus());
			ps.setObject(4, record.getSortNo());
			// The Date becomes a Timestamp so the time of day is kept; a null date stays SQL NULL.
			ps.setTimestamp(5, record.getCreateDate() == null ? null : new Timestamp(record.getCreateDate().getTime()));
			ps.setString(6, record.getFld1());
			return ps;
		}, key);
		record.setId(key.getKey().longValue());
		return record.getId();
	}

	public int deleteByExample(ConnectorBankStatusExample example) {
		// An example with no conditions gives no WHERE, so every row is deleted.
		return getJdbcTemplate().update("DELETE FROM CONNECTOR_BANK_STATUS" + example.getWhereAndOrderBy(), example.getValues());
	}

	public int updateByPrimaryKey(ConnectorBankStatus r) {
		// Every column is overwritten, nulls included.
		return getJdbcTemplate().update("UPDATE CONNECTOR_BANK_STATUS SET BANK_CODE = ?, BANK_NAME = ?, STATUS = ?, SORT_NO = ?, "
				+ "CREATE_DATE = ?, FLD1 = ? WHERE ID = ?", r.getBankCode(), r.getBankName(), r.getStatus(), r.getSortNo(),
				r.getCreateDate(), r.getFld1(), r.getId());
	}

	public List<ConnectorBankStatus> selectByExample(ConnectorBankStatusExample example) {
		return getJdbcTemplate().query("SELECT * FROM CONNECTOR_BANK_STATUS" + example.getWhereAndOrderBy(),
				new BeanPropertyRowMapper<ConnectorBankStatus>(ConnectorBankStatus.class), example.getValues());
	}

	/**
	 * true when the bank exists with status 0, the status the support lists accept
	 */
	public boolean checkBankConnectorStatus(String bankCode) {
		// Any number of matching rows gives true, so duplicate bank codes still pass.
		return getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM CONNECTOR_BANK_STATUS WHERE BANK_CODE = ? AND STATUS = 0",
				Integer.class, bankCode) > 0;
	}
}
