package com.torsazo.tvpay.security.support;

/**
 * 签名服务
 *
 */
public interface PreventDistortionService {
	
	/**
	 * 验证码生成服务
	 * 
	 * @param message
	 */
	String generateVerifyCode(String message);


	/**
	 * 验证码验证
	 * 
	 * @param message
	 * @param verifyCode
	 */
	boolean validateVerifyCode(String message, String verifyCode);
	
	/**
	 * 验证码生成服务
	 * 
	 * @param message
	 */
	String generateVerifyCode(Object message);


	/**
	 * 验证码验证
	 * 
	 * @param message
	 * @param verifyCode
	 */
	boolean validateVerifyCode(Object message, String verifyCode);
	
	/**
	 * 生成自验证码，验证码仅使用当前一个参数
	 * @param message
	 */
	String generateSelfVerifyCode(Long message);
	
	/**
	 * 自验证码验证
	 * 
	 * @param message 参数
	 * @param selfVerifyCode 自验证码
	 */
	boolean validateSelfVerifyCode(Long message, String selfVerifyCode);
}
