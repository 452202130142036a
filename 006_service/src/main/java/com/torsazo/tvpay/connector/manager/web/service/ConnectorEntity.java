/*
 * Holds one remote connector's id, name, address, service list text, bank and open/closed state.
 * From host, port and service name it builds the Spring HTTP invoker URI that ConnectorGroup uses
 * to add, remove, match and test connectors.
 */
package com.torsazo.tvpay.connector.manager.web.service;

import java.io.Serializable;

public class ConnectorEntity implements Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	private static final String CONNECTOR_SPRING_URI = "/remote/SpringHttpService";
	/**
	 * These two values are the only ones setState accepts.
	 */
	public static final int STATE_OPEN = 0;
	public static final int STATE_CLOSE = 1;
	
	/**
	 * Strings default to empty so that getUriString works on an entity made with the no-argument
	 * constructor.
	 */
	private String id = "";
	
	private String name = "";
	
	/**
	 * remoter connector ip
	 */
	private String connectorHost = "";
	
	/**
	 * remote connector port
	 */
	private String connectorPort = "";
	
	/**
	 * remote connector servicename
	 */
	private String serviceName = "";
	
	/**
	 * connector state
	 */
	private int state = STATE_OPEN;
	
	/**
	 * the web service status
	 */
	private boolean serviceStatus = true;
	
	/**
	 * Unlike the other strings this has no default, so getServiceList returns null until a value
	 * is set.
	 */
	private String serviceListStr;
	
	private String bankCode;         //导入所属bank
	
	private String bankName;

	public ConnectorEntity() {
		
	}
	
	public ConnectorEntity(String id, String name, String connectorHost,
			String connectorPort, String serviceName, String serviceListStr) {
		this.id = id;
		this.name = name;
		this.connectorHost = connectorHost;
		this.connectorPort = connectorPort;
		this.serviceName = serviceName;
		this.serviceListStr = serviceListStr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConnectorHost() {
		return connectorHost;
	}

	public void setConnectorHost(String connectorHost) {
		this.connectorHost = connectorHost;
	}

	public String getConnectorPort() {
		return connectorPort;
	}

	public void setConnectorPort(String connectorPort) {
		this.connectorPort = connectorPort;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getState() {
		return state;
	}

	/**
	 * Any value other than STATE_OPEN or STATE_CLOSE throws a RuntimeException and leaves the
	 * state unchanged.
	 */
	public void setState(int state) {
		if(state == STATE_OPEN || state == STATE_CLOSE)
			this.state = state;
		else
			throw new RuntimeException("状态设置错误，要求值为：["+STATE_OPEN+","+STATE_CLOSE+"]");
	}

	public boolean isServiceStatus() {
		return serviceStatus;
	}
	
	public void setServiceList(String serviceListStr){
		this.serviceListStr = serviceListStr;
	}
	
	public String getServiceList(){
		return this.serviceListStr;
	}
	
	/**
	 * 获得spring remote http invoker 连接地址
	 * @return
	 */
	public String getUriString() {
		return "http://"+getConnectorHost()+":"+getConnectorPort()+(getServiceName().startsWith("/")?"":"/")+getServiceName()+CONNECTOR_SPRING_URI;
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
}
