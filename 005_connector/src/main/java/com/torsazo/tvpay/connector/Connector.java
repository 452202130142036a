/*
 * Basic connector contract: process a parameter map and report supported services.
 */
package com.torsazo.tvpay.connector;

import java.util.Map;

public interface Connector {
	public Map<String,Object> process(Map<String,Object> parameterMap);	
	public String getConnectorServiceList();
}
