/*
 * Routes each request map to a Processor chosen by its TRADE_CODE, after checking CLIENT_ID and
 * TRADE_PROCESS, rejecting repeats through FilterExistedRequestService and saving the request
 * through TradeRecordManage. Processors come from jar files listed by a DirectoryMonitor. start()
 * registers them, applies processor.properties to map trade codes to processor names, then reads
 * the lock-resources file into the static TRADE_CONTROL_CONFIG_MAP. For a code in that map, a
 * request must first claim each resource it names in seven in-memory key-to-expiry maps, waiting
 * on this object's monitor, and then a database token. Both are released after the processor call,
 * or when a claim fails.
 */
package com.torsazo.tvpay.front.transaction.service.impl;

import com.smv.bizmon.util.MsgSender;
import com.torsazo.tvpay.channel.service.ChannelService;
import com.torsazo.tvpay.commons.directorymonitor.DirectoryMonitor;
import com.torsazo.tvpay.domain.entity.AccountControl;
import com.torsazo.tvpay.domain.entity.TradeRequestRecord;
import com.torsazo.tvpay.exception.BusinessException;
import com.torsazo.tvpay.exception.business.platform.PlateformControllerException;
import com.torsazo.tvpay.front.transaction.processor.Processor;
import com.torsazo.tvpay.front.transaction.processor.annotation.ProcessorExtends;
import com.torsazo.tvpay.front.transaction.processor.util.ProcessorUtils;
import com.torsazo.tvpay.front.transaction.service.TransactionController;
import com.torsazo.tvpay.platform.treat.FilterExistedRequestService;
import com.torsazo.tvpay.platform.treat.TradeRecordManage;
import com.torsazo.tvpay.util.MapConvertUtil;
import com.torsazo.tvpay.vo.TradeControlConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;

/**
 * Also a Spring bean. setBeanFactory keeps the factory that ProcessorUtils uses to build
 * processors, and afterPropertiesSet does nothing, so processors and configs are loaded only when
 * start() is called.
 */
public class TransactionControllerImpl implements TransactionController,ChannelService,InitializingBean,BeanFactoryAware {

	/**
	 * 日志记录器
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Passed to ProcessorUtils.getProcessorFromOneJar for each jar found in start().
	 */
	private BeanFactory beanFactory;
	/**
	 * Supplies the jar and properties paths read in start(). While it is null, start() loads
	 * nothing.
	 */
	private DirectoryMonitor processorMonitor = null;
	/**
	 * 名字-处理器hash映射
	 */
	private Map<String, Processor> processorMap = Collections.synchronizedMap(new HashMap<String, Processor>());
	
	/** jarFIle-processor名字映射表 */
	private Map<String,String> jarFileProcessorNameAsso = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * 交易码-处理器hash映射
	 */
	private Map<String, Processor> tradeCodeProcessorMap = Collections.synchronizedMap(new HashMap<String, Processor>());
	/**
	 * 处理器配置文件
	 */
	private String processorConfigFile = "";
	
	/**
	 * Used for request records (addTradeRequest), for building the AccountControl of a locked
	 * trade and its first timeout, and for the database token that is checked, kept and released
	 * around the processor call.
	 */
	private TradeRecordManage tradeRecordManage = null;
	
	/**
	 * 重复请求过滤service
	 */
	private FilterExistedRequestService filterExistedRequestService = null;
	
	
	
	/**
	 * 交易代码查询交易代码
	 */
	private static final  String QUERY_TRADE_CODE_DESC = "CX9999";
	/**
	 * 请求交易Map 交易码键值
	 */
	private static final  String TRADE_CODE_LIST = "TRADE_CODE_LIST";
	/**
	 * 请求交易Map 待查询的交易码键值
	 */
	private static final  String QUERY_TRADE_CODE = "QUERY_TRADE_CODE"; 
	
	/**
	 * REPSONE交易Map 结果键值
	 */
	private static final  String ACTION_RESULT = "ACTION_RESULT";
	
	/**
	 * 交易请求Map 请求流程  key
	 */
	private static final  String TRADE_PROCESS = "TRADE_PROCESS";
	
	/**
	 * CLIENT_ID
	 */
	private static final String CLIENT_ID = "CLIENT_ID";
	
	/**
	 * 不保存请求报文内容的交易码
	 */
	private String noHandleTradeCode = ""; 
	
