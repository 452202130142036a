/*
 * Puts remote connectors behind one clustered Spring HTTP invoker proxy and forwards process calls
 * to it. The first connector added builds a service list, configuration, HTTP handler, failure
 * handler and proxy as beans in a context over the shared bean factory. Each later connector only
 * adds its URI to that service list. removeConnector takes a URI out of the list again.
 * testConnectors marks entities closed when the list reports their URI as dead.
 */
package com.torsazo.tvpay.connector.manager.web.service;

import com.proemion.spring.clustering.ClusteringConfiguration;
import com.proemion.spring.clustering.RemoteClusteringProxyFactoryBean;
import com.proemion.spring.clustering.algo.manual.ManualSelectModeServiceList;
import com.proemion.spring.clustering.fail.ParanoidFailureHandler;
import com.proemion.spring.clustering.protocol.http.HttpInvokerHandler;
import com.torsazo.tvpay.connector.ClusterConnector;
import com.torsazo.tvpay.connector.Connector;
import com.torsazo.tvpay.spring.resources.ReloadablePlaceHolderResourceBundleMessageSource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

public class ConnectorGroup {

	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * 连接器列表
	 */
	private List<ConnectorEntity> connectors = Collections.synchronizedList(new ArrayList<ConnectorEntity>());
	
	/**
	 * beanFactory容器
	 */
	private DefaultListableBeanFactory beanFactory = null;
	
	/**
	 * remote spring bean
	 */
	ManualSelectModeServiceList serviceList = null;
	
	/**
	 * These beans are set only by initSpringBean.
	 */
	ClusteringConfiguration clusteringConfiguration = null;
	
	HttpInvokerHandler httpInvokerHandler = null;
	
	ParanoidFailureHandler failureHandler = null;
	
	/**
	 * Stays null until the first setup reaches its last step. process and addConnector treat null
	 * as "not yet set up".
	 */
	Object remoteClusterServiceProxy = null;
	
