package com.torsazo.tvpay.connector;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Connector Handler 处理类 Annotation
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface HandlerExtends {
	/**
	 * method接口名
	 */
	String method() default "";
	/**
	 * code号 
	 */
	long code();
	/**
	 * 对应method的功能代码
	 */
	String funcCode() default "1";
	/**
	 * 功能描述
	 */
	String description() default "";
	/**
	 * 通用参数校验,on 开、off 关闭
	 */
	String validate() default "off";
}
