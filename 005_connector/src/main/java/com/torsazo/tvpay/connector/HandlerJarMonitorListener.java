/*
 * A directory-monitor listener that reloads connector handlers whenever a watched jar is added,
 * deleted or updated. All three callbacks fetch the connector bean by name from the BeanFactory
 * and call its init again. Any exception is logged with the bank code and jar name rather than
 * thrown, so a bad jar does not stop the monitor. setBeanFactory must run before the first event.
 */
package com.torsazo.tvpay.connector;

import com.torsazo.tvpay.commons.directorymonitor.MonitorListener;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class HandlerJarMonitorListener implements MonitorListener, BeanFactoryAware {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	private BeanFactory beanFactory = null;
	/**
	 * The bean name looked up on each event; defaults to "bankConnector".
	 */
	private String bankConnectorName = "bankConnector";
	/**
	 * Appears only in log messages.
	 */
	private String bankCode;

	public HandlerJarMonitorListener() {

	}

	@Override
	public void add(String jarFile, Date date) {
		try {
			this.getBankConnector().init();
		} catch (Exception e) {
			logger.error("动态更新[" + this.bankCode + "]银行连接器器Handler，[" + jarFile + "]失败！");
		}
	}
	@Override
	public void delete(String jarFile, Date date) {
		try {
			this.getBankConnector().init();
		} catch (Exception e) {
			logger.error("动态更新[" + this.bankCode + "]银行连接器器Handler，[" + jarFile + "]失败！");
		}
	}
	@Override
	public void update(String jarFile, Date date) {
		try {
			this.getBankConnector().init();
		} catch (Exception e) {
			logger.error("动态更新[" + this.bankCode + "]银行连接器器Handler，[" + jarFile + "]失败！");
		}
	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;

	}

	public DefaultBankConnector getBankConnector() {
		// A bean that is not a DefaultBankConnector throws ClassCastException here, which the
		// event callbacks catch and log.
		return (DefaultBankConnector) this.beanFactory.getBean(this.bankConnectorName);
	}

	public void setBankConnectorName(String bankConnectorName) {
		this.bankConnectorName = bankConnectorName;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

}
