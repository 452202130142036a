/*
 * Client helpers that each open a new TCP connection with a read timeout, send one message, return
 * the reply and close everything. transfer uses the same framing as the stub server: a five-digit
 * byte count and then the body, in both directions. It returns null on any connect, send or
 * receive failure. transferXML sends raw bytes with no prefix and reads until the peer closes the
 * connection. sendXmlMsg sends text and reads lines until a blank line or the end of the stream.
 * main calls transfer against a local server on the stub server's default port.
 */
package com.torsazo.tvpay.connector.socket;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.NumberFormat;

import org.apache.log4j.Logger;

/**
 * socket通讯类
 */
public class SocketUtils {

	private static Logger log = Logger.getLogger(SocketUtils.class);

	private static String DEFAULT_ENCODING = "GBK";

	/**
	 * One formatter shared by every caller of transfer. The static block sets it to print exactly
	 * five zero-padded digits.
	 */
	private static NumberFormat nf = NumberFormat.getIntegerInstance();

	static {
		nf.setGroupingUsed(false);
		nf.setMaximumIntegerDigits(5);
		nf.setMinimumIntegerDigits(5);
	}

	/**
	 * 使用socket传输,socket超时
	 * 
	 * @param request
	 *            报文
	 * @param ip
	 *            IP地址
	 * @param port
	 *            端口号
	 * @param timeout
	 *            超时时间
	 * @return 返回报文，失败时为null
	 */
	public static String transfer(String request, String ip, int port,
			int timeout) {
		return transfer(request, ip, port, timeout, DEFAULT_ENCODING);
	}

	public static String transfer(String request, String ip, int port,
			int timeout, String encoding) {
		Socket socket = null;
		OutputStreamWriter out = null;
		InputStream in = null;

		log.debug("###" + "银行通讯开始 .....");
		long start = System.currentTimeMillis();
		// A null request returns an empty string without connecting. Connection and I/O failures
		// return null instead, so callers can tell the two cases apart.
		if (request == null) {
			return "";
		}

		String msg = request;
		String result = null;
		try {
			// socket建立连接
			try {
				log.debug("与银行建立socket连接{}：{} ..ip:" + ip + "---port:" + port);
				// The timeout is in milliseconds and limits each blocking read, not the whole
				// exchange. A value of 0 means reads wait forever.
				socket = new Socket(ip, port);
				// 设置超时时间
				socket.setSoTimeout(timeout);
			} catch (Exception e) {
				log.error("与银行socket连接失败!", e);
				// The finally block still runs on this return: it logs the elapsed time and skips
				// closing the streams, which are still null.
				return null;
			}
			// 告诉服务器端，向它传数据
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), encoding);

				// 写入5位报文长度
				String reslength = nf.format(msg.getBytes(encoding).length);
				// The prefix is the encoded byte count, so the ten-character ASCII message
				// mytestkey1 is sent as 00010mytestkey1.
				out.write(reslength);
				out.flush();

