/*
 * Reacts to directory-monitor events for processor jar files by loading or unloading processors in
 * a transaction controller fetched by name from the Spring bean factory. Added and updated jars
 * both go through add, which builds a name-to-processor map from the jar and registers it under
 * the jar's path. Deleted jars are removed using that same path. Files whose names do not end in
 * .jar only produce a warning. setBeanFactory must run before any event arrives, because every
 * controller lookup goes through the stored factory.
 */
package com.torsazo.tvpay.front.transaction.service;

import com.torsazo.tvpay.commons.directorymonitor.MonitorListener;
import com.torsazo.tvpay.front.transaction.processor.Processor;
import com.torsazo.tvpay.front.transaction.processor.util.ProcessorUtils;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * 文件监控事件监听器<br>
 * 该类用于监听文件变化，并执行文件修改的业务处理<br>
 */
public class ProcessorMonitorListener implements MonitorListener, BeanFactoryAware {

	// 日志记录器
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Spring系统BeanFactory
	 */
	private BeanFactory beanFactory = null;
	/**
	 * 实现TransactionController的SpringBean名称。
	 */
	private String transactionControllerName = "transactionControllerProxy";

	@Override
	public void add(String processorFilePath, Date date) {
		// The suffix check is case-sensitive, so a file ending in ".JAR" takes the warning branch.
		if(processorFilePath.endsWith(".jar")) {
			try {
				Map<String, Processor> processorMap = ProcessorUtils.getProcessorFromOneJar(processorFilePath, beanFactory);
				TransactionController transactionController = getTransactionController();
				transactionController.addProcessor(processorFilePath, processorMap);
			} catch (Exception e) {
				// Load failures are logged and not rethrown, so one bad jar does not break the
				// monitor's event handling.
				logger.error("加载处理器[" + processorFilePath + "]失败！", e);
			}
		}else{
			logger.warn("动态添加处理器，[" + processorFilePath + "]不是有效的处理器文件！");
		}
		// This info line is also written after a failed load or a rejected non-jar file.
		logger.info("加载处理器文件[" + processorFilePath + "]完成");
	}

	@Override
	public void delete(String processorFilePath, Date date) {
		if(processorFilePath.endsWith(".jar")) {
			TransactionController transactionController = getTransactionController();
			transactionController.removeProcessorByJarFile(processorFilePath);
			logger.info("删除处理器文件[" + processorFilePath + "]完成.");
		}else{
			logger.warn("动态删除处理器，[" + processorFilePath + "]不是有效的处理器文件！");
		}
	}

	@Override
	public void update(String processorFilePath, Date date) {
		// A modified jar is loaded again through add, so its processors are registered again under
		// the same path.
		add(processorFilePath, date);
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	/**
	 * 获取TransactionController的对象
	 */
	public TransactionController getTransactionController() {
		// The controller is looked up on each event, so a name changed through the setter applies
		// from the next event onward.
		return (TransactionController) beanFactory.getBean(transactionControllerName);
	}

	/**
	 * This replaces the default bean name "transactionControllerProxy".
	 */
	public void setTransactionControllerName(String transactionControllerName) {
		this.transactionControllerName = transactionControllerName;
	}
}
