/*
 * Encodes passwords by running MessageDigestMD5Util.keyedEncode over the plain text with one
 * static key; the salt is ignored in both methods.
 */
package com.torsazo.tvpay.security.support;

import com.torsazo.tvpay.security.util.MessageDigestMD5Util;

import org.springframework.security.providers.encoding.PasswordEncoder;

/**
 * 对密码采用HmacMD5算法加密，消息因子采用指定字符串。
 * 
 * 实现简单，但系统可被破解
 *
 */
public class DefaultPasswordEncoder implements PasswordEncoder {
	
	/**
	 * 系统密钥，所有实例共用。
	 */
	protected static byte[] SYSTEM_PWD_KEY = "".getBytes();
	
	/**
	 * Assigning the static field changes the key for every instance at once.
	 */
	public void setSystemkey(byte[] systemkey) {
		SYSTEM_PWD_KEY = systemkey;
	}

	public String encodePassword(String passwdPlain, Object salt) {
		return MessageDigestMD5Util.keyedEncode(passwdPlain, SYSTEM_PWD_KEY);
	}

	public boolean isPasswordValid(String oldpasswd, String newpasswd,
			Object salt) {
		// Only newpasswd is encoded, so oldpasswd must already be the stored encoded value; they
		// are compared with String.equals.
		return MessageDigestMD5Util.keyedEncode(newpasswd, SYSTEM_PWD_KEY).equals(oldpasswd);
	}
}
