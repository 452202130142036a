package com.torsazo.tvpay.spring.ejb;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/**
 * 导出RMI服务时使用：服务端socket只监听本机回环地址127.0.0.1，客户端为普通socket
 */
public class LoopbackSocketFactory implements RMIServerSocketFactory, RMIClientSocketFactory, Serializable {

	private static final long serialVersionUID = 1L;

	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public Socket createSocket(String host, int port) throws IOException {
		return new Socket(host, port);
	}

	public boolean equals(Object o) {
		return o instanceof LoopbackSocketFactory;
	}

	public int hashCode() {
		return LoopbackSocketFactory.class.hashCode();
	}
}
