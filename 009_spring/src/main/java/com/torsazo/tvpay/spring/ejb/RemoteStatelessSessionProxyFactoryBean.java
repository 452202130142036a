package com.torsazo.tvpay.spring.ejb;

import javax.ejb.NoSuchEJBException;
import javax.naming.NamingException;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.ejb.access.SimpleRemoteSlsbInvokerInterceptor;
import org.springframework.util.ClassUtils;

/**
 * 通过"businessInterface"指定的接口，为远程无状态会话EJB创建客户端代理。
 * <br></br>
 * 调用时若出现NoSuchEJBException，会刷新EJBHome后重试一次。
 */
public class RemoteStatelessSessionProxyFactoryBean extends SimpleRemoteSlsbInvokerInterceptor implements FactoryBean,
        BeanClassLoaderAware {

    private Class businessInterface;

    private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();

    private Object proxy;

    /**
     * Set the EJB 3 business interface of the target session bean.
     * The proxy will implement this interface, and its method signatures
     * must match those on the target EJB's methods, although the proxy
     * does not need to implement the EJB's lifecycle methods
     * (remove and getHandle for EJB 2.1-style beans).
     * <p>This property is required.
     */
    public void setBusinessInterface(Class businessInterface) {
        this.businessInterface = businessInterface;
    }
    
    public Class getBusinessInterface() {
		return businessInterface;
	}

    public void setBeanClassLoader(ClassLoader classLoader) {
        this.beanClassLoader = classLoader;
    }

    @Override
    public void afterPropertiesSet() throws NamingException {
        // The superclass setup runs before the businessInterface check, so a NamingException from
        // it is thrown even when businessInterface is missing.
        super.afterPropertiesSet();
        if (this.businessInterface == null) {
            throw new IllegalArgumentException("businessInterface is required");
        }

        // The proxy is built only once, after validation, and routes every call through this
        // interceptor's doInvoke. getObject returns null until this has run.
        this.proxy = new ProxyFactory(this.businessInterface, this).getProxy(this.beanClassLoader);
    }

    public Object getObject() {
        return this.proxy;
    }

    public Class getObjectType() {
        return this.businessInterface;
    }

    public boolean isSingleton() {
        return true;
    }

    /**
     * Extends superclass' {@link #doInvoke} behavior (performing a retry),
     * 当底层EJB容器抛出NoSuchEJBException时，刷新EJBHome后重试一次
     */
    @Override
    protected Object doInvoke(MethodInvocation invocation) throws Throwable {
        try {
            return super.doInvoke(invocation);
        } catch (Exception ex) {
            if (ex instanceof NoSuchEJBException) {
                // EJB实例已失效：刷新home后重试
                refreshHome();
                return super.doInvoke(invocation);
            } else {
                // Other Exceptions are rethrown unchanged. Throwables that are not Exceptions are
                // never caught here.
                throw ex;
            }
        }
    }
}
