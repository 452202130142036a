/*
 * Collects the classes of a package, optionally with its subpackages, from every class path
 * location the context class loader reports, whether a folder or a jar. getPackageAllClasses turns
 * the package name into a resource path and hands folder URLs to findInFolder and jar URLs to
 * findInJar. Both pass class names to load, which loads each class without initialising it and
 * adds it to one insertion-ordered set. A class that fails to load is logged and skipped.
 */
package com.torsazo.tvpay.connector.utils;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查找包下的类：类目录及jar文件中，线程上下文类加载器可以找到的
 */
public class ClassesSearchToolkits {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	public Set<Class<?>> getPackageAllClasses(String packageName, boolean recursive) {
		Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// A name like com.a.b becomes com/a/b, the form getResources expects.
		String packagePath = packageName.replace('.', '/');
		try {
			Enumeration<URL> urls = loader.getResources(packagePath);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					// The URL path is percent-encoded, for example a space arrives as %20, so it
					// is decoded before being used as a file path.
					findInFolder(packageName, new File(URLDecoder.decode(url.getFile(), "UTF-8")), recursive, loader, classes);
				} else if ("jar".equals(url.getProtocol())) {
					JarURLConnection connection = (JarURLConnection) url.openConnection();
					// With caching off, this call owns the JarFile it receives, so closing it in
					// finally does not affect other readers.
					connection.setUseCaches(false);
					JarFile jar = connection.getJarFile();
					try {
						findInJar(packagePath, jar, recursive, loader, classes);
					} finally {
						jar.close();
					}
				}
			}
		} catch (IOException e) {
			logger.error("查找包[" + packageName + "]下的类失败！", e);
		}
		return classes;
	}

	private void findInFolder(String packageName, File folder, boolean recursive, ClassLoader loader, Set<Class<?>> classes) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					// The package name grows with each folder, so com/a/b/c/X.class under com/a/b
					// is loaded as com.a.b.c.X.
					findInFolder(packageName + "." + file.getName(), file, recursive, loader, classes);
				}
			} else if (file.getName().endsWith(".class")) {
				// The substring drops the six characters of .class.
				load(packageName + "." + file.getName().substring(0, file.getName().length() - 6), loader, classes);
			}
		}
	}

	private void findInJar(String packagePath, JarFile jar, boolean recursive, ClassLoader loader, Set<Class<?>> classes) {
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			String name = entries.nextElement().getName();
			// The trailing slash keeps com/a from matching com/ab. When not recursive, the last
			// slash must sit right after the package path: in com/a/X.class it is at index 5, the
			// length of com/a, while in com/a/b/X.class it is not.
			if (name.startsWith(packagePath + "/") && name.endsWith(".class")
					&& (recursive || name.lastIndexOf('/') == packagePath.length())) {
				load(name.substring(0, name.length() - 6).replace('/', '.'), loader, classes);
			}
		}
	}

	private void load(String className, ClassLoader loader, Set<Class<?>> classes) {
		try {
			// Passing false for initialize means static initialisers do not run during the scan.
			classes.add(Class.forName(className, false, loader));
			logger.info("找到类[" + className + "]");
		} catch (Throwable e) {
			logger.error("加载类[" + className + "]失败！", e);
		}
	}
}