	/*
	 * 针对账户控制
	 */
	private String tradeLockResourcesConfigFile = "/sumapay/config/trade_lock_resources_config.properties";
	/**
	 * Seven maps, one per lockable resource kind, from resource key to the Date until which a
	 * request holds it. An entry whose Date has not passed makes other requests on that key wait.
	 * The queue step writes entries inside synchronized(this), the token step re-stamps them, and
	 * tradeQueueComplete removes them only while they still hold the owner's Date.
	 */
	private Map<String, Date> merchantRequestContainer=Collections.synchronizedMap(new HashMap<String, Date>());
	private Map<String, Date> userRequestContainer=Collections.synchronizedMap(new HashMap<String, Date>());	
	private Map<String, Date> accountRequestContainer=Collections.synchronizedMap(new HashMap<String, Date>());
	private Map<String, Date> bankAccountRequestContainer=Collections.synchronizedMap(new HashMap<String, Date>());
	private Map<String, Date> enterpriseAccountRequestContainer=Collections.synchronizedMap(new HashMap<String, Date>());
	private Map<String, Date> bizUserAccountRequestContainer=Collections.synchronizedMap(new HashMap<String, Date>());
	private Map<String, Date> projectInAccountRequestContainer=Collections.synchronizedMap(new HashMap<String, Date>());
	/**
	 * Trade code to the resources its requests must lock. A code absent here runs with no locking
	 * at all. Being static, it is shared by every instance of this class, and
	 * updateTradeControlConfigMap rebuilds it.
	 */
	private static Map<String, TradeControlConfig> TRADE_CONTROL_CONFIG_MAP=new HashMap<String, TradeControlConfig>();
	
	
	/**
	 * Prefixes of the parts of a lock-config value. getTradeControlConfigByConfig maps fld1 to
	 * user id, fld2 to merchant code, fld3 to user account, fld4 to bank account, fld5 to
	 * enterprise account, fld6 to biz user account and fld7 to project-in account.
	 */
	public static final String CONFIG_FLAG_USER="fld1";
	public static final String CONFIG_FLAG_MERCHANT="fld2";
	public static final String CONFIG_FLAG_ACCOUNT="fld3";
	public static final String CONFIG_FLAG_BANKACCOUNT="fld4";
	public static final String CONFIG_FLAG_ENTERPRISEACCOUNT="fld5";
	public static final String CONFIG_FLAG_BIZ_USER_ACCOUNT="fld6";
	public static final String CONFIG_FLAG_PROJECT_IN_ACCOUNT="fld7";

	
	
	/**
	 * Poll interval in milliseconds for both waits. tradeQueueConflictDeal calls wait() for this
	 * long per check, and tradeTokenSynchronize sleeps this long per pass.
	 */
	static final long ACCOUNT_TRADE_IDLE=200l;
	static final long ACCOUNT_TRADE_TIMEOUT=1000*60*1;


	/**
	 * Values put under ACTION_RESULT in the response maps built here.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;
	
	/**
	 * 查询交易代码信息
	 */
	private String[] QUERY_TRADE_CODE_ARRAY= {QUERY_TRADE_CODE_DESC,"查询交易代码信息"};
	/**
	 * The order of steps matters. The two id checks run before the duplicate filter, and the
	 * request is saved before the processor lookup, so a request with an unknown trade code is
	 * still recorded before it is rejected.
	 */
	@Override
	public Map<String, Object> process(Map<String, Object> request){
		String clientId = (String) request.get(CLIENT_ID);
		logger.info(" clientid=" + clientId + " 交易开始");
		String tradeProcess = (String) request.get(TRADE_PROCESS);
		if(null == clientId || "".equals(clientId)){
			logger.error("请求编号为空!");
			throw new PlateformControllerException("200200000","参数异常:请求编号为空!");
		}
		if(null == tradeProcess || "".equals(tradeProcess)){
			logger.error("请求系统为空!");
			throw new PlateformControllerException("200200000","参数异常:请求系统为空!");
		}
		//过滤已经存在的请求
		int filterStatus = this.filterExistedRequestService.filterExistRequest(clientId, tradeProcess);
		// A result of 1 is reported as a repeated request number and 2 as a failed check. Any
		// other value lets the request through.
		if(filterStatus == 1){
			throw new PlateformControllerException("200200001", "参数异常:交易请求编号重复异常!");
		}else if(filterStatus ==2){
			throw new PlateformControllerException("200200000", "参数异常:交易请求编号校验异常!");
		}
		String tradeCode = (String) request.get("TRADE_CODE");
		try {
			//保存请求报文
			saveRequestRecord(request);
		} catch (PlateformControllerException e) {
			throw e;
		}
		// A code that processor.properties maps to null also yields p == null here, the same as a
		// code that was never registered.
		Processor p = getProcessorByTradeCode(tradeCode);
				
		if(null != p ){
			Map<String, Object> output = null;
			AccountControl accountControl=null;
			boolean isTradeConflict=false;
			
			// Locking applies only to codes listed in the lock config.
			// createAccountControlByRequest takes the resource keys from the request, and the
			// getTradeTimeout expiry bounds how long the first queue wait may last.
			if(TRADE_CONTROL_CONFIG_MAP.containsKey(tradeCode)){//控制交易并发
				isTradeConflict=true;	
				accountControl= tradeRecordManage.createAccountControlByRequest(TRADE_CONTROL_CONFIG_MAP.get(tradeCode), request);
				Date startDate = new Date();					
				Date expiredDate = tradeRecordManage.getTradeTimeout(startDate);
				accountControl.setLocktime(startDate);
				accountControl.setExpiredtime(expiredDate);
				//校验并发 
				try{
					// Claims the in-memory keys first, then the database token. Both must succeed
					// before the processor runs.
					tradeRequestSynchronize(accountControl,request);
				}catch(PlateformControllerException e){
					// A wait that timed out releases what this request already holds.
					try{
						tradeQueueComplete(accountControl);
						tradeRecordManage.releaseTradeToken(accountControl,request);
					}catch(Exception re){
						logger.error("账户交易并发冲突处理异常！",re);
					}
					throw e;
				}
				printProcessStartDate(accountControl, request);
			}
			// errMsg carries the exception text into the failure map built in finally. It stays
			// empty when the processor simply returns null.
			String errMsg = "";
			try {
				output = p.process(request);
			}catch(Exception e) {
				// A BusinessException is rethrown unchanged. Any other exception is wrapped in
				// PlateformControllerException with code 200200000.
				if(e instanceof BusinessException) {
					errMsg = e.getMessage();
					throw (BusinessException) e;
				}
				logger.error("控制器捕获异常,原因{}", e);
				errMsg = "调用交易处理器异常!" + e.getMessage();
				throw new PlateformControllerException("200200000", "调用交易处理器异常", e);
			}finally {
				// output is null here when the processor threw or returned null. Either way
				// MsgSender gets a map with ACTION_RESULT = 1 and ERROR_MESSAGE, and on a null
				// return that same map is returned to the caller.
				if(output == null) {
					output = new HashMap<String, Object>();
					output.put(ACTION_RESULT, FAILURE);
					output.put("ERROR_MESSAGE", errMsg);
				}
				MsgSender.send(request, output);
				// Release runs for success and failure alike. Its errors are only logged, so they
				// cannot replace the processor's result or its exception.
				try{
					if(isTradeConflict){
						tradeQueueComplete(accountControl);//释放队列信息
						tradeRecordManage.releaseTradeToken(accountControl,request);
						printProcessEndDate(accountControl, request);
					}
				}catch(Exception e) {
					logger.error("账户交易并发冲突处理异常！",e);
				}
			}
			return output;
		}else{
			//--内置的交易代码查询交易,返回相关信息
			if(QUERY_TRADE_CODE_DESC.equals(tradeCode)){
				try{
					return getProcessorTradeCodeInfo(request);
				}catch(Exception e){
					throw new PlateformControllerException("200200000", "获取交易代码描述 处理失败!",e);
				}
			}else{
				logger.error("交易处理器"+tradeCode+"不存在！");
				throw new PlateformControllerException("200200000", "交易处理器"+tradeCode+"不存在！");
			}
		}
	}
	
