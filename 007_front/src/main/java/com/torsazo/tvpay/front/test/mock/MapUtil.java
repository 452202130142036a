/*
 * Builds or extends string-keyed maps from rows of a key and a value, using each key's toString; a
 * later duplicate key overwrites the earlier one.
 */
package com.torsazo.tvpay.front.test.mock;

import java.util.HashMap;
import java.util.Map;

class MapUtil {
	
	public static	Map<String, Object>	newArrayMap(Object[][] array) {
		
		Map<String, Object>	map = new HashMap<String, Object>();
		
		for (Object[] keyValue: array) {
			map.put(keyValue[0].toString(), keyValue[1]);
		}
		
		return	map;
		
	}

	public static	Map<String, Object>	putArray(Map<String, Object> map, Object[][] array) {
		
		
		for (Object[] keyValue: array) {
			map.put(keyValue[0].toString(), keyValue[1]);
		}
		
		return	map;
		
	}

}
