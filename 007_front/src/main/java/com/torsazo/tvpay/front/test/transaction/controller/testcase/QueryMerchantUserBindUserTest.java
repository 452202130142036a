/*
 * Sends one CX0034 request to the remote transaction controller and prints the request map and
 * each entry of its result. setUp loads beans2.xml and takes the remoteService bean, and tearDown
 * closes the context. The test and the work started by CreateThreads share only the request maps,
 * and an "output" key in a map signals that its result is ready.
 */
package com.torsazo.tvpay.front.test.transaction.controller.testcase;

import com.torsazo.tvpay.front.test.transaction.controller.request.CreateThreads;
import com.torsazo.tvpay.front.test.transaction.controller.request.InitRequest;
import com.torsazo.tvpay.front.transaction.TransactionControllerRemote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 查询商户绑定用户状态
 */
public class QueryMerchantUserBindUserTest {
	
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
			
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			
			// The list index decides the printed number, so this single request is reported as 第1.
			list.add(InitRequest.makeRequest("CX0034"));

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
				
				Map<String, Object> out = (Map<String, Object>) list.get(i).get("output");
				// Taking out "output" keeps the result from being printed twice, once inside the
				// map and again key by key.
				list.get(i).remove("output");
				
				System.out.println("-----第" + (i + 1) + "个请求结果-------："+list.get(i));
				
				for(String _s : out.keySet()){
					
					System.out.println("----------key: "+_s+"  ;   value: "+ out.get(_s));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown so the test fails rather than passing after the trace.
			throw e;
		}	
	}
}
