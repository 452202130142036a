/*
 * Declares bank operations keyed by bank code: adding, removing and editing ConnectorBankStatus
 * records, setting their state and order, listing them in full or by order, and two existence and
 * usability checks.
 */
package com.torsazo.tvpay.connector.manager.web.service;

import com.torsazo.tvpay.domain.entity.ConnectorBankStatus;

import java.util.List;

public interface ConnectorBankStatusService {

	boolean addBank(ConnectorBankStatus bank);
	
	boolean removeBank(String bankCode);
	
	boolean modifyBankInfo(ConnectorBankStatus bank);
	
	boolean editBankStatus(String bankCode, int state);
	
	boolean editBankOrder(String bankCode, int order);
	
	List<ConnectorBankStatus> queryTotalBankList();
	
	List<ConnectorBankStatus> queryBankListByOrder();
	
	boolean checkBankExist(String bankCode);
	
	boolean checkBankConnectorCanUsed(String bankCode);
}
