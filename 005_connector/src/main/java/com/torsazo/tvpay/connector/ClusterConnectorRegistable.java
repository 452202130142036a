/*
 * Registers a connector with one or more manager servers by HTTP POST. Each configured base URL is
 * tried in turn until one replies "OK|<id>", and the outcome goes to the abstract registCompleted
 * or unRegistCompleted hook. regist retries on a background thread every retryInterval until it
 * succeeds. reRegist runs when the manager sends a notification: it retries up to ten times, and
 * only if the notification names this connector's host, port and service. setConnectorManagerUrls
 * must run before any registration call, because the URL array starts as null.
 */
package com.torsazo.tvpay.connector;

import com.torsazo.tvpay.commons.network.LocalhostUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClusterConnectorRegistable implements ClusterConnector{

	/**
	 * Built from the runtime class, so log lines carry the concrete subclass name.
	 */
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Milliseconds; used as both the connection timeout and the socket read timeout.
	 */
	private static final int HTTPCLIENT_TIMEOUT = 30000;
	private static final String CONNECTORMANAGER_REGIST_URI = "/connectorRegist?method=regist";
	private static final String CONNECTORMANAGER_UNREGIST_URI = "/connectorRegist?method=unRegist";
	/**
	 * Filled by splitting a comma-separated string; each entry is used as a base and the request
	 * path is appended directly to it.
	 */
	private String[] connectorManagerUrls = null;

	/**
	 * Becomes true once a registration succeeds, which ends the retry loops in regist and
	 * reRegist; reRegist sets it back to false before retrying.
	 */
	private boolean autoRegisted = false;
	/**
	 * Milliseconds to sleep after each registration attempt.
	 */
	private int retryInterval = 10 * 1000;// 重连时间间隔，默认10秒钟
	/**
	 * Expects the manager's notification map with at least four entries and compares its
	 * SERVER_HOST, SERVER_PORT and SERVICE_NAME with this connector's own registration values. The
	 * request is then built from the notification's values, not from prepareRegistParams.
	 */
	public void reRegist(Map<String,Object> result){
		if(null != result && result.size() >= 4){
			String bankCode = (String)result.get("BANK_CODE");
			String ip = (String)result.get("SERVER_HOST");
			String port = (String)result.get("SERVER_PORT");
			String serviceName = (String)result.get("SERVICE_NAME");
			String servicelist = (String)result.get("SERVICE_LIST");
			String bankName = (String)result.get("BANK_NAME");
			String connectorName = (String)result.get("CONNECTOR_NAME");
			Map<String,String> prParams = this.prepareRegistParams();
			String curHostIp = prParams.get("connectorHost");
			String curHostPort = prParams.get("connectorPort");
			String curServiceName = prParams.get("serviceName");
			// Notifications aimed at another host, port or service are ignored.
			if(ip.equals(curHostIp) && port.equals(curHostPort) && serviceName.equals(curServiceName)){
				logger.info("接收到管理器的通知，开始重新注册连接器");
				// The first detected address is used, or "-" if none is found; it only matters
				// when the host value is empty.
				String[] ips = LocalhostUtil.getAllIps();
				String localIp = "-";
				if (ips != null && ips.length > 0) {
					localIp = ips[0];
				}
				logger.info("自动获取本机Ip地址为：" + localIp);
				this.autoRegisted = false;
				// At most ten attempts, so with the default interval this blocks the caller for up
				// to about 100 seconds.
				int retryTimes = 10;
				while(!autoRegisted && retryTimes > 0){
					autoRegisted = this.doRegistWithParameters(localIp,bankName,connectorName,bankCode,ip,port,serviceName,servicelist);
					retryTimes--;
					try {
						Thread.sleep(retryInterval);
					} catch (InterruptedException e) {
					}
				}
			}	
		}
	}
	/**
	 * Same request and response handling as doRegist, but every value comes from the arguments
	 * instead of the subclass hooks.
	 */
	private boolean doRegistWithParameters(String localIp,String bankname,String connectorname,String bankcode,String ip,String port,String serviceName,String list){
		boolean result = false;
		Map<String,Object> ret = new HashMap<String,Object>();		
		for (String connectorManagerUrl : this.connectorManagerUrls) {			
			try {
				HttpClient httpClient = this.getHttpClient();
				PostMethod registPost = new PostMethod(connectorManagerUrl + ClusterConnectorRegistable.CONNECTORMANAGER_REGIST_URI);
				Map<String, String> prParams = new HashMap<String,String>();
				prParams.put("connectorName", connectorname);
				prParams.put("connectorHost", ip);
				prParams.put("connectorPort", port);
				prParams.put("serviceName", serviceName);	
				prParams.put("bankCode", bankcode);
				prParams.put("bankName", bankname);
				for (Map.Entry<String, String> entry : prParams.entrySet()) {
					registPost.addParameter(entry.getKey(), entry.getValue());
				}		
				// An empty host value is replaced by the detected local address.
				if(!prParams.containsKey("connectorHost") || "".equals(prParams.get("connectorHost"))){
					registPost.removeParameter("connectorHost");
					registPost.addParameter("connectorHost", localIp);
				}
				registPost.addParameter("serviceList",list);

				int statusCode = httpClient.executeMethod(registPost);
				if (statusCode == 200) {
					String status = registPost.getResponseBodyAsString();
					if(!"".equals(status)){
						// The reply has the form "OK|<id>", so "OK|17" yields connector id "17". A
						// reply without a pipe makes s[1] throw; the catch logs this and the next
						// URL is tried.
						String s[] = status.split("\\|");
						if ("OK".equals(s[0])) {
							ret.put("status", "OK");
							ret.put("connectorId", s[1]);
							logger.info("连接器注册成功");
							result = true;
							// Stops at the first manager that accepts, so the remaining URLs are
							// not contacted.
							break;
						}
					}
				}else{
					logger.info("连接器注册失败，稍后重试！");
				}				
				registPost.releaseConnection();
			} catch (Exception e) {
				logger.error("尝试注册到" + connectorManagerUrl + "失败，稍后重试！");
			}
		}
		// registCompleted runs on both success and failure; a status of FAILED means no manager
		// accepted.
		if (ret.get("status") == null) {
			ret.put("status", "FAILED");
		}
		this.registCompleted(ret);
		return result;
	}
	/**
	 * Returns at once; the background thread calls doRegist, sleeps retryInterval, and repeats
	 * until autoRegisted is true.
	 */
	public void regist() {

		String[] ips = LocalhostUtil.getAllIps();
		String localIp = "-";
		if (ips != null && ips.length > 0) {
			localIp = ips[0];
		}
		logger.info("自动获取本机Ip地址为：" + localIp);
		// A final copy is needed so the anonymous Runnable can capture it.
		final String finalLocalIp = localIp;
		new Thread(new Runnable(){
			public void run() {
				while(!autoRegisted){
					autoRegisted = doRegist(finalLocalIp);
				try {
					Thread.sleep(retryInterval);
				} catch (InterruptedException e) {
				}
				}
			}
		}).start();
	}
	/**
	 * One pass over all manager URLs, using the subclass's prepareRegistParams and
	 * getConnectorServiceList.
	 */
	private boolean doRegist(String localIp){
		boolean result = false;
		Map<String,Object> ret = new HashMap<String,Object>();		
		for (String connectorManagerUrl : this.connectorManagerUrls) {			
			try {
				HttpClient httpClient = this.getHttpClient();
				PostMethod registPost = new PostMethod(connectorManagerUrl + ClusterConnectorRegistable.CONNECTORMANAGER_REGIST_URI);
				Map<String, String> prParams = this.prepareRegistParams();
				for (Map.Entry<String, String> entry : prParams.entrySet()) {
					registPost.addParameter(entry.getKey(), entry.getValue());
				}		
				// The subclass may leave connectorHost empty; the detected local address is then
				// sent instead.
				if(!prParams.containsKey("connectorHost") || "".equals(prParams.get("connectorHost"))){
					registPost.removeParameter("connectorHost");
					registPost.addParameter("connectorHost", localIp);
				}
				registPost.addParameter("serviceList",this.getConnectorServiceList());

				int statusCode = httpClient.executeMethod(registPost);
				if (statusCode == 200) {
					String status = registPost.getResponseBodyAsString();
					if(!"".equals(status)){
						String s[] = status.split("\\|");
						if ("OK".equals(s[0])) {
							ret.put("status", "OK");
							ret.put("connectorId", s[1]);
							logger.info("连接器注册成功");
							result = true;
							break;
						}
					}
				}else{
					logger.info("连接器注册失败，稍后重试！");
				}				
				registPost.releaseConnection();
			} catch (Exception e) {
				logger.error("尝试注册到" + connectorManagerUrl + "失败，稍后重试！");
			}
		}
		if (ret.get("status") == null) {
			ret.put("status", "FAILED");
		}
		this.registCompleted(ret);
		return result;
	}
	/**
	 * A single synchronous pass with no retry. It sends prepareUnRegistParams to each URL until
	 * one replies "OK", then reports OK or FAILED to unRegistCompleted.
	 */
	public void unRegist() {

		Map<String,Object> ret = new HashMap<String,Object>();		
		for (String connectorManagerUrl : this.connectorManagerUrls) {			
			try {
				HttpClient httpClient = this.getHttpClient();
				PostMethod unRegistPost = new PostMethod(connectorManagerUrl + ClusterConnectorRegistable.CONNECTORMANAGER_UNREGIST_URI);				
				Map<String, String> prParams = this.prepareUnRegistParams();
				for (Map.Entry<String, String> entry : prParams.entrySet()) {
					unRegistPost.addParameter(entry.getKey(), entry.getValue());
				}
				int statusCode = httpClient.executeMethod(unRegistPost);
				if (statusCode == 200) {
					String status = unRegistPost.getResponseBodyAsString();
					// An empty body splits into [""], which is not "OK", so the next URL is tried.
					String s[] = status.split("\\|");
					if ("OK".equals(s[0])) {
						ret.put("status", "OK");
						logger.info("连接器取消注册成功");
						break;
					}
				}
				unRegistPost.releaseConnection();
			} catch (Exception e) {
				logger.error("尝试注册到" + connectorManagerUrl + "失败，稍后重试!",e);
			}
		}
		if (ret.get("status") == null) {
			ret.put("status", "FAILED");
		}
		this.unRegistCompleted(ret);
	}
	/**
	 * A fresh client is built for every attempt, with the same 30-second connection and read
	 * timeouts.
	 */
	private HttpClient getHttpClient(){
		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(HTTPCLIENT_TIMEOUT);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(HTTPCLIENT_TIMEOUT);
		return httpClient;
	}
	
	/**
	 * Subclass hooks: two supply the form fields for each request, and two receive a map whose
	 * "status" is OK or FAILED, plus "connectorId" after a successful registration.
	 */
	public abstract Map<String,String> prepareRegistParams();
	public abstract Map<String,String> prepareUnRegistParams();
	public abstract void registCompleted(Map<String,Object> params);
	public abstract void unRegistCompleted(Map<String,Object> params);

	/**
	 * Rebuilds the comma-separated form: URLs "a" and "b" give ",a,b", and dropping the first
	 * character leaves "a,b".
	 */
	public String getConnectorManagerUrls() {
		String ret = "";
		for (String s : this.connectorManagerUrls) {
			ret += "," + s;
		}
		if (ret.length() > 0) {
			ret = ret.substring(1);
		}
		return ret;
	}

	/**
	 * No trimming is done, so spaces around commas stay in the URLs.
	 */
	public void setConnectorManagerUrls(String connectorManagerUrls) {
		this.connectorManagerUrls = connectorManagerUrls.split(",");
	}
	public int getRetryInterval() {
		return retryInterval;
	}
	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}

}
