/*
 * Exposes a stateless, bean-managed EJB that clustered callers use to check that a node is alive
 * or to pass a request map to the channel service bean from the Spring context. Any exception from
 * that service is caught and turned into a map with fixed error keys, so a failure reaches the
 * remote caller as data rather than as a thrown exception.
 */
package com.torsazo.tvpay.front.transaction;

import com.proemion.spring.clustering.annotations.ClusterMethodInfo;
import com.torsazo.tvpay.channel.service.ChannelService;
import com.torsazo.tvpay.commons.config.ConfigManager;
import com.torsazo.tvpay.exception.BusinessException;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 交易控制类(无状态SessionBean)<br>
 * 支持集群调用
 * 
 */
@Stateless(mappedName = "TransactionController")
@TransactionManagement(TransactionManagementType.BEAN)
public class TransactionControllerBean implements TransactionControllerRemote {
	// 日志记录器
	final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * 渠道管理服务在spring xml中相应的bean的id
	 */
	private static final String SPRING_BEAN_CONTROLLER = "channelServiceProxy";
	
	@Override
	@ClusterMethodInfo(type = ClusterMethodInfo.MethodType.HEARTBEAT, expectedResults = "true")
	public boolean heartbeat() {
		// 集群测试方法，这里返回true即可
		return true;
	}

	@Override
	@ClusterMethodInfo(type = ClusterMethodInfo.MethodType.NORMAL)
	public Map<String, Object> process(Map<String, Object> msgdata) {
		// 从spring容器中获取渠道管理服务bean
		ChannelService channelService = 
			(ChannelService) ConfigManager.getApplicationContext().getBean(SPRING_BEAN_CONTROLLER);
		Map<String, Object> returnMap = null;
		try {
			returnMap = channelService.process(msgdata);
		} catch (Exception e) {
			// When channelService.process throws, no assignment has happened and returnMap is
			// still null, so a new map is created for the error entries.
			if (returnMap == null) {
				returnMap = new HashMap<String, Object>();
			}
			// A BusinessException supplies its own error code, message and display message;
			// ACTION_RESULT is set to 1 in both error branches.
			if (e instanceof BusinessException) {
				returnMap.put("ERROR_CODE", ((BusinessException) e).getErrorCode());
				returnMap.put("ERROR_MESSAGE", e.getMessage());
				returnMap.put("ERROR_SHOW_MESSAGE", ((BusinessException) e).getShowMessage());
				returnMap.put("ACTION_RESULT", 1);
			} else {
				// Any other exception is logged with its stack trace and mapped to the fixed code
				// 200100001 with a generic "try again later" display message.
				logger.error("调用渠道服务异常", e);
				returnMap.put("ERROR_CODE", "200100001");
				returnMap.put("ERROR_MESSAGE", "渠道服务异常");
				returnMap.put("ERROR_SHOW_MESSAGE", "系统繁忙，请稍后重试");
				returnMap.put("ACTION_RESULT", 1);
			}
		}
		return returnMap;
	}
	
}
