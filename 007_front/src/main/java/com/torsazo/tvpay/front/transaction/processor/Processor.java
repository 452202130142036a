/*
 * Contract for a trade processor; ProcessorUtils sets its name and trade code from the
 * ProcessorExtends annotation before returning it for use.
 */
package com.torsazo.tvpay.front.transaction.processor;

import java.util.Map;

/**
 * 交易处理器：名字及交易代码取自类上的ProcessorExtends注解
 */
public interface Processor {

	public String getName();

	public void setName(String name);

	public String getTradeCode();

	public void setTradeCode(String tradeCode);

	public Map<String, Object> process(Map<String, Object> request);
}
