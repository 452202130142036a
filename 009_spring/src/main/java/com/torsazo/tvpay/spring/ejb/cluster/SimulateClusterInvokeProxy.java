/*
 * Round-robin proxy over a service list injected by setServiceList and wrapped as a synchronized
 * list. A call that fails with an unmarshal error, or whose target exception is caused by a
 * communication or name-not-found error, moves that service object to deadServiceList and retries
 * the next. A detector thread probes each dead service every 60 seconds by calling its foo method
 * and moves back the ones that answer. afterPropertiesSet only starts the detector; invoke calls
 * it again to restart the detector when the list is empty and the thread has ended.
 */
package com.torsazo.tvpay.spring.ejb.cluster;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 用于模拟EJB的集群调用，提供动态的集群中的服务的加入/准备，检查重试和负载均衡等功能
 * 
 */
@Deprecated
public class SimulateClusterInvokeProxy implements FactoryBean, InvocationHandler, InitializingBean {

    private static Log log = LogFactory.getLog(SimulateClusterInvokeProxy.class);

    /**
     * The synchronized wrapper shares the list given to setServiceList; its own monitor is what
     * invoke locks.
     */
    private List<Object> serviceList = null;

    /**
     * Holds the service objects themselves, since the probe calls them directly.
     */
    private List<Object> deadServiceList = Collections.synchronizedList(new ArrayList<Object>());

    private Class proxyInterface = null;

    /**
     * Read and advanced only while holding serviceList's monitor.
     */
    private int pollIndex = 0;

    private Thread deadThread = null;

    public Object getObject() throws Exception {
        return Proxy.newProxyInstance(proxyInterface.getClassLoader(), new Class[] { proxyInterface }, this);
    }

    public Class getObjectType() {
        return this.proxyInterface;
    }

    public boolean isSingleton() {
        return true;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (serviceList != null) {
            if (serviceList.size() > 0) {
                // 轮询服务列表进行服务调用
                while (true) {
                    Object service = null;
                    try {
                        // The pick holds the list's lock, so no removal falls between size and get.
                        synchronized (serviceList) {
                            if (serviceList.size() == 0) {
                                break;
                            }
                            if (serviceList.size() <= pollIndex) {
                                pollIndex = 0;
                            }
                            service = serviceList.get(pollIndex);
                            caculateNextPollIndex(); // 调用计算器后一个服务
                        }
                        return method.invoke(service, args);
                    } catch (Exception ex) {
                        // 0. 序列化异常
                        boolean dead = (ex instanceof UnmarshalException) || (ex.getCause() instanceof UnmarshalException);
                        // 1. 通讯异常
                        if (!dead && ex instanceof InvocationTargetException) {
                            InvocationTargetException ite = (InvocationTargetException) ex;
                            Throwable te = ite.getTargetException();
                            if (te != null) {
                                // Checked with instanceof, so subclasses of these two causes also
                                // mark the service dead.
                                if (te.getCause() instanceof CommunicationException || 
                                        te.getCause() instanceof NameNotFoundException) {
                                    dead = true; // 服务失联
                                }
                            }
                        }
                        // TODO: more exception type

                        if (dead) {
                            // The contains check, under the dead list's lock, keeps the dead list free
                            // of duplicates when several callers fail on the same service.
                            synchronized (deadServiceList) {
                                if (!deadServiceList.contains(service)) {
                                    deadServiceList.add(service);
                                    serviceList.remove(service);
                                }
                            }
                        } else {
                            // The target's own exception, not the reflection wrapper.
                            throw ex instanceof InvocationTargetException ? ((InvocationTargetException) ex).getTargetException() : ex;
                        }
                    }
                }
                throw new RuntimeException("[" + method.getName() + "]轮询服务调用失败！");
            } else {
                // 触发尝试重连任务
                if (deadThread.isAlive() == false) {
                    // Starts a fresh detector thread; this call still ends in the exception below.
                    afterPropertiesSet();
                }
            }
        }
        throw new RuntimeException("服务列表为空，请先加入可调用的服务！");
    }

    /**
     * Same cyclic advance as the other proxy: 0, 1, 2, 0 for three services, and -1 when empty;
     * callers hold serviceList's monitor.
     */
    protected int caculateNextPollIndex() {
        int s = this.serviceList.size();
        if (s == 0) {
            return -1;
        } else if (s == 1) {
            this.pollIndex = 0;
            return 0;
        } else {
            int maxIdx = s - 1;
            if (this.pollIndex < maxIdx) {
                this.pollIndex++;
            } else {
                this.pollIndex = 0;
            }
            return this.pollIndex;
        }
    }


    public List<Object> getServiceList() {
        return serviceList;
    }

    public void setServiceList(List<Object> serviceList) {
        // Wrapping makes serviceList's own monitor the lock that its methods and invoke share.
        this.serviceList = Collections.synchronizedList(serviceList);
    }

    /**
     * Each call starts one more detector thread, so invoke and the detector call it only once the
     * old one has ended or is about to end.
     */
    public void afterPropertiesSet() throws Exception {
        deadThread = new Thread(new DeadServiceListDetectThread(this), "DeadServiceListDetectThread-Gateway");
        deadThread.start();
    }

    /**
     * The interrupt reaches the detector's sleep, whose handler returns and ends the thread.
     */
    public void destroy() {
        if (deadThread != null) {
            try {
                deadThread.interrupt();
            } catch (Exception e) {
                log.error("销毁时，关闭'Dead服务列表检查服务线程'失败！", e);
            }
        }
    }

    protected class DeadServiceListDetectThread implements Runnable {

        private Log log = LogFactory.getLog(DeadServiceListDetectThread.class);
        /**
         * Fixed 60000 ms between probe passes; not configurable.
         */
        private static final int INTERVAL = 1000 * 60;
        SimulateClusterInvokeProxy scip = null;

        public DeadServiceListDetectThread(SimulateClusterInvokeProxy gateway) {
            scip = gateway;
        }

        public void run() {
            while (true) {
                try {
                    while (true) {
                        for (Object service : new ArrayList<Object>(scip.deadServiceList)) {
                            // A service counts as alive when calling its one-argument foo method
                            // does not throw; it is then moved back to serviceList.
                            try {
                                // 1. 检查服务是否正常
                                MethodUtils.invokeMethod(service, "foo", new Object[] { "sci-detect" });
                            } catch (Exception e) {
                                log.error("尝试检查服务失败！", e);
                                continue;
                            }
                            // 2. 从死亡服务列表中提出，重新加入服务列表
                            scip.serviceList.add(service);
                            scip.deadServiceList.remove(service);
                        }

                        try {
                            // Sleeps between passes over a copy of the dead list.
                            Thread.sleep(INTERVAL);
                        } catch (InterruptedException e) {
                            // destroy interrupts the detector, which then ends
                            return;
                        }
                    }
                } catch (Exception e) {
                    // 检查异常时启动新的监控线程
                    try {
                        // A new detector thread takes over, and this one ends.
                        scip.afterPropertiesSet();
                        // The new detector takes over, so this thread ends.
                        return;
                    } catch (Exception e1) {
                        // If the restart fails, the outer loop starts probing again in this
                        // thread.
                        log.error("重启集群监控线程失败！", e1);
                    }
                }
            }
        }
    }

    public Class getProxyInterface() {
        return proxyInterface;
    }

    public void setProxyInterface(Class proxyInterface) {
        this.proxyInterface = proxyInterface;
    }
}
