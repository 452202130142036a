/*
 * Contract for a service that takes a channel's request map and returns a response map.
 */
package com.torsazo.tvpay.channel.service;

import java.util.Map;

/**
 * 渠道服务：处理渠道传来的交易请求
 */
public interface ChannelService {

	public Map<String, Object> process(Map<String, Object> request);
}
