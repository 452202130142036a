/*
 * Resolves message codes from the properties files given as placeholder locations by handing their
 * base names to a ReloadableResourceBundleMessageSource. Spring injects the locations and encoding
 * first, then afterPropertiesSet derives the base names and configures the delegate, so lookups
 * only work after that call. Every getMessage overload ends in the four-argument form, which
 * expands ${key} references recursively and caches each result until clearCache empties the cache
 * and the delegate.
 */
package com.torsazo.tvpay.spring.resources;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderSupport;

/**
 * 可重加载资源文件的PropertyPlaceholderConfigurer<br/>
 * spring环境中，配置这个bean的时候，请使用下面的方式<br/>
 * <pre>
 * &lt;bean id="messageSource" class="com.torsazo.tvpay.spring.resources.ReloadablePlaceHolderResourceBundleMessageSource">
 * 	&lt;property name="locations">
 * 		&lt;list>
 * 			&lt;value>classpath:constants_zh_CN.properties&lt;/value> 
 * 		&lt;/list>
 * 	&lt;/property>
 * &lt;/bean>
 * </pre>
 */
public class ReloadablePlaceHolderResourceBundleMessageSource extends PropertyPlaceholderConfigurer implements InitializingBean {

	/**
	 * Does the real bundle lookups; it has no base names until afterPropertiesSet sets them.
	 */
	private ReloadableResourceBundleMessageSource reloadableResourceBundleMessageSource = new ReloadableResourceBundleMessageSource();
		
	
	private String defaultEncoding;
	
	/**
	 * Holds fully expanded values under the key built in the four-argument getMessage; a
	 * concurrent map lets callers on many threads read and fill it.
	 */
	private Map<String, String> cacheCodeValues = new ConcurrentHashMap<String, String>();
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// The locations set through the bean's locations property sit in a private field of
		// PropertiesLoaderSupport, so they are read by reflection.
		Field field = PropertiesLoaderSupport.class.getDeclaredField("locations");
		field.setAccessible(true);
		Resource[] locations = (Resource[]) field.get(this);
		String[] baseNames = new String[locations.length];
		int i = 0;
		// For example, classpath:constants_zh_CN.properties becomes the base name
		// classpath:constants_zh_CN.
		for(Resource location : locations) {
			String baseName = null;
			if(location instanceof ClassPathResource) {
				baseName = "classpath:" + ((ClassPathResource) location).getPath();
			} else {
				baseName = location.getURL().toString();
			}
			// strip the ".properties" suffix to get the bundle base name
			baseNames[i] = baseName.substring(0, baseName.length() - 11);
			i++;
		}

		reloadableResourceBundleMessageSource.setBasenames(baseNames);	
		reloadableResourceBundleMessageSource.setDefaultEncoding(defaultEncoding);
	}
	
	public String getMessage(String code) {
		return this.getMessage(code, null, null);
	}
	
	public String getMessage(String code, String defaultMessage) {
		return this.getMessage(code, null, defaultMessage, null);
	}
	
	public String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
		// With code "a" and null args, defaultMessage and locale, the key is "a_null_null", since
		// Arrays.toString(null) gives "null".
		String cacheCode = code + "_" + Arrays.toString(args) + "_" + defaultMessage;
		if(locale != null){
			cacheCode = cacheCode + "_" + locale.getDisplayName();
		}
		// The cache key holds the code, the args, the defaultMessage and the locale display name.
		if(cacheCodeValues.containsKey(cacheCode)) {
			return cacheCodeValues.get(cacheCode); 
		}
		// Without a defaultMessage, a code found in no bundle throws NoSuchMessageException.
		String value = defaultMessage == null ? reloadableResourceBundleMessageSource.getMessage(code, args, locale)
				: reloadableResourceBundleMessageSource.getMessage(code, args, defaultMessage, locale);
		//处理嵌套特殊字符，可以将code放到如下一个属性配置文件上，属性遵循${key}，key必然是另一个属性配置文件上的一个key，这样就可以了
		//注意${key}的key必然在另一个配置文件上，并且必须做到能从接口中得到message，例如
		//code_0=${code_2}
		//code_1=哈哈哈
		//code_2=${code_1}
		while(value.indexOf("${") != -1) {
			int index = value.indexOf("${");
			int sindex = value.indexOf("}", index);
			String prekey = value.substring(index + 2, sindex);
			String preValue = this.getMessage(prekey, args, defaultMessage, locale);
			value = value.replaceAll("\\$\\{" + prekey + "\\}", Matcher.quoteReplacement(preValue));
		}
		cacheCodeValues.put(cacheCode, value);
		return value;
	}

	public String getMessage(String code, Object[] args, Locale locale) throws NoSuchMessageException {
		return getMessage(code, args, null, locale);
	}


	public void setDefaultEncoding(String defaultEncoding) {
		this.defaultEncoding = defaultEncoding;
	}
	
	/**
	 * Both caches must be cleared, or stale expanded values would outlive reloaded files.
	 */
	public void clearCache(){
		cacheCodeValues.clear();
		reloadableResourceBundleMessageSource.clearCache();
	}
}
