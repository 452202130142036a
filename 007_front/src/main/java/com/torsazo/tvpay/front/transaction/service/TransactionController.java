package com.torsazo.tvpay.front.transaction.service;

import com.torsazo.tvpay.front.transaction.processor.Processor;

import java.util.Map;

/**
 * 交易核心控制服务，<br>
 * 该类主要完成如下任务： <br>
 * 1.对接收进来的交易进行处理<br>
 * 2.交易处理器数据维护，包括：加入新的处理器，移除处理器以及通过交易代码获取对应的处理器实例数据；
 * 
 */
public interface TransactionController {
	/**
	 * 启动交易控制服务
	 */
	public void start();
	/**
	 * 处理渠道交易
	 * 
	 * @param cibMsgData 交易数据
	 * @return 处理结果
	 */
	public Map<String, Object> process(Map<String, Object> cibMsgData);

	/**
	 * 保存交易请求报文
	 * @param request 交易数据
	 */
	public void saveRequestRecord(Map<String, Object> request);

	/**
	 * 添加渠道处理器
	 * @param jarFileName 处理器所属的jar文件
	 * @param processorMap 添加的处理器列表
	 */
	public void addProcessor(String jarFileName, Map<String, Processor> processorMap);
	
	/**
	 * 根据处理器名字获取对应的处理器对象
	 * @param processorName
	 */
	public Processor getProcessor(String processorName);
	
	/**
	 * 根据交易代码获取对应的处理器对象
	 * @param tradeCode
	 */
	public Processor getProcessorByTradeCode(String tradeCode);
	
	/**
	 * 获取所有渠道处理器
	 */
	public Map<String, Processor> getProcessors();

	/**
	 * 根据处理器文件路径删除处理器
	 * @param jarFileName
	 */
	public void removeProcessorByJarFile(String jarFileName);
	
	/**
	 * 更新交易码与处理器的关联列表
	 */
	public void updateTradeCodeProcessorAsso();
}
