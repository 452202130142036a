/*
 * Intercepts calls on a cglib proxy. For matched methods, it checks the first argument's map
 * against rules read from the method's HandlerValidatorRule annotation, then runs the real method.
 * Parsed rules are cached per target class name with their load time and re-read once stale.
 * Compiled regexes are shared by all rules and classes through patternMap. A failed load or a
 * failed rule throws ConnectorException before the proxied method runs.
 */
package com.torsazo.tvpay.connector;

import com.torsazo.tvpay.exception.business.ConnectorException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * [功能]: 拦截handler的process方法（Connector的核心方法），进行输入参数校验
 * 
 */
public class HandlerParameterValidator implements MethodInterceptor {

	final Logger logger = LoggerFactory.getLogger(this.getClass());

	static final long RULE_INVALID_TIMEOUT = 1800000;

	// Handler名称到校验规则的映射
	private Map<String, List<RuleInfo>> validateRuleMap = new ConcurrentHashMap<String, List<RuleInfo>>();

	// Handler的规则加载时间
	private Map<String, Long> ruleRegisterDateMap = new ConcurrentHashMap<String, Long>();

	// 正则表达式编译后map
	private Map<String, Pattern> patternMap = new ConcurrentHashMap<String, Pattern>();

	// 规则的格式校验正则表达式
	private Pattern rulePattern = Pattern
			.compile("(\\S+?)\\s+(\\S+?)\\s+(\\S+?)\\s+(\\S+?)");

	@Override
	public Object intercept(Object target, Method method, Object[] args,
			MethodProxy methodProxy) throws Throwable {
		// 周期性的更新校验规则
		if (method.toGenericString().indexOf("process") != -1) {
			logger.info("Method : " + method);
			String className = target.getClass().getName();

			// 更新规则
			if (!(validateRuleMap.containsKey(className) && checkRuleValid(className))) {
				try {
					HandlerValidatorRule annotation = method
							.getAnnotation(HandlerValidatorRule.class);
					String[] rules = annotation.rule();
					List<RuleInfo> rulelist = new ArrayList<RuleInfo>();
					for (String s : rules) {
						logger.info("添加--->> " + s);
						rulelist.add(new RuleInfo(s, rulePattern));
					}
					if (rulelist.size() > 0) {
						validateRuleMap.put(className, rulelist);
						ruleRegisterDateMap.put(className,
								new Date().getTime());
					}
				} catch (Exception e) {
					throw new ConnectorException("添加Handler的校验规则异常,原因: {}",
							e.getMessage());
				}
				logger.info("添加" + className + "的校验规则成功");
			} else {
				logger.info("校验规则已加载，不需要更新");
			}

			// 校验参数
			List<RuleInfo> ruleList = validateRuleMap.get(className);
			if (null != ruleList) {

				// 应用校验规则进行参数校验
				@SuppressWarnings("unchecked")
				Map<String, Object> param = (Map<String, Object>) args[0];
				for (RuleInfo r : ruleList) {
					boolean status = r.applyRule(param, patternMap);
					if (!status) {
						throw new ConnectorException("Handler的process方法参数校验异常 ,校验规则--->"
								+ r.toString());
					}
				}
			}

		}

		// Reached when the method is not matched or when every rule passed.
		return methodProxy.invokeSuper(target, args);
	}

	/**
	 * 检查规则是否在重刷时间内
	 */
	private boolean checkRuleValid(String className) {
		if (ruleRegisterDateMap.containsKey(className)
				&& validateRuleMap.containsKey(className)) {
			long now = new Date().getTime();
			// RULE_INVALID_TIMEOUT is 30 minutes in milliseconds. Example: rules loaded at 1,000
			// give 1,801,000 > now; a call at 1,801,000 makes that false, so the rules count as
			// stale.
			if (!((ruleRegisterDateMap.get(className) + RULE_INVALID_TIMEOUT) > now)) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
