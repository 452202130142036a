package com.torsazo.tvpay.front.transaction.processor.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 交易处理器注解
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ProcessorExtends {
	/**
	 * 处理器名字
	 */
	String name();

	/**
	 * 处理的交易代码
	 */
	String tradeCode();

	/**
	 * 交易描述
	 */
	String description() default "";
}
