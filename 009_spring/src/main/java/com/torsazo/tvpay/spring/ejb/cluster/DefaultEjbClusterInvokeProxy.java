/*
 * Builds a JDK dynamic proxy for proxyInterface that spreads each call round-robin over remote EJB
 * objects looked up by JNDI, one per entry of the comma-separated serviceUrl. afterPropertiesSet
 * parses each entry, probes its host and port with a socket, looks up serviceName through a cached
 * context, puts live objects in serviceList and the parsed configs of the others in
 * deadServiceList, then starts a detector thread. invoke picks a service under synchronizedObject
 * and calls it by reflection; on a listed failure it moves that service's config to the dead list
 * and tries the next service. Every checkInterval ms the detector re-probes dead configs to
 * restore them and probes live services to demote them, changing all three shared collections
 * together under synchronizedObject. afterPropertiesSet must run before the proxy is used.
 */
package com.torsazo.tvpay.spring.ejb.cluster;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.rmi.NoSuchObjectException;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.NoSuchEJBException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * @see FactoryBean
 * @see InvocationHandler
 * 
 * @description EJB服务集群管理类，可以实现简单的负载均衡
 */
public class DefaultEjbClusterInvokeProxy implements FactoryBean, InvocationHandler, InitializingBean {

    public final Logger log = LoggerFactory.getLogger(DefaultEjbClusterInvokeProxy.class);
    
    /**
     * Lock that guards pollIndex and every joint change to serviceList, serviceConfigMap and
     * deadServiceList, shared by invoke and the detector thread.
     */
    private Object synchronizedObject = new Object();
    
    /**
     * Comma-separated entries, each either host:port or user:passwd:host:port, split by parseUrl.
     */
    private String serviceUrl = null;
    
    /**
     * Stays null until afterPropertiesSet assigns it; invoke then falls through to the empty-list
     * exception.
     */
    private List<Object> serviceList = null;
    
    private String serviceName = "";
    
    /**
     * Maps each looked-up EJB object to its parsed config, so a failed object can be put back on
     * the dead list as a config and reconnected later.
     */
    private Map<Object, Map<String, String>> serviceConfigMap = Collections.synchronizedMap(new HashMap<Object, Map<String, String>>());
    
    /**
     * Holds parsed config maps, not EJB objects, because a dead service is restored by a fresh
     * lookup.
     */
    private List<Object> deadServiceList = Collections.synchronizedList(new ArrayList<Object>());
    
    private String statusCheckMethod = "foo";
    
    private Class proxyInterface = null;
    
    /**
     * Index of the next service to call; read and advanced only inside synchronizedObject.
     */
    private int pollIndex = 0;

    private Thread deadThread = null;
    
    private DeadServiceListDetectThread deadService = null;
    
    private List<String> ejbExceptionList = null;
    
    private List<String> serviceExceptionList = null;
    
    /**
     * Milliseconds the detector sleeps between passes, 60000 by default.
     */
    private long checkInterval = 1000 * 60;
    
    private long ejbTimeout = 1000 * 5;
    
    public Object getObject() throws Exception {
        // Returns a new proxy on each call, all sharing this handler and its state; proxyInterface
        // must be set first.
        return Proxy.newProxyInstance(proxyInterface.getClassLoader(), new Class[] { proxyInterface }, this);
    }

    public Class getObjectType() {
        return proxyInterface;
    }

