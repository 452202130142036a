/*
 * Boots the front trade service from front-context.xml and hands the context to ConfigManager.
 */
package com.torsazo.tvpay.front;

import com.torsazo.tvpay.commons.config.ConfigManager;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 启动前置交易服务：加载front-context.xml并交给ConfigManager
 */
public class FrontServer {

	public static ClassPathXmlApplicationContext start() {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("front-context.xml");
		ConfigManager.setApplicationContext(context);
		// The shutdown hook closes the context when the JVM exits, so beans are destroyed even
		// when started from main.
		context.registerShutdownHook();
		return context;
	}

	public static void main(String[] args) {
		// The returned context is dropped here; the shutdown hook still handles teardown.
		start();
	}
}