	/**
	 * 输出帐户交易锁定资源开始信息
	 */
	private void printProcessStartDate(AccountControl accountControl, Map<String, Object> request) {
		// Logs one line for each non-null resource field, that is, each key this request claimed.
		// Called only after both claims succeed.
		if (accountControl != null) {
			if (accountControl.getUserId() != null) {
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 锁定用户编号["
						+ accountControl.getUserId() + "]");
			}
			if (accountControl.getMerchantCode() != null) {
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 锁定商户代码["
						+ accountControl.getMerchantCode() + "]");
			}
			if (accountControl.getUserAccountId() != null) {
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 锁定用户账户["
						+ accountControl.getUserAccountId() + "]");
			}
			if (accountControl.getBankAccount() != null) {
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 锁定银行账户["
						+ accountControl.getBankAccount() + "]");
			}
			if (accountControl.getEnterpriseAccountId() != null) {
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 锁定企业账户["
						+ accountControl.getEnterpriseAccountId() + "]");
			}
			if (accountControl.getBizUserAccount() != null) {
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 锁定企业用户账户["
						+ accountControl.getBizUserAccount() + "]");
			}
			if (accountControl.getProjectInAccountId() != null){
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 锁定项目还款账户["
						+ accountControl.getProjectInAccountId() + "]");
			}
		}
	}

	/**
	 * 输出帐户交易锁定资源结束信息
	 */
	private void printProcessEndDate(AccountControl accountControl, Map<String, Object> request) {
		// Counterpart of printProcessStartDate. process() calls it after tradeQueueComplete and
		// releaseTradeToken.
		if (accountControl != null) {
			if (accountControl.getUserId() != null) {
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 释放用户编号["
						+ accountControl.getUserId() + "]");
			}
			if (accountControl.getMerchantCode() != null) {
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 释放商户代码["
						+ accountControl.getMerchantCode() + "]");
			}
			if (accountControl.getUserAccountId() != null) {
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 释放用户账户["
						+ accountControl.getUserAccountId() + "]");
			}
			if (accountControl.getBankAccount() != null) {
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 释放银行账户["
						+ accountControl.getBankAccount() + "]");
			}
			if (accountControl.getEnterpriseAccountId() != null) {
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 释放企业账户["
						+ accountControl.getEnterpriseAccountId() + "]");
			}
			if (accountControl.getBizUserAccount() != null) {
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 释放企业用户账户["
						+ accountControl.getBizUserAccount() + "]");
			}
			if (accountControl.getProjectInAccountId() != null){
				logger.info(" clientid=" + request.get(CLIENT_ID) + " 释放项目还款账户["
						+ accountControl.getProjectInAccountId() + "]");
			}
			 
		}
	}
	
	@Override
	public Processor getProcessor(String processorName) {
		return processorMap.get(processorName);
	}
	
	@Override
	public Processor getProcessorByTradeCode(String tradeCode){
		return tradeCodeProcessorMap.get(tradeCode);
	}
	/**
	 * Returns the field itself rather than a copy. Callers therefore see later adds and removals,
	 * and any change they make affects routing.
	 */
	@Override
	public Map<String, Processor> getProcessors() {
		return processorMap;
	}
	
	/**
	 * Does nothing. Loading is left to start().
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
	}
	
	/**
	 * If either step throws, process() calls tradeQueueComplete and releaseTradeToken for whatever
	 * this request already holds.
	 */
	private void tradeRequestSynchronize(AccountControl accountControl,Map<String, Object> request) {
		tradeRequestQueueSynchronize(accountControl,request);//添加队列
		tradeTokenSynchronize(accountControl,request);
	}