    public boolean isSingleton() {
        return true;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (serviceList != null) {
            if (serviceList.size() > 0) {
                // 轮询服务列表进行服务调用
                while (true) {
                    // Declared outside the try so the catch knows which service failed.
                    Object service = null;
                    try {
                        // The pick holds the lock under which services are moved, so no removal
                        // falls between size and get.
                        synchronized (synchronizedObject) {
                            if (serviceList.size() == 0) {
                                break;
                            }
                            // A removal can shrink the list below pollIndex; for example size 2
                            // with pollIndex 2 wraps to 0.
                            if (serviceList.size() <= pollIndex) {
                                pollIndex = 0;
                            }
                            service = serviceList.get(pollIndex);
                            caculateNextPollIndex(); // 调用计算器后一个服务
                        }
                        // The remote call runs outside the lock, so a slow service does not hold
                        // up other callers picking their next service.
                        return method.invoke(service, args);
                    } catch (Exception ex) {
                        // 0. 序列化异常
                        boolean dead = (ex instanceof UnmarshalException) || (ex.getCause() instanceof UnmarshalException);
                        // 1. 通讯异常
                        if (!dead && ex instanceof InvocationTargetException) {
                            InvocationTargetException ite = (InvocationTargetException) ex;
                            Throwable te = ite.getTargetException();
                            // The cause's class name must equal an entry exactly, so subclasses do
                            // not match. A target exception with no cause is matched by its own
                            // class name.
                            if (te.getCause() != null) {
                                // Logged for every target exception that has a cause, whether or
                                // not it marks the service dead.
                                log.info("EJB调用异常：'" + te.getCause().getClass().getName() + "'");
                                for (String strEx : ejbExceptionList) {
                                    if (te.getCause().getClass().getName().equals(strEx)) {
                                        dead = true;
                                        break;
                                    }
                                }
                            } else {
                                // Any exception with no cause that appears in ejbExceptionList
                                // marks the service dead.
                                dead = ejbExceptionList.contains(te.getClass().getName());
                            }
                        }
                        
                        // A dead service is dropped and the loop retries with the next one; the
                        // containsKey check lets only the first of several callers failing on the
                        // same service move its config.
                        if (dead) {
                            synchronized (synchronizedObject) {
                                if (serviceConfigMap.containsKey(service)) {
                                    deadServiceList.add(serviceConfigMap.get(service));
                                    serviceList.remove(service);
                                    serviceConfigMap.remove(service);
                                }
                            }
                        } else {
                            // The target's own exception, not the reflection wrapper.
                            throw ex instanceof InvocationTargetException ? ((InvocationTargetException) ex).getTargetException() : ex;
                        }
                    }
                }
                // Reached when every service was removed as dead during this call.
                throw new RuntimeException("[" + method.getName() + "]轮询服务调用失败！");
            } else {
                // 触发尝试重连任务
                if (deadThread.isAlive() == false) {
                    // Starts a new detector only when the earlier thread is no longer alive; this
                    // call still ends in the exception below.
                    deadService = new DeadServiceListDetectThread(this);
                    deadThread = new Thread(deadService, "DeadServiceListDetectThread");
                    deadThread.start();
                }
            }
        }
        // Thrown for a null or empty list, even after a detector restart, so the call itself is
        // never retried.
        throw new RuntimeException("服务列表为空，请先加入可调用的服务！");
    }

