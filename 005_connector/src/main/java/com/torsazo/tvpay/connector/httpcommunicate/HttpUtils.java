/*
 * Sends a string body over a URLConnection and returns the response as text, each line followed by
 * a newline and every "reqData=" removed. Both variants log and print failures instead of
 * throwing. The caller then gets whatever text was read before the error, possibly an empty
 * string.
 */
package com.torsazo.tvpay.connector.httpcommunicate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

	static final Logger log = LoggerFactory.getLogger(HttpUtils.class);
	
	
	/**
	 * Both timeouts are in milliseconds, and zero means no timeout, as URLConnection defines.
	 */
	public static String sendHttpMsg(String urlstr,String postParams,int readTimeout,int conTimeout){
		URL url;
		URLConnection conn = null;
		String result = "";
		PrintWriter output = null;
		BufferedReader in = null;
		log.info("发送http message 参数："+"url = "+urlstr+" ; "+"param = "+postParams);
		
		try {
			url = new URL(urlstr);
			conn = url.openConnection();
			//设置读取超时时间
			conn.setReadTimeout(readTimeout);
			//设置连接超时时间
			conn.setConnectTimeout(conTimeout);
			//允许读取返回码数据
			conn.setDoInput(true);
			//允许传输数据
			conn.setDoOutput(true);
			//通过POST方式传输数据
			output = new PrintWriter(conn.getOutputStream());
			// For an HTTP URL, setDoOutput(true) makes the request a POST. The PrintWriter encodes
			// the body in the platform default charset.
			output.print(postParams);
			output.flush();
			// The connection is already open once getOutputStream returns, so connect() changes
			// nothing here.
			conn.connect();
			//读取返回数据流
			in =   new BufferedReader(
	               new InputStreamReader(conn.getInputStream()));
			String line;
			//返回结果转换
			while ((line = in.readLine()) != null){
	                result += line+"\n";
	         }
			
		} catch (MalformedURLException e) {
			log.error("http 连接异常 , 原因 ："+e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			log.error("http 连接异常 , 原因: "+e.getMessage());
			e.printStackTrace();
		} finally{
			//关闭连接
			if(null != output){ output.close();}
			if(null != in){ try {in.close();} catch (IOException e) {e.printStackTrace();} }
		}
		
		//去掉reqData
		result = result.replaceAll("reqData=", "");
		
		// replaceAll takes a regex, but "reqData=" holds no special characters, so it is removed
		// literally.
		return result;
	}
	
	/**
	 * Writes the two bodies back to back with nothing between them, then reads the reply in a
	 * separate step.
	 */
	public static String sendHttpMsg(String urlstr,String postParams1,String postParams2,int readTimeout,int conTimeout){
		PrintWriter output = null;
		BufferedReader in = null;
		URL url = null;
		URLConnection conn = null;
		log.info("发送http message 参数："+"url = "+urlstr+" ; "+"param1 = "+postParams1+" ; "+"param2 = "+postParams2);
		try {
			 url = new URL(urlstr);
			conn = url.openConnection();
			//设置读取超时时间
			conn.setReadTimeout(readTimeout);
			//设置连接超时时间
			conn.setConnectTimeout(conTimeout);
			//允许读取返回码数据
			conn.setDoInput(true);
			//允许传输数据
			conn.setDoOutput(true);
			//通过POST方式传输数据
			output = new PrintWriter(conn.getOutputStream());
			output.print(postParams1);
			output.print(postParams2);
			//关闭流
			output.close();
		} catch (MalformedURLException e1) {
			log.error("http 连接异常 , 原因: "+e1.getMessage());
			e1.printStackTrace();
		} catch (IOException e1) {
			log.error("http 连接异常 , 原因: "+e1.getMessage());
			e1.printStackTrace();
		}
		
		// The read stage runs even if the write stage failed. Any exception it meets lands in the
		// catch below, leaving result as far as it was read.
		String result="";
		try {
			conn.connect();
			in = new BufferedReader(
		    		new InputStreamReader(conn.getInputStream())
		    	);
			String line;
			while ((line = in.readLine()) != null){
				result += line+"\n";
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(null != in){ try {in.close();} catch (IOException e) {e.printStackTrace();} }
		}
		
		log.info("银行返回结果-->"+result);
		
		return result.replaceAll("reqData=", "");
	}
}
