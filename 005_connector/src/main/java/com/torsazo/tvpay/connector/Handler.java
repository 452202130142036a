/*
 * Contract for a request handler that DefaultBankConnector finds by method name and invokes.
 */
package com.torsazo.tvpay.connector;

import java.util.Map;

public interface Handler {
	public void setMethod(String method);
	public String getMethod();
	public void setCode(long code) ;
	public long getCode() ;	
	public Map<String,Object> process(Map<String,Object> params);
}