    /**
     * Advances pollIndex cyclically; with 3 services it goes 0, 1, 2, 0. An empty list returns -1
     * and leaves pollIndex unchanged. Callers hold synchronizedObject.
     */
    protected int caculateNextPollIndex() {
        int s = serviceList.size();
        if (s == 0) {
            return -1;
        } else if (s == 1) {
            pollIndex = 0;
            return 0;
        } else {
            int maxIdx = s - 1;
            if (pollIndex < maxIdx) {
                pollIndex++;
            } else {
                pollIndex = 0;
            }
            return pollIndex;
        }
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * A port counts as open when a TCP connection succeeds; any exception, such as a refused
     * connection or an unknown host, gives false.
     */
    private boolean checkHostPort(String host, int port) {
        try {
            Socket socket = new Socket(host, port);
            socket.close();
            socket = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * "host:3700" gives host and port; "u:p:host:3700" gives user, passwd, host and port; any
     * other number of colon parts gives null.
     */
    private Map<String, String> parseUrl(String serviceUrl) {
        Map<String, String> ret = new HashMap<String, String>();
        String[] s = serviceUrl.split(":");
        if (s.length == 2) {
            ret.put("host", s[0]);
            ret.put("port", s[1]);
        } else if (s.length == 4) {
            ret.put("user", s[0]);
            ret.put("passwd", s[1]);
            ret.put("host", s[2]);
            ret.put("port", s[3]);
        }
        // Other split lengths leave the map empty, so only a two- or four-key map is returned.
        if (ret.size() > 1) {
            return ret;
        } else {
            return null;
        }
    }
    
    /**
     * A two-key config connects without credentials. Returns the looked-up object after recording
     * it in serviceConfigMap, or null when the context cannot be created, the lookup yields null
     * or the lookup throws.
     */
    private Object addServiceFromConfig(Map<String, String> ups) {
        if (ups != null) {
            // 2. 连接EJB服务器
            Context c = null;
            if (ups.size() == 2) {
                c = getGlassfishContext(ups.get("host"), ups.get("port"), null, null);
            } else {
                c = getGlassfishContext(ups.get("host"), ups.get("port"), ups.get("user"), ups.get("passwd"));
            }
            if (c != null) {
                try {
                    log.info("开始EJB连接 -> " + ups.get("host") + ":" + ups.get("port"));
                    // 3. 配置服务名称，单线程查找EJB对象
                    Object s = c.lookup(serviceName);
                    // A null lookup result is logged as a timeout and the service is not
                    // registered.
                    if (s == null) {
                        log.info("尝试连接[" + ups.get("user") + ":" + "******" + ":" + ups.get("host") + ":" + ups.get("port") + "]超时");
                        return null;
                    } else {
                        // Registered here, before the caller adds the object to serviceList.
                        serviceConfigMap.put(s, ups);
                        log.info("添加[" + ups.get("user") + ":" + "******" + ":" + ups.get("host") + ":" + ups.get("port") + "]到服务列表.");
                        return s;
                    }
                } catch (Exception e) {
                    log.error("从应用服务器获取ejb对象失败！", e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Runnable that performs one lookup on the given context; getService returns null until run
     * has finished, or if the lookup threw.
     */
    protected class EJBLookupThread implements Runnable {
        private Context c = null;
        private String serviceName;
        private Object service;
        
        public EJBLookupThread(Context c, String serviceName) {
            this.c = c;
            this.serviceName = serviceName;
        }
        @Override
        public void run() {
            try {
                service = c.lookup(serviceName);
            } catch (NamingException e) {
                e.printStackTrace();
            }
        }
        public Object getService() {
            return service;
        }
    }
    
    /**
     * The five default exception names are appended to the configured list, or to a new one, so
     * configured and default names both apply. Each serviceUrl entry then becomes a live service
     * or a dead config.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // 1. 解析配置
        if (ejbExceptionList == null) {
            ejbExceptionList = new ArrayList<String>();
        }
        // 1.1 通讯失败
        ejbExceptionList.add(CommunicationException.class.getName());
        // 1.2 名称未找到
        ejbExceptionList.add(NameNotFoundException.class.getName());
        // 1.3 EJB服务失败
        ejbExceptionList.add(NoSuchEJBException.class.getName());
        // 1.4 对象服务未开启
        ejbExceptionList.add(NoSuchObjectException.class.getName());
        // 1.5 RMI对象不存在
        ejbExceptionList.add(OBJECT_NOT_EXIST.class.getName());
        
        List<Object> sList = new ArrayList<Object>();
        for (String url : serviceUrl.split(",")) {
            Map<String, String> ups = parseUrl(url);
            // 检查端口是否打开(parse url)
            if (checkHostPort(ups.get("host"), Integer.parseInt(ups.get("port")))) {
                // A reachable port whose lookup fails is still treated as dead, for the detector
                // to retry.
                Object s = addServiceFromConfig(ups);
                if (s != null) {
                    sList.add(s);
                } else {
                    // add into dead service list
                    deadServiceList.add(ups);
                }
            } else {
                // An unreachable port puts the config straight on the dead list.
                deadServiceList.add(ups);
            }
        }
        // Assigned only after all entries are processed, so invoke sees either null or the full
        // starting list.
        serviceList = sList;
        // 4. 加入服务状态监控
        deadService = new DeadServiceListDetectThread(this);
        // Started after serviceList is assigned, since the detector adds to that list.
        deadThread = new Thread(deadService, "DeadServiceListDetectThread");
        deadThread.start();
    }

    /**
     * Sets the shutdown flag, then interrupts; the interrupted sleep is swallowed and the loop
     * re-checks the flag and ends.
     */
    public void destroy() {
        if (deadThread != null) {
            try {
                deadService.shutdown();
                deadThread.interrupt();
            } catch (Exception e) {
                log.error("销毁时，关闭'Dead服务列表检查服务线程'失败！", e);
            }
        }
    }
    
    /**
     * @description 用于检查异常服务列表的线程类,这里用于心跳监测。
     */
    protected class DeadServiceListDetectThread implements Runnable {

        private Logger log = LoggerFactory.getLogger(DeadServiceListDetectThread.class);
        
        /**
         * The owning proxy whose lists and lock this detector works on.
         */
        DefaultEjbClusterInvokeProxy clusterProxy = null;
        
        /**
         * Checked once per pass, so shutdown takes effect at the start of the next pass.
         */
        private boolean shutdown = false;
        
        public DeadServiceListDetectThread(DefaultEjbClusterInvokeProxy clusterProxy) {
            this.clusterProxy = clusterProxy;
        }
        
        public void shutdown() {
            this.shutdown = true;
        }
        
        @Override
        public void run() {
            while (shutdown != true) {

                try {
                    // 在死亡服务表里面的加入正常服务表
                    for (Object obj : new ArrayList<Object>(clusterProxy.deadServiceList)) {
                        // Dead entries are config maps. The loop walks a copy, so removing obj
                        // during the walk is allowed.
                        Map<String, String> ups = (Map<String, String>) obj;
                        // 0. 检查端口是否打开(parse url)
                        if (checkHostPort(ups.get("host"), Integer.parseInt(ups.get("port")))) {
                            // 1. 增加新的服务
                            Object s = addServiceFromConfig(ups);
                            if (s != null) {
                                // 服务列表加入ejb对象并维护映射表
                                synchronized (clusterProxy.synchronizedObject) {
                                    // All three changes happen under the lock, so invoke never
                                    // sees a listed service without its config.
                                    clusterProxy.serviceList.add(s);
                                    clusterProxy.serviceConfigMap.put(s, ups);
                                    clusterProxy.deadServiceList.remove(obj);
                                }
                            } else {
                                log.error("尝试恢复服务失败[" + ups.get("user") + ":" + "******" + ":" + ups.get("host") + ":" + ups.get("port") + "]！");
                            }
                        } else {
                            log.error("尝试恢复服务失败，服务端口" + ups.get("host") + ":" + ups.get("port") + "]检查失败，服务不存在或未启动！");
                        }
                    }
                    // 2. 检查正常服务的端口，端口不通则移入死亡服务表
                    for (Map.Entry<Object, Map<String, String>> k : new ArrayList<Map.Entry<Object, Map<String, String>>>(serviceConfigMap.entrySet())) {
                        // Walks a copy of the config map's entries; services restored in the first
                        // loop are probed again here.
                        Map<String, String> ups = k.getValue();
                        Object service = k.getKey();
                        if (checkHostPort(ups.get("host"), Integer.parseInt(ups.get("port")))) {
                            if (log.isDebugEnabled()) {
                                log.debug("检查服务[" + ups.get("host") + ":" + ups.get("port") + "]服务端口正常打开。");
                            }
                        } else {
                            // The containsKey check skips a service that invoke moved to the dead
                            // list in the meantime.
                            synchronized (clusterProxy.synchronizedObject) {
                                if (clusterProxy.serviceConfigMap.containsKey(service)) {
                                    deadServiceList.add(ups);
                                    serviceList.remove(service);
                                    serviceConfigMap.remove(service);
                                }
                            }
                        }
                    }
                    try {
                        // Interruption is swallowed here; the loop condition decides whether to
                        // stop.
                        Thread.sleep(clusterProxy.getCheckInterval());
                    } catch (InterruptedException e) {
                    }
                } catch (Exception e) {
                    // An exception, such as a non-numeric port, skips the sleep, so the next pass
                    // starts at once.
                    log.error("服务状态检查异常！", e);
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

    public String getStatusCheckMethod() {
        return statusCheckMethod;
    }

    public void setStatusCheckMethod(String statusCheckMethod) {
        this.statusCheckMethod = statusCheckMethod;
    }
    
    /**
     * Caches contexts by a user:passwd:host:port key; without credentials both parts are the text
     * null. A failed creation returns null and is not cached, so the next call tries again.
     */
    private Context getGlassfishContext(String host, String port, String user, String passwd) {
        String key = user + ":" + passwd + ":" + host + ":" + port;
        if (glassfishContextMap.containsKey(key)) {
            return glassfishContextMap.get(key);
        } else {
            try {
                Properties props = new Properties();
                // Selects the JNDI provider and the CORBA ORB host and port; principal and
                // credentials are set only when non-null.
                props.setProperty("java.naming.factory.initial", "com.sun.enterprise.naming.SerialInitContextFactory");
                props.setProperty("java.naming.factory.url.pkgs", "com.sun.enterprise.naming");
                props.setProperty("java.naming.factory.state", "com.sun.corba.ee.impl.presentation.rmi.JNDIStateFactoryImpl");
    
                props.setProperty("org.omg.CORBA.ORBInitialHost", host);
                props.setProperty("org.omg.CORBA.ORBInitialPort", port);
                if (user != null) {
                    props.setProperty("java.naming.security.principal", user);
                }
                if (passwd != null) {
                    props.setProperty("java.naming.security.credentials", passwd);
                }
    
                // 获取上下文
                Context c = new InitialContext(props);
                glassfishContextMap.put(key, c);
                return c;
            } catch (Exception e) {
                log.error("从[" + (host + ":" + port + ":" + user + ":" + "******") + "]中获取上下文失败!", e);
                return null;
            }
        }
    }
    
    /**
     * Plain map, used both by afterPropertiesSet and by the detector thread.
     */
    private Map<String, Context> glassfishContextMap = new HashMap<String, Context>(); 

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<String> getEjbExceptionList() {
        return ejbExceptionList;
    }

    /**
     * Names are compared with exception class names; afterPropertiesSet appends five defaults to
     * this list.
     */
    public void setEjbExceptionList(List<String> ejbExceptionList) {
        this.ejbExceptionList = ejbExceptionList;
    }

    public List<String> getServiceExceptionList() {
        return serviceExceptionList;
    }

    public void setServiceExceptionList(List<String> serviceExceptionList) {
        this.serviceExceptionList = serviceExceptionList;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    public long getEjbTimeout() {
        return ejbTimeout;
    }

    public void setEjbTimeout(long ejbTimeout) {
        this.ejbTimeout = ejbTimeout;
    }
}
