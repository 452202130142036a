/*
 * Stand-in for GlassFish's client naming factory (the EJB server itself is not rebuilt).
 * lookup(name) reaches the object that a server exported under that name with Spring's
 * RmiServiceExporter on the RMI registry at org.omg.CORBA.ORBInitialHost / ORBInitialPort, and
 * returns a client proxy of its interface.
 */
package com.sun.enterprise.naming;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.springframework.remoting.rmi.RmiInvocationHandler;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;
import org.springframework.util.ClassUtils;

public class SerialInitContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        final String host = String.valueOf(environment.get("org.omg.CORBA.ORBInitialHost"));
        final int port = Integer.parseInt(String.valueOf(environment.get("org.omg.CORBA.ORBInitialPort")));
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("lookup")) {
                        return lookup(host, port, String.valueOf(args[0]));
                    } else if (method.getName().equals("close")) {
                        return null;
                    }
                    throw new OperationNotSupportedException(method.getName());
                });
    }

    private static Object lookup(String host, int port, String name) throws NamingException {
        try {
            Remote remote = LocateRegistry.getRegistry(host, port).lookup(name);
            if (!(remote instanceof RmiInvocationHandler)) {
                return remote;
            }
            String interfaceName = ((RmiInvocationHandler) remote).getTargetInterfaceName();
            RmiProxyFactoryBean proxy = new RmiProxyFactoryBean();
            proxy.setServiceUrl("rmi://" + host + ":" + port + "/" + name);
            proxy.setServiceInterface(ClassUtils.forName(interfaceName, ClassUtils.getDefaultClassLoader()));
            proxy.setRefreshStubOnConnectFailure(true);
            proxy.afterPropertiesSet();
            return proxy.getObject();
        } catch (NotBoundException e) {
            throw new NameNotFoundException(name);
        } catch (RemoteException e) {
            CommunicationException ce = new CommunicationException(host + ":" + port);
            ce.setRootCause(e);
            throw ce;
        } catch (ClassNotFoundException e) {
            NamingException ne = new NamingException(name);
            ne.setRootCause(e);
            throw ne;
        }
    }
}
