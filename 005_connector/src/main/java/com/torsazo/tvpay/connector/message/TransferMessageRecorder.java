/*
 * Appends connector messages to a per-day file named connectorName_messages_yyyyMMdd.log under
 * recordSavePath. The writer opens lazily and switches files when the date changes. Each message
 * gets a time and connector prefix and is flushed at once. Failures are logged, not thrown.
 * recordSavePath and connectorName need to be set before the first record call.
 */
package com.torsazo.tvpay.connector.message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接器消息报文记录工具
 * 
 */
public class TransferMessageRecorder {

	private final Logger log = LoggerFactory.getLogger(getClass());
	
	private String recordSavePath;
	private String connectorName;
	private String encoding = "UTF-8";
	/**
	 * The open appender for currentRecordFile. It stays null until the first record call and
	 * becomes null again after a failed open.
	 */
	private OutputStreamWriter recorder;
	
	private String currentRecordFile = "";
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");	
	/**
	 * HH gives a 24-hour hour.
	 */
	private SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");	
	
	public void record(String message){	
		File folder = new File(recordSavePath);
		if(!folder.exists()) {
			log.info("保存目录不存在，创建日志文件保存目录" + recordSavePath);
			folder.mkdirs();
		}
		
		if (recorder == null) {
			currentRecordFile = connectorName + "_messages_" + sdf.format(new Date()) + ".log";
			try {
				recorder = new OutputStreamWriter(new FileOutputStream(new File(recordSavePath + File.separator + currentRecordFile), true), encoding);
			} catch (Exception e) {
				log.error("创建连接器报文记录器[" + connectorName + "]失败！", e);
				recorder = null;
				currentRecordFile = "";
			}
		}
		
		// The file name is checked for today's yyyyMMdd, so the first call after midnight closes
		// yesterday's file and opens a new one. Setting currentRecordFile to a name without
		// today's date forces the same switch on the next call.
		if (!currentRecordFile.contains(sdf.format(new Date()))) {
			try {
				recorder.close();
				currentRecordFile = connectorName + "_messages_" + sdf.format(new Date()) + ".log";
				recorder = new OutputStreamWriter(new FileOutputStream(new File(recordSavePath + File.separator + currentRecordFile), true), encoding);
			} catch (Exception e) {
				log.error("切换连接器报文记录器[" + connectorName + "]失败！", e);
				recorder = null;
				currentRecordFile = "";
			}
		}
		
		try {
			// No line separator is added, so message must carry its own if entries should sit on
			// separate lines.
			recorder.write("[ " + sdf2.format(new Date())+" ]--[ " + connectorName + " ] :" + message);
			recorder.flush();
		} catch (Exception e) {
			log.error("报文记录器[" + connectorName + "]记录失败！{}", message, e);
		}
	}

	public String getRecordSavePath() {
		return recordSavePath;
	}

	public void setRecordSavePath(String recordSavePath) {
		this.recordSavePath = recordSavePath;
	}

	public String getConnectorName() {
		return connectorName;
	}

	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * The new encoding takes effect only when a file is next opened.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getCurrentRecordFile() {
		return currentRecordFile;
	}

	public void setCurrentRecordFile(String currentRecordFile) {
		this.currentRecordFile = currentRecordFile;
	}
}
