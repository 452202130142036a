/*
 * Keeps a static map from trade code to TradeControlConfig and provides two time helpers that
 * InitRequest uses to build test requests. updateTradeControlConfigMap fills the map from a fixed
 * properties file, and getConfigByTradeCode reads from it. Each property value is a
 * comma-separated list of lock resources, each beginning with one of the fld flags, and
 * getTradeControlConfigByConfig copies each one into the matching config field. The map stays
 * empty until the update has run.
 */
package com.torsazo.tvpay.front.test.transaction.controller;

import com.torsazo.tvpay.vo.TradeControlConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DataSourceForTest{
	private static Map<String,TradeControlConfig> TRADE_CONTROL_CONFIG_MAP = new HashMap<String,TradeControlConfig>();//交易代码-交易控制配置
	private static final String tradeLockResourcesConfigFile = "/sumapay/config/trade_lock_resources_config.properties";
	
	public static final String CONFIG_FLAG_USER="fld1";
	public static final String CONFIG_FLAG_MERCHANT="fld2";
	public static final String CONFIG_FLAG_ACCOUNT="fld3";
	public static final String CONFIG_FLAG_BANKACCOUNT="fld4";
	public static final String CONFIG_FLAG_ENTERPRISEACCOUNT="fld5";
	/** 更新交易控制参数配置 */
	public static void updateTradeControlConfigMap(){
		try{
			File f = new File(tradeLockResourcesConfigFile);
			// If the file is missing, the map keeps its previous contents. It is cleared only once
			// the file has been opened and loaded.
			if(f.exists()){
				Properties p = new Properties();
				try (FileInputStream in = new FileInputStream(f)) {
					p.load(in);
					TRADE_CONTROL_CONFIG_MAP.clear();
				    for(Map.Entry<Object,Object> et : p.entrySet()){
				    	String key = et.getKey().toString();
				    	String val = et.getValue().toString();
				    	// A trade code with an empty value gets no entry, so getConfigByTradeCode
				    	// returns null for it.
				    	if(!"".equals(val)){
				    		// A resource no longer than its flag makes substring throw. The outer
				    		// handler catches this after the map was cleared, so only the entries
				    		// read up to that point remain.
				    		TradeControlConfig tradeLock = getTradeControlConfigByConfig(et);
				    		TRADE_CONTROL_CONFIG_MAP.put(key,tradeLock);
				    	}
				    }
				} catch (FileNotFoundException e) {
					System.out.println("交易锁定资源配置文件不存在["+tradeLockResourcesConfigFile+"]！");
				} catch (IOException e) {
					System.out.println("交易锁定资源配置文件加载失败["+tradeLockResourcesConfigFile+"]！");
				}
			}
		}catch(Exception e){
			System.out.println("交易代码-锁定资源配置信息加载失败,检查配置文件是否正确["+tradeLockResourcesConfigFile+"]！"+e);
		}
	}
	/** 根据配置获取交易锁定对象 */
	private static TradeControlConfig getTradeControlConfigByConfig(final Map.Entry<Object,Object> et){
		TradeControlConfig config = new TradeControlConfig();
		String key = et.getKey().toString();
    	String val = et.getValue().toString();
    	config.setTradeCode(key);
    	String res = null;
    	for(String lockResource : val.split(",")){
    		if(lockResource.startsWith(CONFIG_FLAG_USER)){
    			// The code skips the flag plus one following character without checking what that
    			// character is. With ':' as the separator, 'fld1:8866' gives user id '8866'. If a
    			// flag is repeated, the later value overwrites the earlier one.
    			res = lockResource.substring(CONFIG_FLAG_USER.length()+1);
    			config.setUserId(res);
    		}
    		if(lockResource.startsWith(CONFIG_FLAG_MERCHANT)){
    			res = lockResource.substring(CONFIG_FLAG_MERCHANT.length()+1);
    			config.setMerchantCode(res);
    		}
    		if(lockResource.startsWith(CONFIG_FLAG_ACCOUNT)){
    			res = lockResource.substring(CONFIG_FLAG_ACCOUNT.length()+1);
    			config.setUserAccountId(res);
    		}
    		if(lockResource.startsWith(CONFIG_FLAG_BANKACCOUNT)){
    			res = lockResource.substring(CONFIG_FLAG_BANKACCOUNT.length()+1);
    			config.setBankAccountId(res);
    		}
    		if(lockResource.startsWith(CONFIG_FLAG_ENTERPRISEACCOUNT)){
    			res = lockResource.substring(CONFIG_FLAG_ENTERPRISEACCOUNT.length()+1);
    			config.setEnterpriseAccountId(res);
    		}
    	}
    	return config;
	}
	/** 根据交易代码获取控制配置 */
	public static  TradeControlConfig getConfigByTradeCode(final String tradeCode){
		return TRADE_CONTROL_CONFIG_MAP==null?null:TRADE_CONTROL_CONFIG_MAP.get(tradeCode);
	}
	/** 获取当前时间戳（毫秒级，附加随机数） */
	public static String getCurrTimeStamp(){
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// The suffix is a number from 0 to 999 with no zero padding, so the 17-digit time gains 1
		// to 3 more digits. For example, a draw of 7 adds just '7'.
		return format.format(new Date())+String.valueOf((int)(Math.random()*1000)%1000);
	}	
	/** 获取当前时间 */
	public static Date getCurrDate(){
		return new Date();
	}	
}
