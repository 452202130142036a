/*
 * Holds static, JVM-wide references to the Spring application context and a Struts2 filter, so
 * code outside injection can reach them; each getter returns null until its setter has run.
 */
package com.torsazo.tvpay.commons.config;

import org.springframework.context.ApplicationContext;

/**
 * 
 * 存储一些关键资源管理对象<br/>
 * <p>ConfigManager</p>
 */
public class ConfigManager {

	/**
	 * Spring的容器<br/>
	 */
	private static ApplicationContext applicationContext = null;
	
	/**
	 * Struts2的Filter<br/>
	 */
	private static Object struts2Filter = null;

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	
	public static void setApplicationContext(ApplicationContext applicationContext) {
		ConfigManager.applicationContext = applicationContext;
	}
	
	public static Object getStruts2Filter() {
		return struts2Filter;
	}

	/**
	 * The filter is kept as a plain Object, so callers must cast it to the type they expect.
	 */
	public static void setStruts2Filter(Object struts2Filter) {
		ConfigManager.struts2Filter = struts2Filter;
	}
	
}
