/*
 * Holds one parsed validation rule (parameter key, Java type name, regex, required flag). It
 * applies the rule to a parameter map through ValidatorService and caches compiled regexes in a
 * map the caller supplies.
 */
package com.torsazo.tvpay.connector;

import com.torsazo.tvpay.connector.validator.ValidatorService;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * [功能]: 配置的校验规则java表示
 * 
 */
class RuleInfo {
	// 参数key
	public String entryName;
	// 参数类型（java类型）
	public String javaType;
	// 参数校验正则表达式
	public String regex;
	// 是否必须存在
	public String isNeed;

	public RuleInfo() {
	}

	/**
	 * The fields take the last match of p, the four-group pattern from HandlerParameterValidator.
	 * Text with fewer than four whitespace-separated tokens leaves all four fields null. The lazy
	 * last group takes one character, so "amount java.lang.String [0-9]+ true" sets isNeed to "t".
	 */
	public RuleInfo(String rules, Pattern p) {
		Matcher m = p.matcher(rules);
		while (m.find()) {
			entryName = m.group(1).trim();
			javaType = m.group(2).trim();
			regex = m.group(3).trim();
			isNeed = m.group(4).trim();
		}
	}

	public RuleInfo(String entryName, String javaType, String regex, String isNeed) {
		this.entryName = entryName;
		this.javaType = javaType;
		this.regex = regex;
		this.isNeed = isNeed;
	}

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	public String getJavaType() {
		return javaType;
	}

	public void setJavaType(String javaType) {
		this.javaType = javaType;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public String getIsNeed() {
		return isNeed;
	}

	public void setIsNeed(String isNeed) {
		this.isNeed = isNeed;
	}

	public boolean applyRule(Map<String, Object> param,
			Map<String, Pattern> patternMap) {

		// The regex string is the cache key, so rules sharing a regex compile it only once.
		Pattern pattern = null;
		if (!patternMap.containsKey(regex)) {
			pattern = Pattern.compile(regex);
			patternMap.put(regex, pattern);
		} else {
			pattern = patternMap.get(regex);
		}

		// The checks stop at the first that fails, so a missing or mistyped value never reaches
		// the pattern; the result is true only when every check passes.
		return !(!ValidatorService.checkParameterExist(param, entryName, isNeed)
				|| !ValidatorService.checkParameterExist(param, entryName)
				|| !ValidatorService.checkParameterType(param, entryName, javaType) || !ValidatorService
					.checkParameterPattern(param, entryName, pattern));

	}

	/**
	 * This text goes into the ConnectorException message when this rule fails.
	 */
	@Override
	public String toString() {
		return "RuleInfo [entryName=" + entryName + ", javaType=" + javaType
				+ ", regex=" + regex + ", isNeed=" + isNeed + "]";
	}

}
