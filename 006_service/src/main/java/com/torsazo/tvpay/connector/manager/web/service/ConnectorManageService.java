package com.torsazo.tvpay.connector.manager.web.service;

import com.torsazo.tvpay.domain.entity.ConnectorBankStatus;

import java.util.List;
import java.util.Map;

public interface ConnectorManageService {

	public Map<String,Object> process(Map<String,Object> params);
	
	public Map<String,Object> regist(Map<String,Object> params);
	
	public Map<String,Object> unRegist(Map<String,Object> params);
	
	/**
	 * 获取连接器列表
	 * @return
	 */
	public List<ConnectorEntity> listConnectors();
	
	/**
	 * 获取所有service名称列表
	 * @return
	 */
	public List<String> listConnectorNames();
	
	/**
	 * 根据指定的serviceName获取其下所有连接器
	 * @param serviceName
	 * @return
	 */
	public List<ConnectorEntity> getConnectors(String serviceName);

	/**
	 * 根据connectorId获取单个connector 对象
	 * @param connectorId
	 * @return
	 */
	public ConnectorEntity getConnector(String connectorId);
	
	/**
	 * 添加一个远程连接器,并将联接器加入到服务清单
	 * @param ce
	 * @return
	 */
	public long addConnector(ConnectorEntity ce);
	
	/**
	 * manual add connector
	 * @param ce
	 */
	public void manualAddConnector(ConnectorEntity ce);
	
	/**
	 * delete a remote connector and remove it from service list
	 * @param connectorId
	 */
	public void deleteConnector(String connectorId);
	
	/**
	 * 修改指定连接器的状态
	 * @param connectorId
	 * @param state
	 */
	public void updateConnectorState(String connectorId,int state);
	
	/**
	 * 检查已在管理界面注册并且加入服务清单的服务，并检查其状态<br/>
	 * 将返回列表添加到服务状态容器中，便于web service接口调用
	 */
	public void checkServiceStatus();
	
	public String getConnectorSupportServiceList(String connectorId);
	
	/**
	 * 依据银行名称获取对应的微系统列表
	 * @param bankName
	 * @return
	 */
	public List<Map<String,Object>> getSupportServiceBankConnectors(String bankName);
	
	/**
	 * This overload is keyed by the numeric service id instead of a bank name.
	 */
	public List<Map<String,Object>> getSupportServiceBankConnectors(long serviceId);
	
	public List<Map<String,Object>> getSupportAnyServiceBankConnectors(String serviceCode);
	
	/**
	 * This overload is keyed by the numeric service id instead of a service code.
	 */
	public List<Map<String,Object>> getSupportAnyServiceBankConnectors(long serviceId);
	
	public List<ConnectorBankStatus> getBankListOrder();
	
	/**
	 * The state arrives here as a String, while ConnectorBankStatusService.editBankStatus takes an
	 * int.
	 */
	void addBank(String bankCode, String bankName, String state);
	
	void deleteBank(String bankCode);
	
	void editBankState(String bankCode, int state);
	
	/**
	 * The order arrives here as a String, while ConnectorBankStatusService.editBankOrder takes an
	 * int.
	 */
	void editBankOrder(String bankCode, String order);
}
