package com.torsazo.tvpay.connector;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 连接器处理类自动注入spring接口类
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface HandlerAutowired {
	/**
	 * spring bean 名称，默认 "$$" 表示使用字段名
	 */
	String springName() default "$$";
}
