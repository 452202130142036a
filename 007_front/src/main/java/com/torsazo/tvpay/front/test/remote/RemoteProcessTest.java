/*
 * Sends one query request with trade code CX9999 through the remote transaction controller taken
 * from the Spring context in beans2.xml, then prints every key and value of the reply. The test
 * fails only when the process call throws. The content of the reply is never checked.
 */
package com.torsazo.tvpay.front.test.remote;

import com.torsazo.tvpay.front.transaction.TransactionControllerRemote;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class RemoteProcessTest extends TestCase  {
	/**
	 * Because this is a field initializer, the Spring context is loaded each time a test instance
	 * is constructed, before setUp fetches the bean from it.
	 */
	ApplicationContext ac = new ClassPathXmlApplicationContext("beans2.xml");
	private TransactionControllerRemote transactionControllerRemote;
	
	@Before
	public void setUp() throws Exception {
		transactionControllerRemote = (TransactionControllerRemote)ac.getBean("remoteService");
	}

	@Test
	public void testTradeQuery() {
		LinkedHashMap<String,Object> request = new LinkedHashMap<String,Object>();
		request.put("TRADE_START_TIME", new Date());
		request.put("TRADE_USER","_TVSUMA_GATEWAY_HTV");
		request.put("TRADE_PROCESS","__TVSUMA_GATEWAY");
		request.put("TRADE_LOC","_TV_CQ");
		request.put("TRADE_CODE","CX9999");
		// A random UUID gives each run its own CLIENT_ID.
		request.put("CLIENT_ID",UUID.randomUUID().toString());
		Map<String, Object> output = null;
		// A failed process call fails the test.
		try{
			output=transactionControllerRemote.process(request);
		}catch(Exception e){
			e.printStackTrace();
			fail(e.toString());
		}
		// A null reply is accepted and simply prints nothing.
		if(null != output){
			for(String _s : output.keySet()){
				System.out.println("----------key: "+_s +"  ;   value: "+output.get(_s));
			}
		}
	}
}
