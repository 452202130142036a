/*
 * Reports facts about the local machine: host and user names from environment variables, the local
 * IP from InetAddress, all non-loopback IPv4 addresses from the network interfaces, and a MAC
 * address read from ipconfig or ifconfig output. The no-argument getLocalMac picks the command by
 * the lowercased OS name, and the two-argument overload routes it to the Windows or Unix parser.
 * The local IP and MAC sit in static fields shared by all callers until cleanCache resets both to
 * null. Failures are logged and come back as null.
 */
package com.torsazo.tvpay.commons.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalhostUtil {
	static final Logger logger = LoggerFactory.getLogger(LocalhostUtil.class);
	/**
	 * Labels searched case-insensitively in Windows ipconfig lines; the second covers
	 * Chinese-language output, which is why that stream is read as GBK.
	 */
	static final String[] PHYSICAL_ADDR = new String[] {"physical address", "物理地址"};
	static final String OS_NAME = "os.name";
	static final String WINDOWS = "windows";
	static final String LINUX_HWADDR = "hwaddr";
	
	private static String CMD_WINDOWS_IPCONFIG = "ipconfig /all"; // windows专用
	private static String CMD_UNIX_IFCONFIG = "/sbin/ifconfig";//unix专用
	private static String LOCAL_FIX_IP = "127.0.0.1";
	
	/**
	 * 服务器信息缓存
	 */
	//服务器IP
	private static String LOCAL_IP_CACHE = null;
	//服务器MAC地址
	private static String LOCAL_MAC_CACHE = null;
	
	/**
	 * Lowercased so the startsWith(WINDOWS) checks match values such as "Windows 10".
	 */
	public static String getOSName() {
		return System.getProperty(OS_NAME).toLowerCase();
	}
	
	/**
	 * 获取主机名
	 * @return
	 */
	public static String getHostName() {
		// COMPUTERNAME is tried before HOSTNAME; when neither variable is set the result is null.
		String hostName = System.getenv().get("COMPUTERNAME");
		if (hostName == null) {
			hostName = System.getenv().get("HOSTNAME");
		}
		return hostName;
	}
	
	/**
	 * 获取当前用户登陆用户
	 * @return
	 */
	public static String getCurrentUser() {
		String userName = System.getenv().get("USERNAME");
		if (userName == null) {
			userName = System.getenv().get("LOGNAME");
		}
		return userName;
	}

	/**
	 * 获取本地服务器IP地址
	 * @return
	 */
	public static String getLocalIp(){
		// A failed lookup leaves the cache null, so the next call tries again.
		if (LOCAL_IP_CACHE == null) {
			try {
				LOCAL_IP_CACHE = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				logger.error("获取服务器IP地址失败!", e);
			}
		}
		return LOCAL_IP_CACHE;
	}
	
	/**
	 * 获取服务器MAC地址
	 * @return
	 */
	public static String getLocalMac() {
		// A null parse result is not cached either, so the command runs again on each call until a
		// MAC is found.
		if (LOCAL_MAC_CACHE == null) {
			String OsName = getOSName();
			if(OsName.startsWith(WINDOWS)){
				LOCAL_MAC_CACHE = getLocalMac(OsName, CMD_WINDOWS_IPCONFIG);
			} else {
				LOCAL_MAC_CACHE = getLocalMac(OsName, CMD_UNIX_IFCONFIG);
			}
		}
		return LOCAL_MAC_CACHE;
	}
	
	/**
	 * 清除缓存信息
	 */
	public static void cleanCache() {
		LOCAL_MAC_CACHE = null;
		LOCAL_IP_CACHE = null;
	}
	
	/**
	 * 获取操作系统所有的网络接口地址。
	 * @return
	 */
	public static String[] getAllIps(){
		try {
		    Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
		    InetAddress ip = null;
   	    	StringBuffer ips = new StringBuffer();
		    while (allNetInterfaces.hasMoreElements()){
		        NetworkInterface netInterface = allNetInterfaces.nextElement();
		        Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
		        while ( addresses.hasMoreElements()){
		            ip = addresses.nextElement();
		            // Keeps only IPv4 addresses other than the exact string 127.0.0.1.
		            if( ip != null && ip instanceof Inet4Address&& !LOCAL_FIX_IP.equals(ip.getHostAddress())){
		            	ips.append(",").append(ip.getHostAddress());
		            }
		        }
		    }
		    if (ips.toString().startsWith(",")) {
		    	return ips.toString().substring(1).split(",");
		    } else {
		    	return null;
		    }
		} catch (Exception e) {
			logger.error("获取服务器IP地址失败!", e);
			e.printStackTrace();
		    return null;
		}
	}
	
	/**
	 * 获取mac地址
	 * @return
	 */
	public static String getLocalMac(String OsName,String cmd_mac) {
		String mac = null;
		try {
			// The OS name, not the command, selects the parser, so the command must print output
			// in the format that parser expects.
			if(OsName.startsWith(WINDOWS)){
				mac = getWindowsMACAddress(cmd_mac);
			} else {
				mac = getUnixMACAddress(cmd_mac);
			}
		} catch (Exception e) {
			// Exceptions from either parser are logged without the exception and null is returned.
			logger.info("获取服务器MAC地址失败!");
			e.printStackTrace();
		} 
		return mac;
	}
	
	/**
	 * 获取 UNIX/LINUX 操作系统的mac地址
	 * @return mac address
	 */
	private static String getUnixMACAddress(String linux_ip_cmd) {
	    String mac = null;
	    BufferedReader bufferedReader = null;
	    Process process = null;
	    try {
	        process = Runtime.getRuntime().exec(linux_ip_cmd);
	        // 显示信息中包含有mac地址信息
	        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line = null;
	        int index = -1;
	        while ((line = bufferedReader.readLine()) != null) {
	        	// 寻找标示字符串[hwaddr]
	            index = line.toLowerCase().indexOf(LINUX_HWADDR);
	            if (index >= 0) {// 找到了
	                // 取出mac地址并去除2边空格
	                mac = line.substring(index + LINUX_HWADDR.length() + 1).trim();
	                return mac;
	            }
	        }
	        return mac;
	    } catch (IOException e) {
	        return mac;
	    } finally {
	        // Runs on every exit, including the early return, closing the reader and destroying
	        // the child process.
	        try {
	            if (bufferedReader != null) {
	            	bufferedReader.close();
	            }
	        } catch (IOException e1) {
	            e1.printStackTrace();
	        }
	        bufferedReader = null;
	        if (process != null) {
	        	process.destroy();
	        }
		}
	}

	/**
	 * windows 操作系统的mac地址
	 * @return mac address
	 */
	public static String getWindowsMACAddress(String windows_ip_cmd) {
		String mac = null;
		BufferedReader bufferedReader = null;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(windows_ip_cmd);
			// 显示信息中包含有mac地址信息
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "GBK"));
			String line = null;
			int index = -1;
			while ((line = bufferedReader.readLine()) != null) {
				// Stops at the first label found; if none match, index keeps the -1 from the last
				// label tried.
				for (String pa : PHYSICAL_ADDR) {
					index = line.toLowerCase().indexOf(pa);
					if (index != -1) {
						break;
					}
				}
				if (index >= 0) {// 找到了
					// The MAC is everything after the first colon, so "Physical Address. . . :
					// 00-1A-2B-3C-4D-5E" gives "00-1A-2B-3C-4D-5E"; a matching line with no colon
					// returns null.
					index = line.indexOf(":");
					if (index >= 0) {
						// 取出mac地址并去除2边空格
						mac = line.substring(index + 1).trim();
					}
					return mac;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return mac;
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			bufferedReader = null;
			if (process != null) {
				process.destroy();
			}
		}
		return mac;
	}
	
	/**
	 * 测试代码
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println("ip:" + LocalhostUtil.getLocalIp());
		System.out.println("mac:" + LocalhostUtil.getLocalMac());
		System.out.println("host:" + LocalhostUtil.getHostName());
		System.out.println("user:" + LocalhostUtil.getCurrentUser());
		// getAllIps gives null when there is no address but loopback
		String[] ips = LocalhostUtil.getAllIps();
		for (String ip : ips == null ? new String[0] : ips) {
			System.out.println("all ips:" + ip);
		}
	}
}