				out.write(msg);
				out.flush();
				log.debug("---" + "发送报文内容" + "----{}" + msg);
			} catch (Exception e) {
				log.error("向银行发送报文失败!", e);
				return null;
			}
			// 从服务器接收报文
			try {
				// The reply's prefix counts bytes, as the request's does.
				in = socket.getInputStream();
				byte[] length = new byte[5];
				readFully(in, length);
				// A non-numeric prefix throws NumberFormatException, which the catch below logs as
				// a receive failure before returning null.
				Integer revLength = Integer.parseInt(new String(length, encoding));
				// Turns a signed prefix such as -0001 into a logged receive failure instead of an
				// array allocation.
				if (revLength < 0) {
					throw new IOException("报文长度非法:" + revLength);
				}
				byte[] revContent = new byte[revLength];
				readFully(in, revContent);
				String outputMsg = new String(revContent, encoding);

				log.debug("*******" + "接收银行返回报文数据******" + "{}" + outputMsg);
				result = outputMsg;
			} catch (Exception e) {
				log.error("从银行接收报文失败!", e);
				return null;
			}
		} finally {
			// 回收资源
			long end = System.currentTimeMillis();
			// Elapsed wall time in seconds, so 1500 ms is logged as 1.5.
			float delta = ((end - start) / 1000.0f);
			log.debug("###" + "银行通讯结束，耗费时间为：" + "{}秒" + delta);
			// 关闭输入输出流
			try {
				// Each close has its own try block, so one failing close does not stop the others.
				if (out != null)
					out.close();
			} catch (Exception e) {
				log.error("关闭待发送的报文流失败!" + e);
			}

			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				log.error("关闭银行反馈报文流失败!" + e);
			}

			// 关闭socket连接
			try {
				if (socket != null)
					socket.close();
			} catch (Exception e) {
				log.error("关闭socket连接失败!" + e);
			}
		}
		// Reached only with a decoded reply, because every failure path has already returned null.
		return result;
	}

	/**
	 * socket传输XML报文
	 * 
	 * @param request
	 *            XML报文串
	 * @param ip
	 *            银行地址
	 * @param port
	 *            银行socket端口
	 * @param timeout
	 *            超时时间
	 * @return 返回XML报文，失败时为空串
	 */
	public static String transferXML(String request, String ip,
			int port, int timeout) {
		// Assigned only after the whole reply has been read, so any IOException leaves it empty.
		String xmlOutPut = "";
		OutputStream socketOut = null;
		InputStream socketIn = null;
		Socket socket = null;
		try {
			socket = new Socket(ip, port);
			// 设置超时时间
			socket.setSoTimeout(timeout);
			socketOut = socket.getOutputStream();
			// No length prefix is written and the output is not shut down, so the peer has to find
			// the end of the request from its content.
			socketOut.write(request.getBytes(DEFAULT_ENCODING));
			socketIn = socket.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];// buff用于存放循环读取的临时数据
			int len = -1;
			// Reads until the peer closes its side. A read that blocks longer than the timeout
			// throws SocketTimeoutException, and any bytes already collected are dropped.
			while ((len = socketIn.read(buff)) != -1) {
				buffer.write(buff, 0, len);
			}
			// Decoding waits until all bytes are collected, so a multi-byte character split across
			// two 1024-byte reads still decodes correctly.
			xmlOutPut = new String(buffer.toByteArray(), DEFAULT_ENCODING);
		} catch (IOException ex) {
			log.error("异常：" + ex.toString());
		} finally {
			// 关闭输入输出流
			try {
				if (socketOut != null)
					socketOut.close();
			} catch (Exception e) {
				log.error("关闭待发送的报文流失败!", e);
			}

			try {
				if (socketIn != null)
					socketIn.close();
			} catch (Exception e) {
				log.error("关闭银行反馈报文流失败!", e);
			}

			// 关闭socket连接
			try {
				if (socket != null)
					socket.close();
			} catch (Exception e) {
				log.error("关闭socket连接失败!", e);
			}
		}
		return xmlOutPut;
	}

	/**
	 * socket传输XML报文
	 * 
	 * @param request
	 *            XML报文串
	 * @param ip
	 *            银行地址
	 * @param port
	 *            银行socket端口
	 * @param timeout
	 *            超时时间
	 * @param encoding
	 *            报文编码格式
	 * @return 返回XML报文，失败时为空串
	 */
	public static String transferXML(String request, String ip,
			int port, int timeout, String encoding) {
		// Works like the GBK overload but uses the given encoding for both the request and the
		// reply.
		String xmlOutPut = "";
		OutputStream socketOut = null;
		InputStream socketIn = null;
		Socket socket = null;
		try {
			socket = new Socket(ip, port);
			// 设置超时时间
			socket.setSoTimeout(timeout);
			socketOut = socket.getOutputStream();
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException, so the result stays an empty string.
			socketOut.write(request.getBytes(encoding));
			socketIn = socket.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];// buff用于存放循环读取的临时数据
			int len = -1;
			while ((len = socketIn.read(buff)) != -1) {
				buffer.write(buff, 0, len);
			}
			xmlOutPut = new String(buffer.toByteArray(), encoding);
		} catch (IOException ex) {
			log.error("异常：" + ex.toString());
		} finally {
			// 关闭输入输出流
			try {
				if (socketOut != null)
					socketOut.close();
			} catch (Exception e) {
				log.error("关闭待发送的报文流失败!", e);
			}

			try {
				if (socketIn != null)
					socketIn.close();
			} catch (Exception e) {
				log.error("关闭银行反馈报文流失败!", e);
			}

			// 关闭socket连接
			try {
				if (socket != null)
					socket.close();
			} catch (Exception e) {
				log.error("关闭socket连接失败!", e);
			}
		}
		return xmlOutPut;
	}

	/**
	 * socket传输XML报文
	 * 
	 * @param request
	 *            XML报文串
	 * @param ip
	 *            银行地址
	 * @param port
	 *            银行socket端口
	 * @param timeout
	 *            超时时间
	 * @param encoding
	 *            报文编码格式，为null时使用GBK
	 * @return 返回XML报文，失败时为空串
	 */
	public static String sendXmlMsg(String request, String ip, int port,
			int timeout, String encoding) {
		Socket socket = null;
		OutputStreamWriter out = null;
		InputStreamReader in = null;
		if (request == null) {
			return "";
		}

		String msg = request;
		// 给银行提供的socket协议，没有对报文添加报文长度
		try {
			// socket建立连接
			try {
				log.info("与银行建立连接{}：{} ..ip:" + ip + "---port:" + port);
				socket = new Socket(ip, port);
				// 设置超时时间
				socket.setSoTimeout(timeout);
			} catch (Exception e) {
				log.error("与银行连接失败!" + e);
				return "";
			}
			// 告诉服务器端，向它传数据
			try {
				// A null encoding falls back to GBK, both here and for the reader below.
				out = new OutputStreamWriter(socket.getOutputStream(), null == encoding ? DEFAULT_ENCODING : encoding);

				out.write(msg);
				out.flush();
				log.info("---" + "发送报文内容" + "----{}" + msg);
			} catch (IOException e) {
				// A send failure is only logged, and the method still goes on to try reading a
				// reply.
				log.error("向银行发送报文失败!" + e);
			}
			// 从服务器接收报文
			try {
				in = new InputStreamReader(socket.getInputStream(), null == encoding ? DEFAULT_ENCODING : encoding);
				// 逐行读取返回报文，直到流结束或遇到空行
				BufferedReader bin = new BufferedReader(in);
				StringBuilder bs = new StringBuilder();
				// Lines are joined without their line breaks, so the lines abc and def return
				// abcdef. Reading stops at the first empty line even if more data follows it.
				while (true) {
					String str = bin.readLine();
					if (str == null || str.length() == 0) {
						break;
					}
					bs.append(str);
				}
				String outputMsg = bs.toString();
				log.info("*******" + "接收银行返回报文数据******" + "{}" + outputMsg);
				return outputMsg;
			} catch (NumberFormatException e) {
				log.error("获取报文长度失败!" + e);
				return "";
			} catch (IOException e) {
				// A read timeout also ends up here, so a peer that neither sends a blank line nor
				// closes the connection yields an empty string once the timeout passes.
				log.error("从银行接收报文失败!" + e);
				return "";
			}
		} finally {
			// 关闭输入输出流
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				log.error("关闭待发送的报文流失败!" + e);
			}

			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				log.error("关闭银行反馈报文流失败!" + e);
			}

			// 关闭socket连接
			try {
				if (socket != null)
					socket.close();
			} catch (Exception e) {
				log.error("关闭socket连接失败!" + e);
			}
		}
	}

	/**
	 * A zero-length buffer returns at once, so a 00000 prefix gives transfer an empty reply rather
	 * than an error.
	 */
	private static void readFully(InputStream reader, byte[] buf)
			throws IOException {
		int off = 0;
		// read may return fewer bytes than asked, so loop until the buffer is full. End of stream
		// before that throws.
		while (off < buf.length) {
			int n = reader.read(buf, off, buf.length - off);
			if (n < 0) {
				throw new IOException("报文不完整");
			}
			off += n;
		}
	}

	public static void main(String[] args) {
		System.out.println(".....");
		// Sends 00010mytestkey1. The printed reply is whatever rule the local stub server matches,
		// or an empty line if none matches.
		System.out.println(transfer("mytestkey1", "localhost", 11026, 10000));
		System.out.println(".....");
		System.out.println(transfer("come on, speckey", "localhost", 11026,
				10000));
	}
}
