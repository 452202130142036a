/*
 * Loads trade processors from one plug-in jar at a time. Each class entry is loaded through a
 * class loader over that jar whose parent is this class's loader, so the jar's classes see the
 * platform's Processor and annotation types. Each qualifying class becomes an instance whose
 * properties the Spring bean factory fills by name. The caller gets a map of these instances keyed
 * by processor name.
 */
package com.torsazo.tvpay.front.transaction.processor.util;

import com.torsazo.tvpay.exception.business.platform.PlateformControllerException;
import com.torsazo.tvpay.front.transaction.processor.Processor;
import com.torsazo.tvpay.front.transaction.processor.annotation.ProcessorExtends;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * 从处理器jar文件加载交易处理器
 */
public class ProcessorUtils {

	/**
	 * Each concrete Processor class of the jar annotated with ProcessorExtends is instantiated,
	 * named and given its trade code from the annotation, and autowired by name from the bean
	 * factory; the result is keyed by processor name.
	 */
	public static Map<String, Processor> getProcessorFromOneJar(String jarFile, BeanFactory beanFactory) {
		Map<String, Processor> processors = new HashMap<String, Processor>();
		try {
			// The URLClassLoader is not closed here, since the returned processors keep using the
			// classes it loaded.
			ClassLoader loader = new URLClassLoader(new URL[] { new File(jarFile).toURI().toURL() }, ProcessorUtils.class.getClassLoader());
			try (JarFile jar = new JarFile(jarFile)) {
				Enumeration<java.util.jar.JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					String name = entries.nextElement().getName();
					if (!name.endsWith(".class")) {
						continue;
					}
					// Strips the six-character .class suffix and turns the path into a binary
					// name, e.g. com/a/B.class becomes com.a.B.
					Class<?> c = loader.loadClass(name.substring(0, name.length() - 6).replace('/', '.'));
					// Interfaces, abstract classes and unannotated classes are skipped, but every
					// class in the jar is still loaded first.
					if (Processor.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())
							&& c.isAnnotationPresent(ProcessorExtends.class)) {
						ProcessorExtends pe = c.getAnnotation(ProcessorExtends.class);
						// Needs an accessible no-argument constructor; otherwise the exception
						// below drops the whole jar.
						Processor p = (Processor) c.getDeclaredConstructor().newInstance();
						p.setName(pe.name());
						p.setTradeCode(pe.tradeCode());
						((AutowireCapableBeanFactory) beanFactory).autowireBeanProperties(p, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
						// Two classes with the same annotation name leave only the one read later
						// in the map.
						processors.put(p.getName(), p);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a single class that cannot load, drops the whole jar and is
			// rethrown with code 200200000 and the jar path.
			throw new PlateformControllerException("200200000", "加载处理器文件[" + jarFile + "]失败！", e);
		}
		return processors;
	}
}
