/*
 * One-method remote interface that the proxy tests export over RMI.
 */
package com.torsazo.tvpay.spring.ejb.cluster;

import java.rmi.RemoteException;

public interface Echo {
    String foo(String s) throws RemoteException;
}
