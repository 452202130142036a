/*
 * A Spring-managed bank connector that supplies registration data to its superclass and sends each
 * request to a handler found by package scanning. init scans handlerPackagePath for classes
 * annotated with HandlerExtends and not with UnSupportedConnectorHanler. It creates each one,
 * optionally wraps it in a cglib subclass that uses HandlerParameterValidator as its callback,
 * fills fields marked HandlerAutowired from the BeanFactory, and maps the handler by its annotated
 * method name. process picks a handler by the request's METHOD value. init needs setBeanFactory to
 * have run first, and its service string is sent with each registration.
 */
package com.torsazo.tvpay.connector;

import com.torsazo.tvpay.connector.utils.ClassesSearchToolkits;
import com.torsazo.tvpay.connector.utils.StringUtil;
import com.torsazo.tvpay.exception.business.ConnectorException;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import net.sf.cglib.proxy.Enhancer;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.web.context.ServletConfigAware;
import org.springframework.web.context.ServletContextAware;

public class DefaultBankConnector extends ClusterConnectorRegistable implements ServletContextAware,
		ServletConfigAware, BeanFactoryAware {

	/**
	 * Set by registCompleted from the manager's reply and sent back by prepareUnRegistParams, so
	 * unregistering before a successful registration sends "".
	 */
	private String connectorId = "";
	private String name = "";
	/**
	 * Left empty by default, so the superclass sends the detected local address instead.
	 */
	private String connectorHost = "";
	private int connectorPort = 8080;
	/**
	 * When null, it is filled from the servlet context path.
	 */
	private String serviceName = null;
	private String bankCode;
	private String bankName;
	private String supportServices;
	private BeanFactory beanFactory;
	/**
	 * Maps the annotation's method name to a handler instance, kept in insertion order.
	 */
	private Map<String, Handler> handlerMap = new LinkedHashMap<String, Handler>();
	private String handlerPackagePath = "com.torsazo.tvpay.connector.handler";

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConnectorHost() {
		return this.connectorHost;
	}

	public void setConnectorHost(String connectorHost) {
		this.connectorHost = connectorHost;
	}

	public int getConnectorPort() {
		return connectorPort;
	}

	public void setConnectorPort(int connectorPort) {
		this.connectorPort = connectorPort;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * Always true, which matches the expected result declared on ClusterConnector.
	 */
	public boolean heartbeat() {
		return true;
	}

	/**
	 * Only fills serviceName if it is still null, so a configured value wins over the context
	 * path.
	 */
	public void setServletConfig(ServletConfig servletConfig) {
		if (this.serviceName == null) {
			this.serviceName = servletConfig.getServletContext().getContextPath();
		}
	}

	public void setServletContext(ServletContext servletContext) {
		if (this.serviceName == null) {
			this.serviceName = servletContext.getContextPath();
		}
	}

	@Override
	public Map<String, String> prepareRegistParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("connectorName", this.name);
		params.put("connectorHost", this.connectorHost);
		// The int port becomes a string, for example 8080 becomes "8080".
		params.put("connectorPort", "" + this.connectorPort);
		params.put("serviceName", this.serviceName);
		params.put("bankCode", this.bankCode);
		params.put("bankName", this.bankName);
		return params;
	}

	@Override
	public Map<String, String> prepareUnRegistParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("connectorId", this.getConnectorId());
		return params;
	}

	@Override
	public void registCompleted(Map<String, Object> params) {
		// A failed attempt carries no connectorId, so any earlier id is kept.
		if (params.get("connectorId") != null) {
			this.setConnectorId((String) params.get("connectorId"));
		}
	}

	@Override
	public void unRegistCompleted(Map<String, Object> params) {
	}

	public void init() {

		// The service string is rebuilt from StringUtil.makeString(64) on every call; each
		// handler's funcCode is then written into it with code + 1.
		supportServices = StringUtil.makeString(64);

		ClassesSearchToolkits cst = new ClassesSearchToolkits();
		Set<Class<?>> handlerClassList = cst.getPackageAllClasses(handlerPackagePath, true);
		for (Class<?> handlerClass : handlerClassList) {

			if (handlerClass.isAnnotationPresent(HandlerExtends.class) && !handlerClass.isAnnotationPresent(UnSupportedConnectorHanler.class)) {
				HandlerExtends he = handlerClass.getAnnotation(HandlerExtends.class);
				String method = he.method();
				int code = (int) he.code();
				String funcCode = he.funcCode();
				// An empty method aborts the whole scan with an exception, and handlers mapped
				// earlier in the same run stay in the map.
				if ("".equals(method))
					throw new ConnectorException("10001", "必须配置连接器Handler的method或code注解属性。");
				String validate = he.validate();
				try {
					Handler h = (Handler) handlerClass.newInstance();
					h.setMethod(method);
					h.setCode(code);
					supportServices = StringUtil.setValue(supportServices, code + 1, funcCode);
					Handler hh = null;
					// Only the exact value "on" turns on the cglib wrapper; any other value keeps
					// the plain instance.
					if (null != validate && "on".equals(validate)) {
						Enhancer enhancer = new Enhancer();
						enhancer.setSuperclass(h.getClass());
						HandlerParameterValidator pv = new HandlerParameterValidator();
						enhancer.setCallback(pv);
						hh =  (Handler)enhancer.create();
					}else{
						hh = h;
					}
					// 注入带有 HandlerAutowired 注解的字段
					Field[] fields = handlerClass.getDeclaredFields();
					for (Field field : fields) {
						if (field.isAnnotationPresent(HandlerAutowired.class)) {
							HandlerAutowired ha = field.getAnnotation(HandlerAutowired.class);
							String spname = ha.springName();
							// "$$" is the annotation default and means the field name is used as
							// the bean name.
							if ("$$".equals(spname)) {
								spname = field.getName();
							}
							Object spbean = beanFactory.getBean(spname);
							// Accessibility is opened to set private fields and closed again
							// afterwards.
							field.setAccessible(true);
							field.set(hh, spbean);
							field.setAccessible(false);
						}
					}
					// handlerMap is not cleared first, so a second run replaces entries with the
					// same method key and keeps all others.
					handlerMap.put(h.getMethod(), hh);
				} catch (Exception e) {
					throw new ConnectorException("1001", "加载连接器Handler失败!", e);
				}
			}
		}
	}

	@Override
	public Map<String, Object> process(Map<String, Object> params) {

		// Requests are routed by the value under the METHOD key.
		String method = (String) params.get("METHOD");
		if (null != method && !"".equals(method)) {
			Handler h = handlerMap.get(method);
			if (h != null) {
				Map<String, Object> resultMap = h.process(params);
				// Copies the request's BANK_CODE into the handler's result, so the handler must
				// return a mutable map.
				resultMap.put("BANK_CODE", params.get("BANK_CODE"));
				return resultMap;
			}
		}
		// Thrown when METHOD is missing, empty or not mapped to a handler.
		throw new ConnectorException("1002", "没有找到对应的连接器Handler[" + params.get("BANK_CODE") + "," + method + "]!");
	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;

	}

	@Override
	public String getConnectorServiceList() {
		String _serviceListStr = this.supportServices;
		int _serviceListStrLen = _serviceListStr.length();
		String _zerostr = "0000000000000000000000000000000000000000000000000000000000000000";
		return (_serviceListStrLen < 64) ? _zerostr.substring(_serviceListStrLen) + _serviceListStr : _serviceListStr;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

}
