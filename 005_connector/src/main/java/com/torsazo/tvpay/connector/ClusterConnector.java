/*
 * Contract for a connector in a cluster. The annotations mark process and reRegist as normal
 * calls, and heartbeat as a health check expected to return true.
 */
package com.torsazo.tvpay.connector;

import com.proemion.spring.clustering.annotations.ClusterMethodInfo;
import com.proemion.spring.clustering.annotations.ClusterMethodInfo.MethodType;

import java.util.Map;

public interface ClusterConnector extends Connector{
	@ClusterMethodInfo(type=MethodType.NORMAL)
	public Map<String,Object> process(Map<String,Object> params);

	@ClusterMethodInfo(type=MethodType.HEARTBEAT,expectedResults="true")
	public boolean heartbeat();
	
	@ClusterMethodInfo(type = MethodType.NORMAL)
	public void reRegist(Map<String, Object> params);	
}
