/*
 * Builds test request maps for the remote transaction controller. makeRequest fills in the common
 * trade header fields, then adds fixed sample fields chosen by trade code. createRequestList
 * repeats this to produce one independent map per request. A trade code that matches no branch
 * gets only the header fields.
 */
package com.torsazo.tvpay.front.test.transaction.controller.request;

import com.torsazo.tvpay.front.test.transaction.controller.DataSourceForTest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitRequest {
	/**
	 * Every branch compares the whole code with equals, so at most one branch matches. A null
	 * trade code matches none and is stored as a null TRADE_CODE.
	 */
	public static Map<String,Object> makeRequest(final String tradeCode) throws Exception{
		// Synchronized: the worker thread stores "output" while the test thread polls for it.
		Map<String,Object> request = Collections.synchronizedMap(new HashMap<String,Object>());
		request.put("TRADE_CODE",tradeCode);
		request.put("TRADE_USER","czw");
		request.put("TRADE_LOC","BJ");
		request.put("TRADE_PROCESS","CZW");
		request.put("TRADE_START_TIME",DataSourceForTest.getCurrDate());
		// CLIENT_ID is the timestamp with a random suffix from DataSourceForTest. Each request
		// gets its own id unless two requests are built in the same millisecond and draw the same
		// suffix.
		request.put("CLIENT_ID",DataSourceForTest.getCurrTimeStamp());
		if("CZ0002".equals(tradeCode)){
			request.put("USER_ID", "8866");
			request.put("BANK_CODE", "cmsb");
			request.put("FUND", new BigDecimal(10));
			request.put("MOBILE_PHONE", "13866668888");
			request.put("IS_NEED_BIND", 0);
		}
		if("TX0001".equals(tradeCode)){
			request.put("USER_ID", "8866");
			request.put("BANK_CODE", "cmsb");
			request.put("FUND", new BigDecimal(10));
			request.put("BANK_ACCOUNT", "");
			request.put("BANK_ACCOUNT_TYPE","1");
		}
		
		if("TX0002".equals(tradeCode)){
			// TX0002 and TX0003 carry the identical withdraw request id and no other fields.
			request.put("WITHDRAW_REQUEST_ID", "with_draw_request88833");
		}
		if("TX0003".equals(tradeCode)){
			request.put("WITHDRAW_REQUEST_ID", "with_draw_request88833");
		}
		if("SH0011".equals(tradeCode)){
			request.put("MER_CODE", "CZW");
			request.put("BIZ_TYPE", "1");
			request.put("FUND", new BigDecimal(10));
			request.put("MERCHANT_SUM", new BigDecimal(10));
			request.put("OPERATOR_SUM", new BigDecimal(10));
			request.put("MERCHANT_REFUND_RATE_SUM", new BigDecimal(10));
			request.put("MERCHANT_UNREFUND_SUM", new BigDecimal(10));
		}
		
		if("TX1001".equals(tradeCode)){
			request.put("MERCHANT_ID", "886");
			request.put("MERCHANT_OP_USER","");
			request.put("BANK_CODE", "cmsb");
			request.put("BANK_ACCOUNT", "");
			request.put("FUND", new BigDecimal(10));
		}
		// TX1002 and TX1003 share the id with_draw_request33388, and TX1003 adds a REASON.
		if("TX1002".equals(tradeCode)){
			request.put("ADMIN_OP_USER", "administrator");
			request.put("WITHDRAW_REQUEST_ID", "with_draw_request33388");
		}
		if("TX1003".equals(tradeCode)){
			request.put("ADMIN_OP_USER", "administrator");
			request.put("WITHDRAW_REQUEST_ID", "with_draw_request33388");
			request.put("REASON", "商户提现拒绝原因是：。。。");
		}
		
		
		
		if("SF1006".equals(tradeCode)){
			request.put("FUND", new BigDecimal(10));
			request.put("MERCHANT_OP_USER","");
			request.put("TRANSFER_TYPE", "");
			request.put("REASON", "商户付款原因是：。。。");
		}
		if("SF1008".equals(tradeCode)){
			request.put("ADMIN_OP_USER", "administrator");
			request.put("TRANSFER_REQUEST_ID", "88833");
		}
		if("SF1009".equals(tradeCode)){
			request.put("ADMIN_OP_USER", "administrator");
			request.put("TRANSFER_REQUEST_ID", "88833");
			request.put("REASON", "商户付款拒绝原因是：。。。");
		}
		
		
		if("DJ0001".equals(tradeCode)){
			request.put("FUND", new BigDecimal(10));
			request.put("OPER_USER", "administrator");
			// 随机选择按用户或按商户账户冻结
			if((int)(Math.random()*10)%2==0){
				request.put("USER_ID","8866");
			}else{
				request.put("MER_ACCOUNT_ID","200000000000005588");
			}
			request.put("REASON", "冻结原因是：。。。");
		}
		if("DJ0002".equals(tradeCode)){
			request.put("OPER_USER", "administrator");
			if((int)(Math.random()*10)%2==0){
				// The same even/odd draw chooses freeze id 666999 or 777999, stored as a Long
				// rather than a String.
				request.put("FREEZE_FUND_ID",Long.parseLong("666999"));
			}else{
				request.put("FREEZE_FUND_ID",Long.parseLong("777999"));
			}
			request.put("REASON", "解冻原因是：。。。");
		}
		if("CX0034".equals(tradeCode)){
			request.put("MERCHANT_CODE", "CZW");
			request.put("USER_ID_ENTILITY", "张三");
		}
		
		if("ZF1000".equals(tradeCode)){
			request.put("ALLOW_REPAY_FLG", 1);
			// BigDecimal built from the string "0.01" keeps exactly two decimal places.
			request.put("FUND", new BigDecimal("0.01"));
			request.put("BIZ_TYPE", "BIZ00801");
			request.put("USER_ID_ENTILITY", "张三");
		}
		if("ZF0102".equals(tradeCode)){
			request.put("ALLOW_REPAY_FLG", 0);
			request.put("BANK_CODE","cmsb");
			request.put("FUND", new BigDecimal("0.01"));
			request.put("BIZ_TYPE", "BIZ00801");
			request.put("BANK_ACCOUNT", "200000000000005588");
			request.put("MOBILE_PHONE", "13866668888");
			request.put("BANK_CARD_TYPE",0);
			request.put("ID_TYPE", 0);
			request.put("ID_NUMBER", "456123698756556");
			request.put("NAME", "1");
			request.put("IS_SEND_RANDOM_CODE", -1);
			// A null value still adds the IS_NEED_BIND key, because HashMap accepts null values.
			// containsKey sees the key, while get returns null.
			request.put("IS_NEED_BIND", null);
			request.put("USER_ID_ENTILITY", "张三");
		}
		if("ZF0104".equals(tradeCode)){
			request.put("BANK_CODE","icbc");
			request.put("PASSWORD", "BIZ00801");
			request.put("TRADE_ID", "123");
			request.put("BANK_ACCOUNT", "200000000000005588");
			request.put("MOBILE_PHONE", "13866668888");
			request.put("CHANNEL_TYPE", 1);
			request.put("BANK_CARD_TYPE",0);
			request.put("IS_NEED_BIND", null);
			request.put("USER_ID_ENTILITY", "张三");
		}
		if("YH0011".equals(tradeCode)){
			request.put("LOGIN_PASS", "111111");
			request.put("LOGIN_PASS2", "111111");
			request.put("PAY_PASS","111111");
			request.put("PAY_PASS2", "111111");
			request.put("ALLOW_PHONE_LOGIN", 1);
			request.put("ALLOW_EMAIL_LOGIN", 0);
			request.put("ALLOW_STB_CARD_BIND", 0);
			request.put("MOBILE_PHONE", "12112112211");
			request.put("MOBILE_VALIDATE_SERIAL","1372");
			request.put("MOBILE_VALIDATE_NUMBER", "558580");
			request.put("MERCHANT_CODE", "CZW");
			request.put("USER_ID_ENTILITY", "张三");
		}
		return request;
	}
	
	/**
	 * Returns up to num maps built by makeRequest, each with its own timestamp and id. A num of
	 * zero or less gives an empty list.
	 */
	public static  List<Map<String,Object>> createRequestList(int num,final String tradeCode){
		List<Map<String,Object>> relist = new ArrayList<Map<String,Object>>();
		for(int i=1;i<=num;i++){
			Map<String,Object> request;
			try {
				request = makeRequest(tradeCode);
				relist.add(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return relist;
	}
}
