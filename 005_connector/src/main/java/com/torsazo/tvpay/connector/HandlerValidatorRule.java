package com.torsazo.tvpay.connector;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * [功能]: 添加到Connector的Handler方法上，添加输入参数校验规则
 * 
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface HandlerValidatorRule {

	/**
	 * 配置格式（以空白分隔）： 参数key名 参数类型(java) 正则表达式 是否必需
	 */
	String[] rule() default {};
}
