/*
 * Makes and checks keyed verification codes. setSystemkey turns the setting into a key by taking
 * its MD5 digest. The generate methods run keyedEncode over the message text with that key. The
 * validate methods recompute the code and compare it byte by byte. Object messages go through
 * toString, and Long messages can also get a one-digit self code.
 */
package com.torsazo.tvpay.security.support;

import com.torsazo.tvpay.security.util.MessageDigestMD5Util;

import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单实现加盐防篡改
 * 
 * 实现简单，但系统可被破解
 *
 */
public class DefaultPreventDistortionService implements PreventDistortionService {
	
	final Logger logger = LoggerFactory.getLogger(DefaultPreventDistortionService.class);
	
	/**
	 * 校验密钥，由设置值的MD5摘要得到
	 */
	private byte[] systemkey = "".getBytes();

	public void setSystemkey(String systemkey) {
		byte[] key = MessageDigestMD5Util.encode(systemkey.getBytes()); // 取MD5摘要作为密钥
		// A null digest rejects the setting and keeps the previous key.
		if (key == null) {
			throw new IllegalArgumentException("系统基础校验代码设置值不可用");
		}
		this.systemkey = key;
	}
	
	// 这样存在一个问题，如果对方修改了校验码也就能通过校验了
	@Override
	public String generateVerifyCode(String message) {
		String verifyCode = MessageDigestMD5Util.keyedEncode(message, this.systemkey);
		logger.debug("generate message verify:{} -> {}", message, verifyCode);
		return verifyCode;
	}

	// 重新计算验证码并与传入值比对
	@Override
	public boolean validateVerifyCode(String message, String verifyCode) {
		if (message == null) {
			return false;
		}
		return codesMatch(generateVerifyCode(message), verifyCode);
	}

	@Override
	public String generateVerifyCode(Object message) {
		// A null message throws NullPointerException here, while the validate methods return false
		// instead.
		return generateVerifyCode(message.toString());
	}

	// 重新计算验证码并与传入值比对
	@Override
	public boolean validateVerifyCode(Object message, String verifyCode) {
		if (message == null) {
			return false;
		}
		return validateVerifyCode(message.toString(), verifyCode);
	}

	@Override
	public String generateSelfVerifyCode(Long message) {
		// 以密钥计算消息的HmacMD5，取其末8位十六进制数对10取余
		String keyedCode = MessageDigestMD5Util.keyedEncode(message.toString(), this.systemkey);
		// The last 8 hex digits always fit in a non-negative long, so the result is one digit from
		// 0 to 9. For example, an ending of 0000000f gives 15 % 10 = 5.
		Long selfVerifyCode = Long.parseLong(keyedCode.substring(keyedCode.length() - 8), 16) % 10L;
		return selfVerifyCode.toString();
	}

	// 重新计算自验证码并与传入值比对
	@Override
	public boolean validateSelfVerifyCode(Long message, String selfVerifyCode) {
		if (message == null) {
			return false;
		}
		return codesMatch(generateSelfVerifyCode(message), selfVerifyCode);
	}

	private static boolean codesMatch(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		// isEqual checks the whole arrays without stopping at the first difference. Both strings
		// are converted with the platform default charset.
		return MessageDigest.isEqual(expected.getBytes(), actual.getBytes());
	}

}
