/*
 * Starts and wraps one Hazelcast member as a Spring bean: afterPropertiesSet puts the configured
 * value into the hazelcast.config system property and creates the instance that getMap, getQueue
 * and getHazelcastAddress then use, and destory shuts it down if present. Those accessors need
 * afterPropertiesSet or setHazelcastInstance to have run first.
 */
package com.torsazo.tvpay.commons.config.http.support.spring;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.impl.FactoryImpl;

import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class HazelcastManager implements InitializingBean {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private String hazelcastConfig = "";
	
	private HazelcastInstance hazelcastInstance;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Must be set before the instance is created, since passing null leaves Hazelcast to find
		// its config from this JVM-wide property.
		System.setProperty("hazelcast.config", hazelcastConfig);
		hazelcastInstance = Hazelcast.newHazelcastInstance(null);
	}

	public void destory() {
		if(hazelcastInstance != null) {
			hazelcastInstance.shutdown();
		}
	}
	
	public String getHazelcastConfig() {
		return hazelcastConfig;
	}
	
	public void setHazelcastConfig(String hazelcastConfig) {
		this.hazelcastConfig = hazelcastConfig;
	}
	
	public <K, V> IMap<K, V> getMap(String name) {
		return hazelcastInstance.getMap(name);
	}
	
	public <K> IQueue<K> getQueue(String name) {
		return hazelcastInstance.getQueue(name);
	}

	public HazelcastInstance getHazelcastInstance() {
		return hazelcastInstance;
	}

	public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}
	
	public String getHazelcastAddress() {
		try {
			// Reads a nested hazelcastInstance property by reflection to reach the node; any
			// failure, such as an unexpected type, is logged and yields "-".
			FactoryImpl factory = (FactoryImpl) PropertyUtils.getProperty(hazelcastInstance, "hazelcastInstance"); 
			return factory.node.getThisAddress().getHost() + ":" + factory.node.getThisAddress().getPort();
		} catch(Exception e) {
			logger.error("获取集群Hazelcast节点地址失败！", e);
		}
		return "-";
	}
	
}
