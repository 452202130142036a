/*
 * Starts a stub TCP server that answers length-prefixed requests from a rules file. Positional
 * arguments override, in order, the service name, port, encoding and rule file path, and any that
 * are missing keep their defaults. The rules are loaded once at start into one Properties object,
 * which every connection thread shares.
 */
package com.torsazo.tvpay.connector.socket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

public class SocketServer {

	public static String DEFAULT_ENCODING = "GBK";

	public static void main(String[] args) {
		String serviceName = "UNKNOWN SERVER";
		int port = 11026;
		String encoding = DEFAULT_ENCODING;
		String ruleFile = "rule.properties";
		ServerSocket ss;
		Socket socket;
		if (args.length > 0)
			serviceName = args[0];
		if (args.length > 1)
			port = Integer.parseInt(args[1]);
		if (args.length > 2)
			encoding = args[2];
		if (args.length > 3)
			ruleFile = args[3];
		Properties p = new Properties();
		try {
			try (FileInputStream rules = new FileInputStream(new File(ruleFile))) {
				p.load(rules);
			}
		} catch (Exception e) {
			System.out.println("加载报文响应规则[" + ruleFile + "]失败！");
		}

		try {
			System.out.println("开始启动[" + serviceName + "]Socket服务");
			ss = new ServerSocket(port);
			System.out.println("服务启动完成，端口是" + port + ".");
			// The loop has no exit of its own. Only an IOException from bind or accept ends it,
			// after which main returns.
			while (true) {
				socket = ss.accept();
				String remoteIp = socket.getInetAddress().getHostAddress();
				String localPort = ":" + socket.getLocalPort();
				System.out.println("与[" + remoteIp + ":" + localPort + "]建立连接.");
				DoQueryRequestThread doQueryRequestThread = new DoQueryRequestThread(
						socket, p, encoding);
				doQueryRequestThread.start();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
