package com.torsazo.tvpay.connector.manager.web.service;

import com.torsazo.tvpay.domain.entity.ConnectorRegistStatus;

import java.util.List;

public interface ConnectorRegistStatusService {

	/**
	 * 注册连接器信息
	 * @param id
	 * @param name
	 * @param host
	 * @param port
	 * @param serviceName
	 * @param serviceList
	 * @param BankName
	 * @param BankCode
	 * @param state
	 * @return
	 */
	long registConnector(String id,String name,String host,String port,String serviceName,String serviceList,String BankName,String BankCode,String state);
	
	/**
	 * 根据connector_host & connector_port & serviceName获取连接器id
	 * @param conn
	 * @return
	 */
	long getConnectorIdByExample(ConnectorRegistStatus conn);
	
	long registConnector(ConnectorEntity ce);
	
	/**
	 * Connector ids are passed here as strings, although registration and getConnectorIdByExample
	 * return them as long.
	 */
	boolean unregistConnector(String connectorId);
	
	/**
	 * 查询所有连接器信息
	 * @return
	 */
	List<ConnectorRegistStatus> queryTotalConnectors();
	
	/**
	 * 获取service名称相同的所有连接器信息
	 * @return
	 */
	List<ConnectorRegistStatus> getConnectors(String serviceName);
	
	ConnectorRegistStatus getConnector(String connectorId);
	
	/**
	 * Service status is stored here as an int, while ConnectorEntity exposes it as a boolean.
	 */
	boolean modifyConnectorRegistStatus(String connectorId,int serviceStatus);
	
	/**
	 * 检测连接器注册信息，相同的host＋port＋service组成唯一连接器
	 * @param conn
	 * @return
	 */
	boolean checkConnectorExist(ConnectorRegistStatus conn);
	
	/**
	 * 设置参数到连接器实体对象
	 * @param conn
	 * @return
	 */
	ConnectorEntity copyProperties2Entity(ConnectorRegistStatus conn);
	
	String getConnectorSupportServiceList(String connectorId);
}
