/*
 * Stand-in for the clustered-remoting library's failure handler: a call that fails on a URI with a
 * remote-access error marks that URI dead and goes on to the next live URI, up to maxRetryCount
 * times; a dead URI whose reactivationTime (ms) has passed is tested with the interface's
 * HEARTBEAT method (within testTimeout ms) and comes back when the result equals its
 * expectedResults.
 */
package com.proemion.spring.clustering.fail;

import java.lang.reflect.Method;

import org.springframework.remoting.RemoteAccessException;

import com.proemion.spring.clustering.algo.manual.ManualSelectModeServiceList;
import com.proemion.spring.clustering.algo.manual.ManualSelectModeServiceList.RoundRobinWeightEntry;
import com.proemion.spring.clustering.annotations.ClusterMethodInfo;
import com.proemion.spring.clustering.annotations.ClusterMethodInfo.MethodType;
import com.proemion.spring.clustering.protocol.http.HttpInvokerHandler;

public class ParanoidFailureHandler {

    private int maxRetryCount;

    private long reactivationTime;

    private long testTimeout;

    private ManualSelectModeServiceList serviceList;

    private HttpInvokerHandler protocolHandler;

    public Object invoke(Method method, Object[] args) throws Throwable {
        reactivateDeadServices(method.getDeclaringClass());
        RemoteAccessException failure = new RemoteAccessException("no live service in " + serviceList);
        for (int attempt = 0; attempt <= maxRetryCount; attempt++) {
            RoundRobinWeightEntry entry = serviceList.next();
            if (entry == null) {
                break;
            }
            try {
                return protocolHandler.invoke(entry.getURI(), method, args);
            } catch (RemoteAccessException e) {
                serviceList.markDead(entry);
                failure = e;
            }
        }
        throw failure;
    }

    private void reactivateDeadServices(Class<?> serviceInterface) {
        for (RoundRobinWeightEntry entry : serviceList.getDeadServices()) {
            if (entry.getDeadSince() + reactivationTime > System.currentTimeMillis()) {
                continue;
            }
            for (Method heartbeat : serviceInterface.getMethods()) {
                ClusterMethodInfo info = heartbeat.getAnnotation(ClusterMethodInfo.class);
                if (info != null && info.type() == MethodType.HEARTBEAT) {
                    try {
                        Object result = protocolHandler.invoke(entry.getURI(), heartbeat, new Object[0], testTimeout);
                        if (String.valueOf(result).equals(info.expectedResults())) {
                            serviceList.reactivate(entry);
                        }
                    } catch (Throwable e) {
                        entry.setDeadSince(System.currentTimeMillis());
                    }
                }
            }
        }
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    public void setReactivationTime(long reactivationTime) {
        this.reactivationTime = reactivationTime;
    }

    public void setTestTimeout(long testTimeout) {
        this.testTimeout = testTimeout;
    }

    public void setServiceList(ManualSelectModeServiceList serviceList) {
        this.serviceList = serviceList;
    }

    public void setProtocolHandler(HttpInvokerHandler protocolHandler) {
        this.protocolHandler = protocolHandler;
    }
}