	//添加队列
	private void tradeRequestQueueSynchronize(AccountControl accountControl,Map<String, Object> request) {
		// Resources are claimed in one fixed order for every request: user, merchant, user
		// account, bank account, enterprise, biz user, project-in. Each key is waited for and then
		// stamped before the next kind is tried.
		try{
			// A key seen for the first time is put with this getTradeTimeout value only briefly.
			// The put after the if/else overwrites it with queueExpireDate.
			Date requestExpireDate = accountControl.getExpiredtime();
			// One stamp, now + 300000 ms (5 minutes), for every resource of this request, so that
			// tradeQueueComplete can release them all if a later step fails.
			Date queueExpireDate = new Date(System.currentTimeMillis()+5*60*1000);
			if(accountControl.getUserId()!=null){
				String userId= accountControl.getUserId();
				// The check and the stamp run while holding the lock on this controller; the wait
				// gives it up while it sleeps.
				synchronized(this){
					if(userRequestContainer.containsKey(userId)){
						tradeQueueConflictDeal(accountControl, userRequestContainer, userId, request);
					}else{
						userRequestContainer.put(userId, requestExpireDate);
					}
					// Set inside the lock, so a request waiting on the same key sees it at once.
					// The key is stamped with queueExpireDate, and that same Date becomes this
					// request's expiry. Later resources in the same request then wait against it.
					userRequestContainer.put(userId, queueExpireDate);
					accountControl.setExpiredtime(userRequestContainer.get(userId));
				}
			}
			
			if(accountControl.getMerchantCode()!=null){
				String merchantCode= accountControl.getMerchantCode();
				synchronized(this){
					if(merchantRequestContainer.containsKey(merchantCode)){
						tradeQueueConflictDeal(accountControl, merchantRequestContainer, merchantCode, request);
					}else{
						merchantRequestContainer.put(merchantCode, requestExpireDate);
					}
					merchantRequestContainer.put(merchantCode, queueExpireDate);
					accountControl.setExpiredtime(merchantRequestContainer.get(merchantCode));
				}
			}
			if(accountControl.getUserAccountId()!=null){
				String accountId= accountControl.getUserAccountId();
				synchronized(this){
					if(accountRequestContainer.containsKey(accountId)){
						tradeQueueConflictDeal(accountControl, accountRequestContainer, accountId, request);
					}else{
						accountRequestContainer.put(accountId, requestExpireDate);
					}
					accountRequestContainer.put(accountId, queueExpireDate);
					accountControl.setExpiredtime(accountRequestContainer.get(accountId));
				}
			}
			if(accountControl.getBankAccount()!=null){
				String bankAccountId= accountControl.getBankAccount();
				synchronized(this){
					if(bankAccountRequestContainer.containsKey(bankAccountId)){
						tradeQueueConflictDeal(accountControl, bankAccountRequestContainer, bankAccountId, request);
					}else{
						bankAccountRequestContainer.put(bankAccountId, requestExpireDate);
					}
					bankAccountRequestContainer.put(bankAccountId, queueExpireDate);
					accountControl.setExpiredtime(bankAccountRequestContainer.get(bankAccountId));
				}
			}
			
			if(accountControl.getEnterpriseAccountId()!=null){
				String enterpriseAccountId= accountControl.getEnterpriseAccountId();
				synchronized(this){
					if(enterpriseAccountRequestContainer.containsKey(enterpriseAccountId)){
						tradeQueueConflictDeal(accountControl, enterpriseAccountRequestContainer, enterpriseAccountId, request);
					}else{
						enterpriseAccountRequestContainer.put(enterpriseAccountId, requestExpireDate);
					}
					enterpriseAccountRequestContainer.put(enterpriseAccountId, queueExpireDate);
					accountControl.setExpiredtime(enterpriseAccountRequestContainer.get(enterpriseAccountId));
				}
			}

			if(accountControl.getBizUserAccount()!=null){
				String bizUserAccountId= accountControl.getBizUserAccount();
				synchronized(this){
					if(bizUserAccountRequestContainer.containsKey(bizUserAccountId)){
						tradeQueueConflictDeal(accountControl, bizUserAccountRequestContainer, bizUserAccountId, request);
					}else{
						bizUserAccountRequestContainer.put(bizUserAccountId, requestExpireDate);
					}
					bizUserAccountRequestContainer.put(bizUserAccountId, queueExpireDate);
					accountControl.setExpiredtime(bizUserAccountRequestContainer.get(bizUserAccountId));
				}
			}
			if(accountControl.getProjectInAccountId()!=null){
				String projectInAccountId= accountControl.getProjectInAccountId();
				synchronized(this){
					if(projectInAccountRequestContainer.containsKey(projectInAccountId)){
						tradeQueueConflictDeal(accountControl, projectInAccountRequestContainer, projectInAccountId, request);
					}else{
						projectInAccountRequestContainer.put(projectInAccountId, requestExpireDate);
					}
					projectInAccountRequestContainer.put(projectInAccountId, queueExpireDate);
					accountControl.setExpiredtime(projectInAccountRequestContainer.get(projectInAccountId));
				}
			}
		}catch(Exception e){
			logger.error("交易同步添加队列处理异常,原因:"+e);
			throw new PlateformControllerException("200200000", "交易同步添加队列处理异常!",e);
		}
	}

