/*
 * Static checks on a string-keyed parameter map: whether a key is present, present only when
 * marked required, holds a value of a named type, or holds text matching a regex. A null map, a
 * null or empty key, or a missing type, pattern or requirement flag makes each check return false.
 */
package com.torsazo.tvpay.connector.validator;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidatorService {
	/** 验证参数键值是否存在 */	
	public static boolean checkParameterExist(Map<String, Object> params,
			String testKey) {
		if (null != params && null != testKey && !("".equals(testKey)))
			return params.containsKey(testKey);
		else
			return false;
	}

	/** 验证参数键值的数据类型 */
	public static boolean checkParameterType(Map<String, Object> params,
			String testKey, String type) {
		if (null == params || null == testKey || "".equals(testKey)
				|| null == type || "".equals(type)) {
			return false;
		} else {
			Object value = params.get(testKey);
			// A key mapped to null fails here, although checkParameterExist reports it present
			// because it uses containsKey.
			if (null == value) {
				return false;
			}

			String lowertype = type.toLowerCase();

			// Type names match by substring after lowercasing, tested in this order:
			// "java.lang.String" passes the string test, "Integer" the int test and "HashMap" the
			// map test.
			if (lowertype.indexOf("string") != -1) {
				return value instanceof String;
			} else if (lowertype.indexOf("int") != -1) {
				return value instanceof Integer;
			} else if (lowertype.indexOf("long") != -1) {
				return value instanceof Long;
			} else if (lowertype.indexOf("bigdecimal") != -1) {
				return value instanceof BigDecimal;
			} else if (lowertype.indexOf("map") != -1) {
				return value instanceof Map;
			} else {
				return false;
			}
		}
	}

	/**
	 * 验证参数键值是否满足指定模式
	 */
	public static boolean checkParameterPattern(Map<String, Object> params,
			String testKey, Pattern pattern) {
		if (null == params || null == testKey || "".equals(testKey)
				|| null == pattern) {
			return false;
		} else {
			String value = (String) params.get(testKey);
			Matcher matcher = pattern.matcher(value);
			return matcher.matches();
		}
	}

	/**
	 * 验证参数键值是否存在, 若isNeed不含y 则验证通过
	 */
	public static boolean checkParameterExist(Map<String, Object> params,
			String testKey, String isNeed) {
		if (null == params || null == testKey || "".equals(testKey)
				|| null == isNeed || "".equals(isNeed)) {
			return false;
		} else {
			String lowerneed = isNeed.toLowerCase();
			// Any flag containing y, such as "Y" or "yes", requires the key; "N" passes without
			// looking at the map.
			if (lowerneed.indexOf("y") != -1) {
				return params.containsKey(testKey);
			} else {
				return true;
			}
		}
	}
}
