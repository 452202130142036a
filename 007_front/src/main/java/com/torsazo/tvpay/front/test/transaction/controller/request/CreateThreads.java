/*
 * Starts one unjoined thread per request map, each running TestTradeThread against the shared
 * controller. Each reply appears later under that map's "output" key.
 */
package com.torsazo.tvpay.front.test.transaction.controller.request;

import com.torsazo.tvpay.front.transaction.TransactionControllerRemote;

import java.util.List;
import java.util.Map;

public class CreateThreads {
	public static void create(List<Map<String,Object>> re,TransactionControllerRemote transactionControllerRemote){
		Thread thread;
		for(int i=0;i<re.size();i++){
			thread = new Thread(new TestTradeThread(re.get(i), transactionControllerRemote));
			thread.start();
		}
	}
}
