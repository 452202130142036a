/*
 * Stand-in for the clustered-remoting library's proxy factory: a proxy of the configured service
 * interface that sends each call through the failure handler to a live service URI.
 */
package com.proemion.spring.clustering;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.beans.factory.FactoryBean;

import com.proemion.spring.clustering.algo.manual.ManualSelectModeServiceList;
import com.proemion.spring.clustering.fail.ParanoidFailureHandler;
import com.proemion.spring.clustering.protocol.http.HttpInvokerHandler;

public class RemoteClusteringProxyFactoryBean implements FactoryBean<Object> {

    private ManualSelectModeServiceList serviceList;

    private ParanoidFailureHandler failureHandler;

    private ClusteringConfiguration configuration;

    private HttpInvokerHandler protocolHandler;

    private Object proxy;

    public synchronized Object getObject() {
        if (proxy == null) {
            Class<?> type = configuration.getServiceInterface();
            proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return invokeOnObject(p, method, args);
                }
                return failureHandler.invoke(method, args);
            });
        }
        return proxy;
    }

    private Object invokeOnObject(Object p, Method method, Object[] args) {
        if (method.getName().equals("equals")) {
            return p == args[0];
        } else if (method.getName().equals("hashCode")) {
            return System.identityHashCode(p);
        }
        return "cluster proxy of " + configuration.getServiceInterface().getName() + " over " + serviceList;
    }

    public Class<?> getObjectType() {
        return configuration == null ? null : configuration.getServiceInterface();
    }

    public boolean isSingleton() {
        return true;
    }

    public void setServiceList(ManualSelectModeServiceList serviceList) {
        this.serviceList = serviceList;
    }

    public void setFailureHandler(ParanoidFailureHandler failureHandler) {
        this.failureHandler = failureHandler;
    }

    public void setConfiguration(ClusteringConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setProtocolHandler(HttpInvokerHandler protocolHandler) {
        this.protocolHandler = protocolHandler;
    }
}