	public ConnectorGroup(DefaultListableBeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	/**
	 * Throws a RuntimeException while no connector has been set up. Otherwise it calls process on
	 * the proxy, cast to Connector.
	 */
	public Map<String,Object> process(Map<String,Object> params){
		if(remoteClusterServiceProxy != null){
			Connector c = (Connector)remoteClusterServiceProxy;
			return c.process(params);
		}
		throw new RuntimeException("没有可用的连接器!") ;
	}
	
	public void addConnector(ConnectorEntity connectorEntity){
			// The entity is listed only once setup succeeded; setup errors are only printed.
			try {
				// Only the first successful add builds the beans, using this entity's name and
				// URI. Later entities reuse them.
				if(remoteClusterServiceProxy == null)
					initSpringBean(connectorEntity);
				else
					serviceList.addUri(connectorEntity.getUriString());
				connectors.add(connectorEntity);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Matches on id, so connectorId must not be null. If removing the URI fails, that is logged
	 * and the entity is still dropped from the list.
	 */
	public void removeConnector(String connectorId){
		for(ConnectorEntity ce:connectors){
			if(connectorId.equals(ce.getId())){
				try {
					serviceList.removeUri(ce.getUriString());
				} catch (URISyntaxException e) {
					logger.error("移除spring remote cluster中的服务url失败！",e);
				}
				connectors.remove(ce);
				// Stops after the first match. Going on with the for-each after removing from the
				// list would throw ConcurrentModificationException.
				break;
			}
		}
	}
	
	/**
	 * 对spring的remote bean进行初始化
	 * @param connectorEntity
	 */
	private void initSpringBean(ConnectorEntity connectorEntity){
		// Definitions registered on this context go into the shared bean factory. The name prefix
		// keeps each group's beans apart.
		GenericApplicationContext ctx = new GenericApplicationContext(beanFactory);
		
		// The retry count, reactivation time, test timeout and invoke timeout are read as strings.
		// Spring converts them when it binds them to the bean properties.
		ReloadablePlaceHolderResourceBundleMessageSource propertyConfigurer = (ReloadablePlaceHolderResourceBundleMessageSource)beanFactory.getBean("propertyConfigurer");
		String springRemoteMaxRetryCount = propertyConfigurer.getMessage("spring.remote.maxRetryCount");
		String springRemoteReactivationTime = propertyConfigurer.getMessage("spring.remote.reactivationTime");
		String springRemoteTestTimeout = propertyConfigurer.getMessage("spring.remote.testTimeout");
		String springRemoteInvokeTimeout = propertyConfigurer.getMessage("spring.remote.invokeTimeout");
		String cgName = connectorEntity.getName();
		
		// The service list starts with only this connector's URI.
		BeanDefinitionBuilder serviceListBuilder = BeanDefinitionBuilder.rootBeanDefinition(ManualSelectModeServiceList.class)  
			.addPropertyValue("serviceURIs", connectorEntity.getUriString());
		ctx.registerBeanDefinition(cgName+"serviceList", serviceListBuilder.getBeanDefinition());
		
		BeanDefinitionBuilder clusteringConfigurationBuilder = BeanDefinitionBuilder.rootBeanDefinition(ClusteringConfiguration.class)  
			.addPropertyValue("codebaseUrl", null)  
			.addPropertyValue("serviceInterface",ClusterConnector.class.getName());
		ctx.registerBeanDefinition(cgName+"clusteringConfiguration", clusteringConfigurationBuilder.getBeanDefinition());
		
		BeanDefinitionBuilder httpInvokerHandlerBuilder = BeanDefinitionBuilder.rootBeanDefinition(HttpInvokerHandler.class)  
			.addPropertyValue("defaultTimeout", springRemoteInvokeTimeout)  
			.addPropertyReference("configuration", cgName+"clusteringConfiguration");
		ctx.registerBeanDefinition(cgName+"httpInvokerHandler", httpInvokerHandlerBuilder.getBeanDefinition());
		
		BeanDefinitionBuilder failureHandlerBuilder = BeanDefinitionBuilder.rootBeanDefinition(ParanoidFailureHandler.class)
			.addPropertyValue("maxRetryCount", springRemoteMaxRetryCount)
			.addPropertyValue("reactivationTime",springRemoteReactivationTime)
			.addPropertyValue("testTimeout", springRemoteTestTimeout)
			.addPropertyReference("serviceList", cgName+"serviceList")  
			.addPropertyReference("protocolHandler", cgName+"httpInvokerHandler");
		ctx.registerBeanDefinition(cgName+"failureHandler", failureHandlerBuilder.getBeanDefinition());
		
		BeanDefinitionBuilder remoteClusterServiceProxyBuilder = BeanDefinitionBuilder.rootBeanDefinition(RemoteClusteringProxyFactoryBean.class)  
			.addPropertyReference("serviceList", cgName+"serviceList")  
			.addPropertyReference("failureHandler", cgName+"failureHandler")  
			.addPropertyReference("configuration", cgName+"clusteringConfiguration")
			.addPropertyReference("protocolHandler", cgName+"httpInvokerHandler");
		ctx.registerBeanDefinition(cgName+"remoteClusterServiceProxy", remoteClusterServiceProxyBuilder.getBeanDefinition());
		
		// getBean creates each bean and resolves its references by the prefixed names. If a later
		// lookup fails, the fields set before it keep their values and the proxy stays null.
		serviceList = (ManualSelectModeServiceList) ctx.getBean(cgName+"serviceList");
		clusteringConfiguration = (ClusteringConfiguration) ctx.getBean(cgName+"clusteringConfiguration");
		httpInvokerHandler = (HttpInvokerHandler) ctx.getBean(cgName+"httpInvokerHandler");
		failureHandler = (ParanoidFailureHandler) ctx.getBean(cgName+"failureHandler");
		remoteClusterServiceProxy = ctx.getBean(cgName+"remoteClusterServiceProxy");
	}
	
	/**
	 * @return the connectors
	 */
	public List<ConnectorEntity> getConnectors() {
		return connectors;
	}
	
	@SuppressWarnings("unchecked")
	public void testConnectors(){
		// a group whose setup failed has no service list and lists no connector
		if(serviceList == null){
			return;
		}
		Set<ManualSelectModeServiceList.RoundRobinWeightEntry> rrsl = (Set<ManualSelectModeServiceList.RoundRobinWeightEntry>) serviceList.getDeadServices();
		
		for(ConnectorEntity ce:connectors){
			ce.setState(ConnectorEntity.STATE_OPEN);
			for(ManualSelectModeServiceList.RoundRobinWeightEntry rre : rrsl){
				try {
					if(rre.getURI().compareTo(new URI(ce.getUriString())) == 0){
						ce.setState(ConnectorEntity.STATE_CLOSE);
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}	
			}
			
		}
	}
	
	/**
	 * 判断连接器是否存在
	 * connector_host : connector_port : service_name
	 * @param ce
	 * @return
	 */
	public boolean isExistConnectorEntity(ConnectorEntity ce){
		// Compares the built URI strings, so id and name do not matter. Entities with host "h",
		// port "80" and service "pay" or "/pay" count as the same connector.
		for(ConnectorEntity x : connectors){
			if(x.getUriString().equals(ce.getUriString())){
				return true;
			}
		}
		return false;
	}
}