	/**
	 * This class never calls notify, so each wait() returns after its 200 ms timeout. Example: a
	 * newcomer whose own expiry is 60 s away, facing a key stamped 300 s ahead, polls about 60000
	 * / 200 = 300 times, then throws. While it waits, other threads can enter the synchronized
	 * blocks.
	 */
	private void tradeQueueConflictDeal(AccountControl accountControl,Map<String,Date> container,String key,Map<String, Object> request) throws InterruptedException{
		// Waits while another request holds this key and its stored deadline has not passed,
		// polling every 200 ms without holding the controller lock. It returns once the entry is
		// removed or has expired. It throws once this request's own expiry passes first.
		while(null!=container.get(key)&&System.currentTimeMillis()<=container.get(key).getTime()){
			if(System.currentTimeMillis()>accountControl.getExpiredtime().getTime()){
				logger.error("交易同步添加队列处理，等待超时， 当前请求CLIENT_ID="+request.get(CLIENT_ID)+"超时时间为："+ accountControl.getExpiredtime() );
				throw new PlateformControllerException("200200000", "交易同步添加队列处理，等待超时");
			}
			wait(ACCOUNT_TRADE_IDLE);
		}
	}
	
	/**
	 * Polls the database token while getAccountControl returns non-null. Each pass sleeps 200 ms,
	 * but the token is queried again only on every 25th pass, so the database is hit about once
	 * per 25 × 200 = 5000 ms. An interrupt is logged and the loop goes on. The deadline is the
	 * expiry left by the queue step.
	 */
	private void tradeTokenSynchronize(AccountControl tradeControl,Map<String, Object> request) {
		try{
			AccountControl token= tradeRecordManage.getAccountControl(tradeControl);
			int sleepCount=0;
			while(null!=token){
				try {
					if(System.currentTimeMillis()<=tradeControl.getExpiredtime().getTime()){
						Thread.sleep(ACCOUNT_TRADE_IDLE);
						if(++sleepCount%25==0){
							token = tradeRecordManage.getAccountControl(tradeControl);
						}
					}else{
						logger.error("交易请求队列数据库token处理，等待超时， 当前请求CLIENT_ID="+request.get(CLIENT_ID)+"超时时间为："+ tradeControl.getExpiredtime() );
						throw new PlateformControllerException("200200000", "交易请求队列数据库token处理，等待超时");
					}
				} catch (InterruptedException e) {
					logger.error("交易数据库token同步处理 线程休眠失败!",e);
				}
			}
			
			// Once the token is free, the expiry moves to now + 300000 ms. It is stored with
			// keepTradeToken and copied onto each in-memory key this request holds, so the
			// equality test in tradeQueueComplete later matches this new Date.
			tradeControl.setExpiredtime(new Date(System.currentTimeMillis()+5*60*1000));
			tradeRecordManage.keepTradeToken(tradeControl,request);
			if(tradeControl.getUserId()!=null){
				userRequestContainer.put(tradeControl.getUserId(), tradeControl.getExpiredtime());
			}
			if(tradeControl.getMerchantCode()!=null){
				merchantRequestContainer.put(tradeControl.getMerchantCode(), tradeControl.getExpiredtime());
			}
			if(tradeControl.getUserAccountId()!=null){
				accountRequestContainer.put(tradeControl.getUserAccountId(), tradeControl.getExpiredtime());
			}
			if(tradeControl.getBankAccount()!=null){
				bankAccountRequestContainer.put(tradeControl.getBankAccount(), tradeControl.getExpiredtime());
			}
			if(tradeControl.getEnterpriseAccountId()!=null){
				enterpriseAccountRequestContainer.put(tradeControl.getEnterpriseAccountId(), tradeControl.getExpiredtime());
			}
			if(tradeControl.getBizUserAccount()!=null){
				bizUserAccountRequestContainer.put(tradeControl.getBizUserAccount(), tradeControl.getExpiredtime());
			}
			if(tradeControl.getProjectInAccountId()!=null){
				projectInAccountRequestContainer.put(tradeControl.getProjectInAccountId(), tradeControl.getExpiredtime());
			}
			
		}catch(Exception e){
			logger.error("交易请求队列数据库token同步处理异常,原因:"+e);
			throw new PlateformControllerException("200200000", "交易请求队列数据库token同步处理异常!",e);
		}
	}
	
