/*
 * Computes raw MD5 digests and, from them, HMAC-MD5 as lowercase hex: keyedEncode fits the key to
 * the 64-byte MD5 block, hashes ipad plus the message, then hashes opad plus that inner digest.
 */
package com.torsazo.tvpay.security.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要与HmacMD5(RFC 2104)计算，密钥可为空
 */
public class MessageDigestMD5Util {

	private static final int BLOCK_SIZE = 64;

	/**
	 * MD5摘要，无法计算时返回null
	 */
	public static byte[] encode(byte[] message) {
		try {
			return MessageDigest.getInstance("MD5").digest(message);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * HmacMD5，结果为十六进制字符串
	 */
	public static String keyedEncode(String message, byte[] key) {
		// A key over 64 bytes becomes its 16-byte MD5, which the loop then zero-pads; 64 bytes or
		// fewer is used as is.
		if (key.length > BLOCK_SIZE) {
			key = encode(key);
		}
		byte[] ipad = new byte[BLOCK_SIZE];
		byte[] opad = new byte[BLOCK_SIZE];
		for (int i = 0; i < BLOCK_SIZE; i++) {
			byte k = i < key.length ? key[i] : 0;
			ipad[i] = (byte) (k ^ 0x36);
			opad[i] = (byte) (k ^ 0x5c);
		}
		byte[] inner = encode(concat(ipad, message.getBytes()));
		byte[] digest = encode(concat(opad, inner));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff stops negative bytes sign-extending, so each of the 16 bytes gives
			// two digits, 32 in all.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
