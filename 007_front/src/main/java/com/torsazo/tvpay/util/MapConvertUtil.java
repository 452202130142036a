/*
 * Turns a request map into a flat XML string under a request root.
 */
package com.torsazo.tvpay.util;

import java.util.Map;

/**
 * Map与XML的转换
 */
public class MapConvertUtil {

	/**
	 * 每个键值对成为根元素request下以键命名的元素，值的文本经XML转义
	 */
	public static String mapToXML(Map<String, Object> map) {
		StringBuilder xml = new StringBuilder("<request>");
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			xml.append('<').append(entry.getKey()).append('>');
			// A null value becomes the text null; keys are written unescaped as tag names.
			xml.append(escape(String.valueOf(entry.getValue())));
			xml.append("</").append(entry.getKey()).append('>');
		}
		return xml.append("</request>").toString();
	}

	private static String escape(String text) {
		// The ampersand is replaced first so the entities added after it are not escaped twice,
		// e.g. a <b> becomes a &lt;b&gt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
