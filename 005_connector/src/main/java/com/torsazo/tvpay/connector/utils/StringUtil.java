/*
 * Builds runs of the character 0 of a chosen length and replaces one character counted from the
 * right end; main chains the two calls.
 */
package com.torsazo.tvpay.connector.utils;

public class StringUtil {

	private static final String default_string = "0000000000000000000000000000000000000000000000000000000000000000";
	
	public static String makeString(int len) {
		// Lengths up to 64 reuse the constant or a prefix of it, 70 gives the 64 zeros plus 6
		// appended, and a negative length makes substring throw.
		if (len == default_string.length()) {
			return default_string;
		} else if (len < default_string.length()) {
			return default_string.substring(0, len);
		} else {
			StringBuffer sbuff = new StringBuffer();
			sbuff.append(default_string);
			for(int i=0;i<len-default_string.length();i++) sbuff.append("0");
			return sbuff.toString();
		}
	}
	
	/** 将从右数第pos位替换为val（pos为0或1时均替换最后一位） */
	public static String setValue(String srcStr, int pos, String val) {
		if (pos >= 0 && srcStr.length() >= pos + 1 && val.length() == 1) {
			if (pos < 1) {
				return srcStr.substring(0, srcStr.length() - 1) + val;
			} else {
				// For pos 2 on 64 characters this keeps indexes 0 to 61, puts val at 62 and keeps
				// 63.
				return srcStr.substring(0, srcStr.length() - pos) + val +
						srcStr.substring(srcStr.length() - pos + 1);
			}
		} else {
			return null;
		}
	}
	
	public static void main(String[] args) {
		String source = StringUtil.makeString(64);
		String first = StringUtil.setValue(source, 2, "2");
		String second = StringUtil.setValue(first, 8, "A");
		System.out.println(second);
	}

}
