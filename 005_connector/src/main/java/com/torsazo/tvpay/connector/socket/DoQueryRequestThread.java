/*
 * Runs one accepted client connection for the stub server. It reads a five-digit length prefix,
 * then that many bytes as the request, picks a reply from the rule properties, and sends the reply
 * back behind its own five-digit byte-count prefix before closing. The Properties object is shared
 * by all such threads and is only read here.
 */
package com.torsazo.tvpay.connector.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Properties;

class DoQueryRequestThread extends Thread {
	private InputStream in = null;

	private OutputStreamWriter out = null;

	private Socket socket;

	private String encoding;

	private Properties properties;

	/**
	 * Set up in the constructor to give exactly five digits, zero-padded and without grouping, so
	 * a length of 42 formats as 00042.
	 */
	private NumberFormat nf = NumberFormat.getIntegerInstance();

	public DoQueryRequestThread(Socket socket, Properties properties,
			String encoding) {
		this.socket = socket;
		this.encoding = encoding;
		this.properties = properties;
		nf.setGroupingUsed(false);
		nf.setMaximumIntegerDigits(5);
		nf.setMinimumIntegerDigits(5);
	}

	public void run() {
		try {
			// The request's prefix counts bytes in the given encoding, as the reply's does.
			in = socket.getInputStream();
			byte[] length = new byte[5];
			readFully(in, length);
			// A prefix that is not a number throws NumberFormatException. The catch below handles
			// it by closing the socket with no reply.
			Integer revLength = Integer.parseInt(new String(length, encoding));
			// parseInt accepts a leading sign, so a prefix such as -0001 reaches this check. A
			// prefix of 00000 passes and gives an empty request.
			if (revLength < 0) {
				throw new IOException("报文长度非法:" + revLength);
			}
			byte[] revContent = new byte[revLength];
			readFully(in, revContent);
			String request = new String(revContent, encoding);
			System.out.println("************socket Server接收到报文数据如下:" + request);
			// Stays empty when no rule matches, and the client then gets 00000 with no body.
			String response = "";
			// 规则键以 "in#" 开头时按包含匹配，否则按全文相等匹配；取第一条命中的规则
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				String key = entry.getKey().toString();
				String val = entry.getValue().toString();
				if (key.startsWith("in#")) {
					key = key.substring(3);
					if (request.contains(key)) {
						response = val;
						break;
					}
				} else {
					if (key.equals(request)) {
						response = val;
						break;
					}
				}
			}

			out = new OutputStreamWriter(socket.getOutputStream(), encoding);
			// Counts encoded bytes rather than chars: a reply of two Chinese characters in GBK
			// gets the prefix 00004.
			String reslength = nf.format(response.getBytes(encoding).length);
			out.write(reslength);
			out.flush();
			out.write(response);
			// Closing the writer flushes the body before the socket is closed.
			out.close();
			in.close();
			socket.close();
		} catch (IOException | NumberFormatException ex) {
			ex.printStackTrace();
			try {
				// Closing on any failure ends the connection, so the client does not wait for a
				// reply that will never be written.
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Used for both the prefix and the body. A zero-length buffer returns at once without reading.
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
}
