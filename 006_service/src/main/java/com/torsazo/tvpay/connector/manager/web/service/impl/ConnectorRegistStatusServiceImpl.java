/*
 * Stores and looks up registrations of bank connectors through a DAO. Each registration holds a
 * name, host, port, service name, bank, supported service list and operation URI. A registration
 * is inserted from separate strings or from a ConnectorEntity. It is found later either by its
 * numeric id passed as a string or by matching six of its fields, and can then have its status
 * changed or be deleted by id. copyProperties2Entity turns a stored record back into a
 * ConnectorEntity, converting numeric fields to strings. Insert, update and delete failures are
 * logged and returned as 0 or false, while lookups let DAO exceptions propagate.
 */
package com.torsazo.tvpay.connector.manager.web.service.impl;

import com.torsazo.tvpay.connector.manager.web.service.ConnectorEntity;
import com.torsazo.tvpay.connector.manager.web.service.ConnectorRegistStatusService;
import com.torsazo.tvpay.domain.dao.ConnectorRegistStatusDAO;
import com.torsazo.tvpay.domain.entity.ConnectorRegistStatus;
import com.torsazo.tvpay.domain.entity.ConnectorRegistStatusExample;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorRegistStatusServiceImpl implements ConnectorRegistStatusService {

	/**
	 * Injected through the setter and used by every data method.
	 */
	private ConnectorRegistStatusDAO connectorRegistStatusDAO;

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Override
	public long registConnector(String connectorName,String nicname, String ip, String port,
			String serviceName, String bankCode, String bankName,String serviceList,String uriString) {

		ConnectorRegistStatus cr = new ConnectorRegistStatus();
		cr.setBankCode(bankCode);
		cr.setBankName(bankName);
		cr.setConnectorName(connectorName);
		cr.setConnectorServiceName(serviceName);
		cr.setIp(ip);
		// Integer.valueOf sits outside the try block, so a null or non-numeric port throws
		// NumberFormatException before anything is logged or inserted.
		cr.setPort(Integer.valueOf(port));
		cr.setNickName(nicname);
		cr.setServiceListString(serviceList);
		cr.setUriString(uriString);//设置连接器操作地址
		
		// Returns whatever insert reports, or 0 when insert throws.
		long idx = 0;
		
		logger.info( "保存注册连接器信息:\n connectorName=" + connectorName + " ; nickName="+nicname + 
				" ; ip=" + ip + " ; port="+port + " ; serviceName=" + serviceName + 
				" ; bankCode=" + bankCode + " ; bankName=" + bankName + " ; serviceList=" + serviceList + 
				" ; uriString=" + uriString);
		
		try{
			idx = connectorRegistStatusDAO.insert(cr);
		}catch(Exception e){
			logger.error( "保存注册连接器信息失败,原因:{}" ,e );
		}
		
		return idx;
	}
	
	@Override
	public long registConnector(ConnectorEntity entity) {

		// The entity's name is passed as both the connector name and the nickname.
		return registConnector(entity.getName(),entity.getName(), entity.getConnectorHost(), entity.getConnectorPort(), entity.getServiceName(), 
				entity.getBankCode(), entity.getBankName(), entity.getServiceList(), entity.getUriString());
	}

	@Override
	public boolean unregistConnector(String uid) {
		int idx=0;
		
		logger.info( "注销删除连接器ID：{}",uid );
		try{
			// Long.valueOf is inside the try block, so a non-numeric uid is logged and returns
			// false, just like a failed delete.
			idx = connectorRegistStatusDAO.deleteByPrimaryKey(Long.valueOf(uid));
		}catch(Exception e){
			logger.error( "注销删除连接器信息失败,原因：{}",e );
		}
		
		if( idx > 0 ){
			return true;
		}
		else
			return false;
	}

	@Override
	public List<ConnectorRegistStatus> queryTotalConnectors() {
		ConnectorRegistStatusExample cre = new ConnectorRegistStatusExample();
		cre.setOrderByClause("CONNECTOR_NAME");
		return connectorRegistStatusDAO.selectByExample(cre);
	}

	@Override
	public List<ConnectorRegistStatus> getConnectors(String connectorName) {
		
		ConnectorRegistStatusExample ce = new ConnectorRegistStatusExample();
		ce.createCriteria().andConnectorNameEqualTo(connectorName);
		return connectorRegistStatusDAO.selectByExample(ce);
		
	}

	@Override
	public ConnectorRegistStatus getConnector(String uid) {
		// Long.valueOf is not guarded here, so a null or non-numeric uid throws
		// NumberFormatException to the caller.
		return connectorRegistStatusDAO.selectByPrimaryKey(Long.valueOf(uid));
	}
	
	@Override
	public boolean modifyConnectorRegistStatus(String uid, int status) {
		// Loads the full record first, so that only the status changes when the whole row is
		// written back by primary key.
		ConnectorRegistStatus cr = connectorRegistStatusDAO.selectByPrimaryKey( Long.valueOf(uid) );
		if( null == cr){
			logger.error( "未找到" + uid + "对应的注册连接器" );
			return false;
		}
		
		cr.setStatus(status);
		int idx=0;
		try{
			idx = connectorRegistStatusDAO.updateByPrimaryKey(cr);
		}catch(Exception e){
			logger.error( "更新注册连接器状态失败,原因:{}" ,e );
		}
		
		if( idx>0 ){
			return true;
		}
		else 
			return false;
	}

	@Override
	public boolean checkConnectorExist(ConnectorRegistStatus crs) {
		
		// A registration matches only if bank code, bank name, IP, port, connector name and
		// service name are all equal; a difference in any one of them gives false.
		ConnectorRegistStatusExample crse = new ConnectorRegistStatusExample();
		ConnectorRegistStatusExample.Criteria cr = crse.createCriteria();
		cr.andBankCodeEqualTo(crs.getBankCode());
		cr.andBankNameEqualTo(crs.getBankName());
		cr.andIpEqualTo(crs.getIp());
		cr.andPortEqualTo(crs.getPort());
		cr.andConnectorNameEqualTo(crs.getConnectorName());
		cr.andConnectorServiceNameEqualTo(crs.getConnectorServiceName());
		
		List<ConnectorRegistStatus> clist = connectorRegistStatusDAO.selectByExample(crse);
		if( null == clist || clist.size()<=0 ){
			logger.info( "没有相同的连接器注册" );
			return false;
		}
		else
			return true;
	}

	public ConnectorRegistStatusDAO getConnectorRegistStatusDAO() {
		return connectorRegistStatusDAO;
	}




	public void setConnectorRegistStatusDAO(
			ConnectorRegistStatusDAO connectorRegistStatusDAO) {
		this.connectorRegistStatusDAO = connectorRegistStatusDAO;
	}

	@Override
	public ConnectorEntity copyProperties2Entity(ConnectorRegistStatus entry) {
		if( null == entry )
			return null;
		
		ConnectorEntity ce = new ConnectorEntity();
		ce.setBankCode(entry.getBankCode());
		ce.setBankName(entry.getBankName());
		ce.setConnectorHost(entry.getIp());
		// A null port or id becomes a null string, and a null status becomes 0.
		ce.setConnectorPort( null != entry.getPort() ? String.valueOf(entry.getPort()) : null );
		ce.setServiceList(entry.getServiceListString());
		ce.setServiceName(entry.getConnectorServiceName());
		ce.setName(entry.getConnectorName());
		ce.setState( null != entry.getStatus() ? entry.getStatus(): 0 );
		ce.setId( null != entry.getId() ? String.valueOf(entry.getId()) : null );
		
		return ce;
	}

	@Override
	public String getConnectorSupportServiceList(String bankCode) {

		if( null == bankCode || "".equals(bankCode) )
			return null;
		
		ConnectorRegistStatusExample crse = new ConnectorRegistStatusExample();
		crse.createCriteria().andBankCodeEqualTo(bankCode);
		List<ConnectorRegistStatus> crList = connectorRegistStatusDAO.selectByExample(crse);
		// When several connectors share the bank code, the first row returned supplies the service
		// list; an empty code or no match returns null.
		if( null != crList && crList.size() > 0 ){
			logger.info("查询银行连接器成功");
			ConnectorRegistStatus crs = crList.get(0);
			return crs.getServiceListString();
		}
		else
		{
			logger.error("未找到BANK_CODE= " + bankCode + " 的连接器");
			return null;
		}
	}
	
	@Override
	public long getConnectorIdByExample(ConnectorRegistStatus crs) {
	
		if( null == crs )
			return 0;
		
		// Uses the same six fields as checkConnectorExist, so a registration that passes there
		// yields its id here; null input or no match returns 0.
		ConnectorRegistStatusExample crse = new ConnectorRegistStatusExample();
		ConnectorRegistStatusExample.Criteria cc = crse.createCriteria();
		cc.andBankCodeEqualTo(crs.getBankCode());
		cc.andPortEqualTo(crs.getPort());
		cc.andBankNameEqualTo(crs.getBankName());
		cc.andIpEqualTo(crs.getIp());
		cc.andConnectorNameEqualTo(crs.getConnectorName());
		cc.andConnectorServiceNameEqualTo(crs.getConnectorServiceName());
		
		List<ConnectorRegistStatus> crList = connectorRegistStatusDAO.selectByExample(crse);
		if( null != crList && crList.size() > 0 ){
			logger.info("查询银行连接器成功");
			ConnectorRegistStatus c = crList.get(0);
			// getId() is unboxed into a long, so a row with a null id throws NullPointerException.
			return  c.getId();
		}
		else
		{
			logger.error("未找到BANK_CODE= " + crs.getBankCode() + " 的连接器");
			return 0;
		}
	}

}
