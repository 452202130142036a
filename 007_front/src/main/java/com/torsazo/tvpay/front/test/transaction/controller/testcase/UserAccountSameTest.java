/*
 * Runs the request list InitRequest builds for count 2 and code CZ0002 against the remote
 * transaction controller and prints each result's entries. setUp fetches remoteService from the
 * beans2.xml context, and tearDown closes it. testProcess gives the list to CreateThreads and
 * waits until each map has "output" before printing.
 */
package com.torsazo.tvpay.front.test.transaction.controller.testcase;

import com.torsazo.tvpay.front.test.transaction.controller.request.CreateThreads;
import com.torsazo.tvpay.front.test.transaction.controller.request.InitRequest;
import com.torsazo.tvpay.front.transaction.TransactionControllerRemote;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 使用相同的用户之间的交易，验证交易后的结果。（转入账号和付款账号相同的情况，当然这种情况不该发生）
 */
public class UserAccountSameTest {
	
	ApplicationContext ac = null;
	
	public TransactionControllerRemote transactionControllerRemote;
	
	
	@Before
	public void setUp() throws Exception {
		
		// 初始化spring配置文件传来的配置参数
		ac= new ClassPathXmlApplicationContext("beans2.xml");

		
		transactionControllerRemote = (TransactionControllerRemote) ac.getBean("remoteService");
	}
	
	@After
	public void tearDown() {
		// ac stays null when setUp could not build it
		if (ac != null) {
			((ClassPathXmlApplicationContext) ac).close();
		}
	}

	@Test
	public void testProcess() throws Exception {
		try {
			
			// This list goes to CreateThreads and is then polled directly, so the results must
			// land in these same maps.
			List<Map<String,Object>> list = InitRequest.createRequestList(2,"CZ0002");

			CreateThreads.create(list, transactionControllerRemote);
			
			boolean threadOverFlag = false;

			while(!threadOverFlag){
				
				threadOverFlag = true;
				// 主线程循环等待所以子线程跑完
				for (int i = 0; i < list.size(); i++) {
					if(!list.get(i).containsKey("output"))
						threadOverFlag = false;
				}
			}
			
			for (int i = 0; i < list.size(); i++) {
				
				System.out.println("-----第" + (i + 1) + "个请求结果-------：");
				
				// Read without removal, so "output" remains in each map after the test.
				Map<String, Object> out = (Map<String, Object>) list.get(i).get("output");
				
				for(String _s : out.keySet()){
					
					System.out.println("----------key: "+_s+"  ;   value: "+ out.get(_s));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after the trace so JUnit reports the failure.
			throw e;
		}	
	}
}
