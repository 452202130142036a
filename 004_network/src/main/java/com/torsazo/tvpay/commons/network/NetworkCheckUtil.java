/*
 * Tests whether a TCP connection to a host and port can be opened, closing the socket at once and
 * reporting any failure as false.
 */
package com.torsazo.tvpay.commons.network;

import java.net.Socket;

/**
 * 网络连接工具
 * 
 */
public class NetworkCheckUtil {
	public NetworkCheckUtil() {
	}

	/**
	 * 检测某个主机端口是否可以连接
	 * 
	 * @param host
	 * @param port
	 * @return
	 */
	public static boolean checkHostPort(String host, int port) {

		try {
			Socket client = new Socket(host, port);
			// 连接成功则关闭socket
			client.close();
			client = null;
			return true;

		} catch (Exception e) {
			return false;
		}
	}

}
