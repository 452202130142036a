package com.torsazo.tvpay.front.transaction;

import com.proemion.spring.clustering.annotations.ClusterMethodInfo;

import java.util.Map;

import javax.ejb.Remote;

/**
 * 交易控制类远程接口<br>
 * 
 */
@Remote
public interface TransactionControllerRemote {

	/**
	 * 集群技术集群心跳检测。<br>
	 * 用于检查节点是否可用。
	 * 
	 * @return 如果该服务正常，返回true；否则返回false。
	 */
	@ClusterMethodInfo(type = ClusterMethodInfo.MethodType.HEARTBEAT, expectedResults = "true")
	public boolean heartbeat();

	/**
	 * 渠道服务远程执行方法<br>
	 * 
	 * @param localPayMsgData 放着渠道层传递过来的原始请求数据
	 * @return 处理完之后的结果
	 */
	@ClusterMethodInfo(type = ClusterMethodInfo.MethodType.NORMAL)
	public Map<String, Object> process(Map<String, Object> localPayMsgData);
}
