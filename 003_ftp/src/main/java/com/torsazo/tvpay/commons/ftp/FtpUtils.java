/*
 * Static helpers copy files between the local disk and an FTP server using the JDK's internal
 * sun.net FtpClient. Each public operation opens its own connection through createFtpClient, does
 * its work and closes that connection in a finally block, so no client is shared between calls.
 * Uploads copy a local file into the put stream in 1 KB chunks. Downloads first make the parent
 * folders through createLocalFile, then copy the get stream byte by byte into a RandomAccessFile.
 * Failures are logged and reported as false rather than thrown, and the two batch methods reuse
 * one connection for every map entry and stop at the first failing entry.
 */
package com.torsazo.tvpay.commons.ftp;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.net.TelnetInputStream;
import sun.net.TelnetOutputStream;
import sun.net.ftp.FtpClient;
import sun.net.ftp.FtpLoginException;

public class FtpUtils {
	static final Logger logger = LoggerFactory.getLogger(FtpUtils.class);

	/**
	 * Errors are logged, not thrown. The caller gets null when the client cannot connect or log
	 * in. Binary mode makes later transfers copy bytes unchanged.
	 */
	private static FtpClient createFtpClient(String hostname, int port,
			String user, String passwd) {
		FtpClient aftp = null;
		logger.info("正在连接: " + hostname + ", 请等待...");
		try {
			aftp = new FtpClient(hostname, port);
			aftp.login(user, passwd);
			aftp.binary();
			return aftp;
		} catch (FtpLoginException e) {
			logger.error("登陆主机:" + hostname + "失败!请检查用户名或密码是否正确。", e);
		} catch (IOException e) {
			logger.error("连接主机:" + hostname + "失败!请检查端口是否正确。", e);
		} catch (SecurityException e) {
			logger.error("无权限与主机:" + hostname + "连接!请检查是否有访问权限。", e);
		}
		// 未登录的连接不交给调用者
		if (aftp != null) {
			try {
				aftp.closeServer();
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Builds dirPath from the root outward and calls mkdir for each missing level, returning false
	 * as soon as one level cannot be made. Any exception also gives false, for example a null
	 * dirPath. Example: "/a/b" with neither folder present starts with tmp "a/b" and path "/"; the
	 * first pass makes "/a" with tmp "b", and the second makes "/a/b" and sets tmp to null, which
	 * ends the loop.
	 */
	private static Boolean createLocalPath(String dirPath) {
		try {
			File fileDir = new File(dirPath);
			if (!fileDir.exists()) {
				String tmp = dirPath;
				String path = "";
				// For an absolute path the leading slash becomes the starting prefix, and
				// firstSign stops a second slash being added before the first segment ("/a" rather
				// than "//a").
				if (dirPath.indexOf("/") == 0) {
					tmp = tmp.substring(1);
					path = "/";
				}
				Boolean firstSign = true;
				// create each missing directory level one segment at a time
				do {
					// An index above 0 means another segment follows. The else branch takes the
					// last segment and ends the loop by setting tmp to null.
					if (tmp.indexOf("/") > 0) {
						if (!firstSign)
							path = path + "/" + tmp.substring(0, tmp.indexOf("/"));
						else
							path = path + tmp.substring(0, tmp.indexOf("/"));
						tmp = tmp.substring(tmp.indexOf("/") + 1);
					} else {
						if (!"".equals(path))
							path = path + "/" + tmp;
						else
							path = tmp;
						tmp = null;
					}
					firstSign = false;
					fileDir = new File(path);
					if (!fileDir.exists()) {
						if (!fileDir.mkdir()) {
							return false;
						}
					}
				} while (tmp != null);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Creates the parent folders of fileName. A name with no folder part needs none.
	 */
	private static Boolean createLocalFile(String fileName) {
		String localPath = new File(fileName).getParent();
		if (localPath != null && !createLocalPath(localPath)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false when no client could be made, the local file is missing or the copy fails.
	 * Streams and the connection are closed in every case.
	 */
	public static boolean uploadFile(String localFile, String ftpPath,
			String ftpServerIp, int ftpServerPort, String ftpUser,
			String ftpPasswd) {
		FtpClient aftp = createFtpClient(ftpServerIp, ftpServerPort, ftpUser, ftpPasswd);
		if (aftp == null) {
			return false;
		}
		try {
			TelnetOutputStream os = null;
			FileInputStream is = null;
			logger.info("开始上传 :{}到{}, 请等待...", localFile, ftpPath);
			File file_in = new File(localFile);
			if (!file_in.exists()) {
				logger.error("上传文件失败,找不到待上传的本地文件{}", localFile);
				return false;
			}
			try {
				os = aftp.put(ftpPath);
				is = new FileInputStream(file_in);
				// A read may return fewer than 1024 bytes, so only c bytes are written. A return
				// of -1 marks end of file.
				byte[] bytes = new byte[1024];
				int c;
				while ((c = is.read(bytes)) != -1) {
					os.write(bytes, 0, c);
				}
				logger.info("上传文件{}成功！", localFile);
				return true;
			} catch (IOException e) {
				logger.error("上传文件失败{}", localFile);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						logger.error("关闭FileInputStream文件失败！");
						e.printStackTrace();
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						logger.error("关闭TelnetOutputStream文件失败！");
						e.printStackTrace();
					}
				}
			}
		} finally {
			try {
				aftp.closeServer();
			} catch (IOException e) {
				logger.error("关闭ftp连接失败！", e);
			}
		}
		// Reached only when the copy threw an IOException, since every other path returns earlier
		// or propagates.
		return false;
	}

	/**
	 * Each map key is a local path and its value the remote path, all sent over one connection. A
	 * missing local file or an IOException returns false at once, so earlier entries stay on the
	 * server and later ones are not tried; the map's iteration order decides which those are. An
	 * empty map still logs in, closes and returns true.
	 */
	public static boolean uploadFiles(Map<String, String> multiUploads,
			String ftpServerIp, int ftpServerPort, String ftpUser,
			String ftpPasswd) {
		FtpClient aftp = createFtpClient(ftpServerIp, ftpServerPort, ftpUser,
				ftpPasswd);
		if (aftp == null) {
			return false;
		}
		try {
			TelnetOutputStream os = null;
			FileInputStream is = null;
			for (Map.Entry<String, String> entry : multiUploads.entrySet()) {
				String localFile = entry.getKey();
				String ftpPath = entry.getValue();
				logger.info("开始上传 :{}到{}, 请等待...", localFile, ftpPath);
				File file_in = new File(localFile);
				if (!file_in.exists()) {
					logger.error("上传文件失败,找不到待上传的本地文件{}", localFile);
					return false;
				}
				try {
					os = aftp.put(ftpPath);
					is = new FileInputStream(file_in);
					byte[] bytes = new byte[1024];
					int c;
					while ((c = is.read(bytes)) != -1) {
						os.write(bytes, 0, c);
					}
					logger.info("上传文件{}成功！", localFile);
				} catch (IOException e) {
					logger.error("上传文件失败{}", localFile);
					return false;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							logger.error("关闭FileInputStream文件失败！");
							e.printStackTrace();
						}
					}
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							logger.error("关闭TelnetOutputStream文件失败！");
							e.printStackTrace();
						}
					}
				}
			}
		} finally {
			try {
				aftp.closeServer();
			} catch (IOException e) {
				logger.error("关闭ftp连接失败！", e);
			}
		}
		return true;
	}

	/**
	 * A null client is not returned early here: the aftp != null test skips the transfer and falls
	 * through to return false.
	 */
	public static boolean downloadFile(String ftpFile, String localFile,
			String ftpServerIp, int ftpServerPort, String ftpUser,
			String ftpPasswd) {
		TelnetInputStream fget = null;
		DataInputStream puts = null;
		RandomAccessFile getFile = null;
		FtpClient aftp = createFtpClient(ftpServerIp, ftpServerPort, ftpUser,
				ftpPasswd);
		try {
			if (aftp != null) {
				logger.info("正在下载文件:{},请等待...", ftpFile);
				try {
					fget = aftp.get(ftpFile);
					puts = new DataInputStream(fget);
					// The result of createLocalFile is not checked. A folder that cannot be made
					// surfaces as an IOException when the file is created or opened below.
					createLocalFile(localFile);
					File fi = new File(localFile);
					// An existing file is deleted because rw mode on RandomAccessFile does not
					// truncate, and old bytes past the new length would otherwise remain.
					if (fi.exists()) {
						fi.delete();
					} else {
						fi.createNewFile();
					}
					getFile = new RandomAccessFile(fi, "rw");
					getFile.seek(0);
					int ch;
					// read returns -1 only at end of stream, so >= 0 keeps every byte value from 0
					// to 255. Each byte costs one write call.
					while ((ch = puts.read()) >= 0) {
						getFile.write(ch);
					}
					logger.info("下载文件: {}到目录: {}成功!", ftpFile, localFile);
					return true;
				} catch (IOException e) {
					logger.error("下载文件: {}到目录: {}失败!", ftpFile, localFile, e);
				} finally {
					// Each close has its own try, so one failing close does not skip the others.
					try {
						if (fget != null) {
							fget.close();
						}
					} catch (IOException e) {
						logger.error("下载ftp文件TelnetInputStream关闭失败！", e);
					}
					try {
						if (getFile != null) {
							getFile.close();
						}
					} catch (IOException e) {
						logger.error("下载ftp文件DataInputStream关闭失败!", e);
					}
					try {
						if (puts != null) {
							puts.close();
						}
					} catch (IOException e) {
						logger.error("下载ftp文件RandomAccessFile关闭失败!", e);
					}
				}
			}
		} finally {
			try {
				if (aftp != null) {
					aftp.closeServer();
				}
			} catch (IOException e) {
				logger.error("关闭ftp连接失败！", e);
			}
		}
		return false;
	}

	/**
	 * Keys are local targets and values remote files, matching uploadFiles. The first IOException
	 * in a transfer returns false and leaves later entries undone, while the outer finally still
	 * closes the connection.
	 */
	public static boolean downloadFiles(Map<String, String> multiDownloads,
			String ftpServerIp, int ftpServerPort, String ftpUser,
			String ftpPasswd) {
		TelnetInputStream fget = null;
		DataInputStream puts = null;
		RandomAccessFile getFile = null;
		FtpClient aftp = createFtpClient(ftpServerIp, ftpServerPort, ftpUser,
				ftpPasswd);
		if (aftp == null) {
			return false;
		}
		try {
			for (Map.Entry<String, String> entry : multiDownloads.entrySet()) {
				String localFile = entry.getKey();
				String ftpFile = entry.getValue();
				logger.info("正在下载文件:{},请等待...", ftpFile);
				try {
					fget = aftp.get(ftpFile);
					puts = new DataInputStream(fget);
					createLocalFile(localFile);
					File fi = new File(localFile);
					if (fi.exists()) {
						fi.delete();
					} else {
						fi.createNewFile();
					}
					getFile = new RandomAccessFile(fi, "rw");
					getFile.seek(0);
					int ch;
					while ((ch = puts.read()) >= 0) {
						getFile.write(ch);
					}
					logger.info("下载文件: {}到目录: {}成功!", ftpFile, localFile);
				} catch (IOException e) {
					logger.error("下载文件: {}到目录: {}失败!", ftpFile, localFile, e);
					return false;
				} finally {
					// Unlike downloadFile, a failing close here also returns false, which ends the
					// loop.
					try {
						if (fget != null) {
							fget.close();
						}
					} catch (IOException e) {
						logger.error("下载ftp文件TelnetInputStream关闭失败！", e);
						return false;
					}
					try {
						if (getFile != null) {
							getFile.close();
						}
					} catch (IOException e) {
						logger.error("下载ftp文件DataInputStream关闭失败!", e);
						return false;
					}
					try {
						if (puts != null) {
							puts.close();
						}
					} catch (IOException e) {
						logger.error("下载ftp文件RandomAccessFile关闭失败!", e);
						return false;
					}
				}
			}
			return true;
		} finally {
			try {
				aftp.closeServer();
			} catch (IOException e) {
				logger.error("关闭ftp连接失败！", e);
			}
		}
	}

	/**
	 * An instance method, unlike the static transfers, and it needs its own connection for a
	 * single check.
	 */
	public boolean isFtpPathExist(String ftpPath, String ftpServerIp,
			int ftpServerPort, String ftpUser, String ftpPasswd) {
		
		FtpClient aftp = createFtpClient(ftpServerIp, ftpServerPort, ftpUser, ftpPasswd);
		if (aftp == null) {
			return false;
		}
		try {
			String pwd = "";
			// the path exists if we can change into it; then return to the original directory
			try {
				pwd = aftp.pwd();
				aftp.cd(ftpPath);
				aftp.cd(pwd);
				return true;
			} catch (Exception e) {
			}
		} finally {
			try {
				aftp.closeServer();
			} catch (IOException e) {
				logger.error("关闭ftp连接失败！", e);
			}
		}
		// Reached when pwd or either cd threw, so any server error reads as a missing path.
		return false;
	}

	/**
	 * Sends MKD for every prefix of ftpPath, so "a/b/c" sends MKD /a, then /a/b, then /a/b/c. The
	 * prefixes are always rooted at "/", and StringTokenizer drops empty segments from repeated
	 * slashes.
	 */
	public boolean createDir(String ftpPath, String ftpServerIp,
			int ftpServerPort, String ftpUser, String ftpPasswd) {
		
		FtpClient aftp = createFtpClient(ftpServerIp, ftpServerPort, ftpUser, ftpPasswd);
		if (aftp == null) {
			return false;
		}
		try {
			aftp.ascii();
			StringTokenizer s = new StringTokenizer(ftpPath, "/");
			String pathName = "";
			while (s.hasMoreElements()) {
				pathName = pathName + "/" + s.nextElement();
				try {
					aftp.sendServer("MKD " + pathName + "\r\n");
				} catch (Exception e) {
					return false;
				}
				// The reply is consumed before the next MKD but is not inspected, so a level that
				// already exists does not stop the loop.
				aftp.readServerResponse();
			}
			aftp.binary();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				aftp.closeServer();
			} catch (IOException e) {
				logger.error("关闭ftp连接失败！", e);
			}
		}
		// Reached when switching modes or reading a reply throws an IOException, which is printed
		// rather than logged.
		return false;
	}
	
}