	private void tradeQueueComplete(AccountControl tradeControl) {
		// Ownership is marked by the request's current expiry Date. Only the in-memory maps are
		// touched here; releaseTradeToken frees the database token separately.
		try{
			Date requestExpiredtime = tradeControl.getExpiredtime();
			if(tradeControl.getUserId()!=null){
				String userId = tradeControl.getUserId();
				// The entry is removed only if it still carries this request's expiry. If a later
				// request has re-stamped or removed the key, that is left as it is.
				if (requestExpiredtime.equals(userRequestContainer.get(userId))) {
					userRequestContainer.remove(userId);
				}
			}
			if(tradeControl.getMerchantCode()!=null){
				String merchantCode = tradeControl.getMerchantCode();
				if (requestExpiredtime.equals(merchantRequestContainer.get(merchantCode))) {
					merchantRequestContainer.remove(merchantCode);
				}
			}
			if(tradeControl.getUserAccountId()!=null){
				String accountId = tradeControl.getUserAccountId();
				if (requestExpiredtime.equals(accountRequestContainer.get(accountId))) {
					accountRequestContainer.remove(accountId);
				}
			}
			if(tradeControl.getBankAccount()!=null){
				String bankAccountId = tradeControl.getBankAccount();
				if (requestExpiredtime.equals(bankAccountRequestContainer.get(bankAccountId))) {
					bankAccountRequestContainer.remove(bankAccountId);
				}
			}
			if(tradeControl.getEnterpriseAccountId()!=null){
				String enterpriseAccountId = tradeControl.getEnterpriseAccountId();
				if (requestExpiredtime.equals(enterpriseAccountRequestContainer.get(enterpriseAccountId))) {
					enterpriseAccountRequestContainer.remove(enterpriseAccountId);
				}
			}

			if(tradeControl.getBizUserAccount()!=null){
				String bizUserAccountId = tradeControl.getBizUserAccount();
				if (requestExpiredtime.equals(bizUserAccountRequestContainer.get(bizUserAccountId))) {
					bizUserAccountRequestContainer.remove(bizUserAccountId);
				}
			}
			if(tradeControl.getProjectInAccountId()!=null){
				String projectInAccountId = tradeControl.getProjectInAccountId();
				if (requestExpiredtime.equals(projectInAccountRequestContainer.get(projectInAccountId))) {
					projectInAccountRequestContainer.remove(projectInAccountId);
				}
			}
	
		}catch(Exception e){
			logger.error("交易同步处理异常,原因:"+e);
			throw new PlateformControllerException("200200000", "交易同步移除队列处理异常!",e);
		}
	}
	
	/**
	 * 从处理器类注解获取交易代码对应交易信息
	 * @param request
	 * @return
	 */
	private Map<String, Object> getProcessorTradeCodeInfo(Map<String, Object> request){
		// With QUERY_TRADE_CODE set, this returns one [code, description] row if that code's
		// processor class carries @ProcessorExtends. For CX9999 with no processor mapped it
		// returns the built-in row. Otherwise it sets only ACTION_RESULT = 1. Without
		// QUERY_TRADE_CODE, it lists the code of each annotated processor, with the CX9999 row
		// last.
		Map<String, Object> out = new HashMap<String, Object>();
		
		if(null != request.get(QUERY_TRADE_CODE) && !"".equals(request.get(QUERY_TRADE_CODE))){
			String queryTradeCode = (String) request.get(QUERY_TRADE_CODE);
			Processor qp = getProcessorByTradeCode(queryTradeCode);
			if(null != qp){
				Class<? extends Processor> processorClass = qp.getClass();
				if(processorClass.isAnnotationPresent(ProcessorExtends.class)){
					ProcessorExtends pe = processorClass.getAnnotation(ProcessorExtends.class);
					String desc = pe.description();
					String[] descs = new String[2]; 
					descs[0] = queryTradeCode;
					descs[1] = desc;
					List<String[]> tlist = new ArrayList<String[]>();
					tlist.add(descs);
					out.put(TRADE_CODE_LIST,tlist);
					out.put(ACTION_RESULT, SUCCESS);
				}else{
					out.put(ACTION_RESULT, FAILURE);
				}
			}else{
				if(QUERY_TRADE_CODE_DESC.equals(queryTradeCode)){
					List<String[]> tlist = new ArrayList<String[]>();
					tlist.add(QUERY_TRADE_CODE_ARRAY);
					out.put(TRADE_CODE_LIST,tlist);
					out.put(ACTION_RESULT, SUCCESS);
				}else{
					out.put(ACTION_RESULT, FAILURE);
				}
			}
		}else{
			List<String[]> tlist = new ArrayList<String[]>();
			for(String _key : tradeCodeProcessorMap.keySet()){
				Processor _processor = tradeCodeProcessorMap.get(_key);
				// codes that processor.properties maps to no processor have nothing to describe
				if(_processor == null) continue;
				Class<? extends Processor> processorClass = _processor.getClass();
				// Processors without @ProcessorExtends are left out of the list without notice.
				if(processorClass.isAnnotationPresent(ProcessorExtends.class)){
					ProcessorExtends pe = processorClass.getAnnotation(ProcessorExtends.class);
					String desc = pe.description();
					String[] descs = new String[2]; 
					descs[0] = _key;
					descs[1] = desc;
					tlist.add(descs);
				}
			}
			tlist.add(QUERY_TRADE_CODE_ARRAY);
			out.put(TRADE_CODE_LIST,tlist);
			out.put(ACTION_RESULT, SUCCESS);
		}
		return out;
	}
	
