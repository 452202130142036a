/*
 * Manages bank connector records through a DAO and keeps a SORT_NO position on each bank that sets
 * the display order. Adding a bank places it after the current highest number. Removing a bank
 * shifts every later bank down by one. Moving a bank swaps its number with its neighbour's.
 * Together these keep the numbers running 1..n, as long as all changes go through these methods.
 * Most DAO exceptions are caught, logged and returned as false. The DAO must be set through its
 * setter before any call.
 */
package com.torsazo.tvpay.connector.manager.web.service.impl;

import com.torsazo.tvpay.connector.domain.dao.ConnectorBankStatusDAO;
import com.torsazo.tvpay.connector.manager.web.service.ConnectorBankStatusService;
import com.torsazo.tvpay.domain.entity.ConnectorBankStatus;
import com.torsazo.tvpay.domain.entity.ConnectorBankStatusExample;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorBankStatusServiceImpl implements ConnectorBankStatusService {

	/**
	 * Injected through the setter; every data method uses it, so a call made before injection
	 * throws NullPointerException.
	 */
	private ConnectorBankStatusDAO connectorBankStatusDAO;

	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Override
	public boolean addBank(ConnectorBankStatus cbs) {

		if( cbs == null){
			logger.error( "添加银行失败,添加的银行为空" );
			return false;
		}
		
		ConnectorBankStatusExample cbse = new ConnectorBankStatusExample();
		// Descending order puts the bank with the highest sort number first, so element 0 alone
		// gives the current maximum.
		cbse.setOrderByClause("SORT_NO DESC");
		List<ConnectorBankStatus> cb_list = null;
		try{
			cb_list = connectorBankStatusDAO.selectByExample(cbse);//当前所有银行,并已经按照排序号降序排序
		}catch(Exception e){
			logger.error( "查询银行失败" );
			return false;
		}
		
		// An empty table starts at 1; if the highest existing sort number is 5, the new bank gets
		// 6.
		int next_sortno = 1;
		if( cb_list != null && cb_list.size()>0 ){
			next_sortno = cb_list.get(0).getSortNo() + 1;
		}
		
		cbs.setSortNo(next_sortno);//设置将要添加的银行的顺序号为目前最大的 +1
		
		// If insert throws, the exception is logged and idx stays 0, so the method returns false
		// instead of propagating the exception.
		long idx = 0;
		try{
			idx = connectorBankStatusDAO.insert(cbs);
		}catch(Exception e){
			logger.error( "添加银行失败,原因:{}" ,e );
		}
		
		if( idx > 0 ){
			return true;
		}
		else
			return false;
	}

	@Override
	public boolean removeBank(String bankcode) {
		if( null == bankcode || "".equals(bankcode) ){
			logger.error( "删除银行失败,指定的银行代码为空" );
			return false;
		}
		
		int idx = 0;
		// Stays 0 when the bank code is not found; the delete then matches nothing and the method
		// returns false, so renumbering only follows a real deletion.
		int delSortNo = 0;
		try{
			//获得当前删除银行的顺序号,为并排号进行准备
			ConnectorBankStatusExample cbse1 = new ConnectorBankStatusExample();
			cbse1.createCriteria().andBankCodeEqualTo(bankcode);//查询是否已经存在此银行
			List<ConnectorBankStatus> delBcList = connectorBankStatusDAO.selectByExample(cbse1);
			if( null != delBcList && delBcList.size() > 0 ){
				ConnectorBankStatus bank = delBcList.get(0);
				delSortNo = bank.getSortNo();
			}
			else
				logger.info( "未找到指定的银行,银行代码为" + bankcode );
		}catch(Exception e){
			logger.error( "查询银行失败,原因:{}" ,e );
			return false;
		}
		
		try{
			ConnectorBankStatusExample cbse2 = new ConnectorBankStatusExample();
			cbse2.createCriteria().andBankCodeEqualTo(bankcode);
			idx = connectorBankStatusDAO.deleteByExample(cbse2);
		}catch(Exception e){
			logger.error( "删除银行失败,原因:{}" ,e );
		}
		
		if( idx > 0 ){
			//修正所有银行的序号
			ConnectorBankStatusExample bse = new ConnectorBankStatusExample();
			bse.setOrderByClause("SORT_NO");
			bse.createCriteria().andSortNoGreaterThan(delSortNo);//修正所有 sort_no 大于 delSortNo 的银行
			List<ConnectorBankStatus> cb_list = connectorBankStatusDAO.selectByExample(bse);
			for( ConnectorBankStatus _bank : cb_list ){
				_bank.setSortNo(_bank.getSortNo()-1);
				connectorBankStatusDAO.updateByPrimaryKey(_bank);
			}
			
			return true;
		}
		else
			return false;
	}

	@Override
	public boolean modifyBankInfo(ConnectorBankStatus cbs) {
		int idx = 0;
		try{
			// The whole record is written by primary key; a thrown exception or an update that
			// matches no row both yield false.
			idx = connectorBankStatusDAO.updateByPrimaryKey(cbs);
		}catch(Exception e){
			logger.error( "更新银行失败,原因:{}" ,e );
		}
		
		if( idx > 0 ){
			return true;
		}
		else 
			return false;
	}

	@Override
	public boolean editBankStatus(String bankcode, int status) {

		if( null == bankcode || "".equals(bankcode)){
			return false;
		}
		
		ConnectorBankStatusExample cbse = new ConnectorBankStatusExample();
		cbse.createCriteria().andBankCodeEqualTo(bankcode);//定位到需要操作的 银行连接器
		List<ConnectorBankStatus> cbs_list = connectorBankStatusDAO.selectByExample(cbse);
		if( null == cbs_list || cbs_list.size()<1){
			logger.error("未查询到bankCode="+ bankcode + " 连接器" );
			return false;
		}
		// When several rows share the bank code, only the first one returned is changed.
		ConnectorBankStatus cbs = cbs_list.get(0);
		cbs.setStatus(status);
		int idx=0;
		try{
			idx = connectorBankStatusDAO.updateByPrimaryKey(cbs);
		}catch(Exception e){
			logger.error( "更新银行状态失败,原因:{}" ,e );
		}
		
		if( idx>0 ){
			return true;
		}
		else 
			return false;
		
	}

	@Override
	public boolean editBankOrder(String bankcode, int order) {

		// An order of 0 moves the bank one place earlier and 1 moves it one place later; larger
		// values are rejected.
		if( null == bankcode || "".equals(bankcode) || order > 1 ){//order 为 0 表示前移, 为 1 表示后移
			return false;
		}
		
		ConnectorBankStatusExample cbse = new ConnectorBankStatusExample();
		cbse.createCriteria().andBankCodeEqualTo(bankcode);//定位到需要操作的 银行连接器
		List<ConnectorBankStatus> cbs_list = connectorBankStatusDAO.selectByExample(cbse);
		if( null == cbs_list || cbs_list.size()<1){
			logger.error("未查询到bankCode="+ bankcode + " 的银行" );
			return false;
		}
		
		ConnectorBankStatus cbs = cbs_list.get(0);
		int currentSortNo = cbs.getSortNo();
		int targetSortNo = 0;
		
		
		if( order == 0 ){
			targetSortNo = currentSortNo - 1;
			
			// At either end the method returns true without changing anything.
			if( targetSortNo < 1 ){
				logger.error( "输入参数有误,该银行已在最前面,无法继续将其顺序向前调整" );
				return true;
			}
			
		}else if(order == 1){
			targetSortNo = currentSortNo + 1;
			List<ConnectorBankStatus> cbs_list2 = connectorBankStatusDAO.selectByExample(new ConnectorBankStatusExample());
			// The row count is used as the highest sort number, which is correct only while
			// numbers run 1..n without gaps.
			int totalSize = cbs_list2.size();
			if( targetSortNo > totalSize ){
				logger.error( "输入参数有误,该银行已在最后面,无法继续将其顺序向后调整" );
				return true;
			}
		}
		
		ConnectorBankStatusExample cbse2 = new ConnectorBankStatusExample();
		cbse2.createCriteria().andSortNoEqualTo(targetSortNo);
		List<ConnectorBankStatus> cbs_list3 = connectorBankStatusDAO.selectByExample(cbse2);//需要交互顺序号的银行
		ConnectorBankStatus _replacedBank = null;
		if( null != cbs_list3 && cbs_list3.size() > 0 ){
			_replacedBank = cbs_list3.get(0);
		}else{
			logger.error( "未找到需要交互顺序的银行" );
			return false;
		}
		
		int idx1=0,idx2=0;
		// The two banks swap numbers: moving the bank at 3 forward makes it 2, and the bank at 2
		// becomes 3. The two updates are separate DAO calls, and true requires both to report an
		// updated row.
		cbs.setSortNo(targetSortNo);
		_replacedBank.setSortNo(currentSortNo);
		
		try{
			idx1 = connectorBankStatusDAO.updateByPrimaryKey(_replacedBank);
			idx2 = connectorBankStatusDAO.updateByPrimaryKey(cbs);
		}catch(Exception e){
			logger.error( "更新银行状态失败,原因:{}" ,e );
		}
		
		if( idx1>0 && idx2>0 ){
			return true;
		}
		else 
			return false;

	}

	@Override
	public List<ConnectorBankStatus> queryBankListByOrder() {
		ConnectorBankStatusExample cbse = new ConnectorBankStatusExample();
		// Ascending SORT_NO gives the order kept by the add, remove and move methods.
		cbse.setOrderByClause("SORT_NO");
		return connectorBankStatusDAO.selectByExample(cbse);
	}

	@Override
	public List<ConnectorBankStatus> queryTotalBankList() {
		// No order clause is set, so rows come back in whatever order the database returns them.
		return connectorBankStatusDAO.selectByExample(new ConnectorBankStatusExample());
	}

	public ConnectorBankStatusDAO getConnectorBankStatusDAO() {
		return connectorBankStatusDAO;
	}

	public void setConnectorBankStatusDAO(
			ConnectorBankStatusDAO connectorBankStatusDAO) {
		this.connectorBankStatusDAO = connectorBankStatusDAO;
	}

	@Override
	public boolean checkBankExist(String bankCode) {

		ConnectorBankStatusExample cbse = new ConnectorBankStatusExample();
		// Matches on bank code only; any number of matching rows counts as existing.
		cbse.createCriteria().andBankCodeEqualTo(bankCode);//查询是否已经存在此银行
		List<ConnectorBankStatus> ceList = connectorBankStatusDAO.selectByExample(cbse);
		if( null != ceList && ceList.size() > 0 ){
			logger.info("已存在BANK_CODE="+ bankCode + " 的银行");
			return true;
		}
		return false;
	}

	
	@Override
	public boolean checkBankConnectorCanUsed(String bankCode) {

		// Delegates the whole check to the DAO.
		return connectorBankStatusDAO.checkBankConnectorStatus(bankCode);
	}

}
