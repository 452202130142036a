/*
 * A plain bean holding one registration row. BeanPropertyRowMapper fills it by column name, and
 * the DAO writes every field except id in a fixed order.
 */
package com.torsazo.tvpay.domain.entity;

import java.io.Serializable;

/**
 * 连接器注册信息：表CONNECTOR_REGIST_STATUS的一行
 */
public class ConnectorRegistStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set from the generated key on insert.
	 */
	private Long id;
	/**
	 * The manager test treats this as the group name: connectors that share it form one group.
	 */
	private String connectorName;
	private String nickName;
	private String ip;
	/**
	 * An Integer here, while ConnectorEntity and the registration request carry the port as text.
	 */
	private Integer port;
	private String connectorServiceName;
	private String bankCode;
	private String bankName;
	/**
	 * Holds strings such as "0110" in the manager test, which the service-list bank searches are
	 * checked against.
	 */
	private String serviceListString;
	/**
	 * Holds the connector's remote service URL, which the manager test reads back.
	 */
	private String uriString;
	private Integer status;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getConnectorName() {
		return connectorName;
	}

	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getConnectorServiceName() {
		return connectorServiceName;
	}

	public void setConnectorServiceName(String connectorServiceName) {
		this.connectorServiceName = connectorServiceName;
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

	public String getServiceListString() {
		return serviceListString;
	}

	public void setServiceListString(String serviceListString) {
		this.serviceListString = serviceListString;
	}

	public String getUriString() {
		return uriString;
	}

	public void setUriString(String uriString) {
		this.uriString = uriString;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