	@Override
	public void saveRequestRecord(Map<String, Object> request) throws PlateformControllerException{
		// The check repeats the one in process() because this public method can also be called on
		// its own.
		if(null == request.get(CLIENT_ID)){
			logger.error("保存交易请求报文 失败,CLIENT_ID不可为空!");
			throw new PlateformControllerException("200200000","参数异常:CLIENT_ID不可为空!");
		}
		TradeRequestRecord trr = new TradeRequestRecord();
		
		String requestXML = "";
		//配置在noHandleTradeCode中的交易不保存请求报文内容
		if(noHandleTradeCode.indexOf((String)request.get("TRADE_CODE"))==-1)requestXML = MapConvertUtil.mapToXML(request);
	
		trr.setRequestId((String)request.get(CLIENT_ID));
		// TRADE_ID may be a numeric String or a Long. A non-numeric String makes Long.valueOf
		// throw NumberFormatException before anything is saved, and a value of any other type
		// leaves the trade id unset.
		if(null != request.get("TRADE_ID")){
			if(request.get("TRADE_ID") instanceof String){
				trr.setTradeId(Long.valueOf((String)request.get("TRADE_ID")));
			}else if(request.get("TRADE_ID") instanceof Long){
				trr.setTradeId((Long)request.get("TRADE_ID"));
			}
		}
		trr.setRequestData(requestXML);
		if(null != request.get("TRADE_USER"))trr.setLastEditor((String)request.get("TRADE_USER"));
		trr.setLastEditProcess((String)request.get(TRADE_PROCESS));
		trr.setCreateDate(new Date());
		trr.setLastEditTime(new Date());
		// A storage failure becomes PlateformControllerException, which process() lets propagate
		// before any processor is looked up.
		try{
			tradeRecordManage.addTradeRequest(trr);
		}catch(Exception e){
			logger.error("保存交易请求报文 失败,原因:{}",e);
			throw new PlateformControllerException("200200000", "保存交易请求异常!",e);
		}
		
	}

	@Override
	public void start() {
		// Every jar is registered before processor.properties is applied, because that file names
		// processors that must already be in processorMap. Its mappings then override the codes
		// the processors declared for themselves. If several processor.properties paths appear,
		// the last one iterated wins.
		if(processorMonitor != null){
			//加载processor文件
			for(Map.Entry<String, Long> entry : processorMonitor.getCurrentFileMap().entrySet()){
				String jarFile = entry.getKey();
				if(jarFile.endsWith(".jar")){
					Map<String, Processor> processorMap = ProcessorUtils.getProcessorFromOneJar(jarFile, beanFactory);
					addProcessor(jarFile, processorMap);
				}else if(jarFile.endsWith("processor.properties")){
					processorConfigFile = jarFile;
				}
			}
			updateTradeCodeProcessorAsso();
			processorMonitor.start();
			updateTradeControlConfigMap();
		}
	}
	
	/**
	 * Only adds or overwrites trade-code mappings and never removes any. Example:
	 * payProcessor=ZF01,ZF02 points both codes at the processor registered as payProcessor. The
	 * key "null", or a name not yet loaded, maps the codes to null. Codes are not trimmed after
	 * split, and errors are logged rather than thrown.
	 */
	public void updateTradeCodeProcessorAsso(){
		//重新加载交易代码-处理器配比
		try{
			File f = new File(processorConfigFile);
			if(f.exists()){
				Properties p = new Properties();
				try (FileInputStream in = new FileInputStream(f)) {
					p.load(in);
					for(Map.Entry<Object, Object> et : p.entrySet()){
						String key = et.getKey().toString();
						String val = et.getValue().toString();
						//键为null的交易代码映射为空处理器
						if("null".equals(key)){
							String[] tradeCodes = val.split(",");
							for(String tradeCode : tradeCodes){
								tradeCodeProcessorMap.put(tradeCode, null);
							}
						}else{
							Processor processor = processorMap.get(key);
							String[] tradeCodes = val.split(",");
							for(String tradeCode : tradeCodes){
								tradeCodeProcessorMap.put(tradeCode, processor);
							}
						}
					}
				} catch (FileNotFoundException e) {
					logger.error("处理器配置文件不存在["+processorConfigFile+"]！");
				} catch (IOException e) {
					logger.error("处理器配置文件加载失败["+processorConfigFile+"]！");
				}
			}
			
		}catch(Exception e){
			logger.error("交易代码-处理器关联关系加载失败,检查配置文件是否正确["+processorConfigFile+"]！",e);
		}
		
	}
	
	/**
	 * The map is cleared only after the file has loaded, so a missing or unreadable file leaves
	 * the previous map in place. Codes with an empty value are skipped and run unlocked. An entry
	 * that makes getTradeControlConfigByConfig throw ends in the outer catch, leaving only the
	 * entries added before it.
	 */
	public void updateTradeControlConfigMap(){
		try{
			File f = new File(tradeLockResourcesConfigFile);
			if(f.exists()){
				Properties p = new Properties();
				try (FileInputStream in = new FileInputStream(f)) {
					p.load(in);
					TRADE_CONTROL_CONFIG_MAP.clear();
					for(Map.Entry<Object, Object> et : p.entrySet()){
						String key = et.getKey().toString();
						String val = et.getValue().toString();
						//跳过未配置锁定资源的交易代码
						if(!"".equals(val)){
							TradeControlConfig tradeLock = getTradeControlConfigByConfig(et);
							TRADE_CONTROL_CONFIG_MAP.put(key, tradeLock);
						}
					}
				} catch (FileNotFoundException e) {
					logger.error("交易锁定资源配置文件不存在["+tradeLockResourcesConfigFile+"]！");
				} catch (IOException e) {
					logger.error("交易锁定资源配置文件加载失败["+tradeLockResourcesConfigFile+"]！");
				}
			}
			
		}catch(Exception e){
			logger.error("交易代码-锁定资源配置信息加载失败,检查配置文件是否正确["+tradeLockResourcesConfigFile+"]！",e);
		}
		
	}
	
