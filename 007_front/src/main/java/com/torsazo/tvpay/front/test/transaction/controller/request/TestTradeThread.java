package com.torsazo.tvpay.front.test.transaction.controller.request;

import com.torsazo.tvpay.front.transaction.TransactionControllerRemote;

import java.util.Map;

public class TestTradeThread implements Runnable {
	private Map<String,Object> rs = null;
	private TransactionControllerRemote tcRemote;
	public TestTradeThread(final Map<String,Object> re,TransactionControllerRemote transactionControllerRemote) {
		this.rs = re;
		this.tcRemote = transactionControllerRemote;
	}

	@Override
	public void run(){
		Map<String,Object> output = null;
		try {
			output = tcRemote.process(rs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The response is written back into the caller's request map under "output". If
			// process throws, null is stored, so the caller still stops waiting.
			rs.put("output", output);
		}
 	}
}
