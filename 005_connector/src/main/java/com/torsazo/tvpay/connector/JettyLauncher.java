package com.torsazo.tvpay.connector;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * 在Jetty中启动web应用：端口、上下文路径、web应用目录，只监听127.0.0.1
 */
public class JettyLauncher {

	public static Server start(int port, String contextPath, String webappFolder) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		WebAppContext context = new WebAppContext(webappFolder, contextPath);
		// Parent-first loading lets the web app use classes from the launching class path.
		context.setParentLoaderPriority(true);
		// A failing web app startup then throws out of start instead of leaving the server running
		// without the app.
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		// A JVM shutdown hook also stops the server.
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2]).join();
	}
}