	/**
	 * 从配置文件加载的键值中获取交易配置所要锁定的资源
	 */
	private TradeControlConfig getTradeControlConfigByConfig(Map.Entry<Object, Object> et){
		// Splits the value on commas and, for each part that starts with a flag, keeps the text
		// after the flag and one further character. Example: fld2:MER gives substring(5) = "MER"
		// as the merchant code. The flags are distinct four-character prefixes, so each part sets
		// at most one field, and a later part for the same flag overrides an earlier one. A part
		// that is a bare flag makes substring throw StringIndexOutOfBoundsException.
		TradeControlConfig config=new TradeControlConfig();
		String key = et.getKey().toString();
		String val = et.getValue().toString();
		config.setTradeCode(key);
		String res=null;
		for(String lockResource:val.split(",")){
			if(lockResource.startsWith(CONFIG_FLAG_USER)){
				res=lockResource.substring(CONFIG_FLAG_USER.length()+1);
				config.setUserId(res);
			}if(lockResource.startsWith(CONFIG_FLAG_MERCHANT)){
				res=lockResource.substring(CONFIG_FLAG_MERCHANT.length()+1);
				config.setMerchantCode(res);
			}if(lockResource.startsWith(CONFIG_FLAG_ACCOUNT)){
				res=lockResource.substring(CONFIG_FLAG_ACCOUNT.length()+1);
				config.setUserAccountId(res);
			}if(lockResource.startsWith(CONFIG_FLAG_BANKACCOUNT)){
				res=lockResource.substring(CONFIG_FLAG_BANKACCOUNT.length()+1);
				config.setBankAccountId(res);
			}if(lockResource.startsWith(CONFIG_FLAG_ENTERPRISEACCOUNT)){
				res=lockResource.substring(CONFIG_FLAG_ENTERPRISEACCOUNT.length()+1);
				config.setEnterpriseAccountId(res);
			}
			if(lockResource.startsWith(CONFIG_FLAG_BIZ_USER_ACCOUNT)){
				res=lockResource.substring(CONFIG_FLAG_BIZ_USER_ACCOUNT.length()+1);
				config.setBizUserAccountId(res);
			}
			if(lockResource.startsWith(CONFIG_FLAG_PROJECT_IN_ACCOUNT)){
				res=lockResource.substring(CONFIG_FLAG_PROJECT_IN_ACCOUNT.length()+1);
				config.setProjectInAccountId(res);
			}
		}
		return config;
	}
			
	
	
	@Override
	public void addProcessor(String jarFile, Map<String, Processor> pMap) {
		// For each processor, its name is appended to the comma-joined list for jarFile, and it is
		// registered by name and by its own trade code. This overwrites any earlier processor with
		// that name or code. Example: processors A and B from x.jar leave x.jar mapped to "A,B".
		for(Processor processor : pMap.values()){
			String processorNames = jarFileProcessorNameAsso.get(jarFile);
			if(processorNames == null){
				jarFileProcessorNameAsso.put(jarFile, processor.getName());
			}else{
				jarFileProcessorNameAsso.put(jarFile, processorNames + "," + processor.getName());
			}
			processorMap.put(processor.getName(), processor);
			//获取处理器的交易代码-processor关联关系
			tradeCodeProcessorMap.put(processor.getTradeCode(), processor);
			logger.info("添加交易处理器：["+processor.getName()+"]成功.");
		}
	}

	@Override
	public void removeProcessorByJarFile(String jarFile) {
		// Unregisters each name recorded for the jar, and removes the entry for that processor's
		// trade code whatever it points to at that moment. A failure on one name is logged and the
		// rest continue. An unregistered jar throws PlateformControllerException.
		String processorNames = jarFileProcessorNameAsso.get(jarFile);
		if(processorNames != null){
			String[] names = processorNames.split(",");
			
			for(String processorName : names){
				try{
					Processor p = processorMap.get(processorName);
					processorMap.remove(processorName);
					if(p != null){
						tradeCodeProcessorMap.remove(p.getTradeCode());
						logger.info("删除交易处理器：["+p.getName()+"]成功.");
					}
					
				}catch(Exception e){
					logger.error("删除交易处理器["+processorName+"]失败！",e);
				}
			}
			jarFileProcessorNameAsso.remove(jarFile);
		}else{
			logger.error("没有找到文件["+jarFile+"]对应的交易处理器！");
			throw new PlateformControllerException("200200000", "没有找到文件["+jarFile+"]对应的交易处理器！");
		}
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory)	throws BeansException {
		
		this.beanFactory = beanFactory;
	}

	public DirectoryMonitor getProcessorMonitor() {
		return processorMonitor;
	}

	/**
	 * Must be set before start(), which otherwise loads nothing.
	 */
	public void setProcessorMonitor(DirectoryMonitor processorMonitor) {
		this.processorMonitor = processorMonitor;
	}

	public TradeRecordManage getTradeRecordManage() {
		return tradeRecordManage;
	}

	public void setTradeRecordManage(TradeRecordManage tradeRecordManage) {
		this.tradeRecordManage = tradeRecordManage;
	}

	
	public FilterExistedRequestService getFilterExistedRequestService() {
		return filterExistedRequestService;
	}

	public void setFilterExistedRequestService(FilterExistedRequestService filterExistedRequestService) {
		this.filterExistedRequestService = filterExistedRequestService;
	}

	public String getNoHandleTradeCode() {
		return noHandleTradeCode;
	}

	/**
	 * Searched by substring in saveRequestRecord, so listing a code anywhere in this string
	 * suppresses its saved request body.
	 */
	public void setNoHandleTradeCode(String noHandleTradeCode) {
		this.noHandleTradeCode = noHandleTradeCode;
	}

	
	
}
