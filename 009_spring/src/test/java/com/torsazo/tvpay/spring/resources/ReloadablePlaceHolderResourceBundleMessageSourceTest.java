/*
 * Checks that the message source also fills ${...} placeholders in bean definitions, resolves
 * ${...} references between messages, applies arguments and default messages per call, and reads a
 * changed file only after clearCache. The context is built from inline XML around a temporary
 * properties file; a classpath location inside a jar folder is tried last.
 */
package com.torsazo.tvpay.spring.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.ByteArrayResource;

public class ReloadablePlaceHolderResourceBundleMessageSourceTest {

    @Test
    public void resolvesPlaceholdersAndNestedMessagesAndReloads() throws Exception {
        File props = File.createTempFile("constants", ".properties");
        props.deleteOnExit();
        // code_0 refers to code_2, which refers to code_1 and greeting, so code_0 resolves through
        // two levels to "deep and hello".
        Files.write(props.toPath(), "greeting=hello\ncode_0=${code_2}\ncode_1=deep\ncode_2=${code_1} and ${greeting}\nwelcome=hi {0}\n".getBytes());
        // The source is the only location-bearing bean, and the text bean's ${greeting} is filled
        // from the temporary file when the context refreshes.
        String xml = "<beans xmlns='http://www.springframework.org/schema/beans'"
                + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-3.2.xsd'>"
                + "<bean id='propertyConfigurer' class='" + ReloadablePlaceHolderResourceBundleMessageSource.class.getName() + "'>"
                + "<property name='locations'><list><value>" + props.toURI() + "</value></list></property></bean>"
                + "<bean id='text' class='java.lang.String'><constructor-arg value='${greeting} world'/></bean></beans>";
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        context.load(new ByteArrayResource(xml.getBytes()));
        context.refresh();
        assertEquals("hello world", context.getBean("text"));

        ReloadablePlaceHolderResourceBundleMessageSource messages = context.getBean(ReloadablePlaceHolderResourceBundleMessageSource.class);
        assertEquals("deep and hello", messages.getMessage("code_0"));
        // With a default message, a missing code gives the default instead of throwing.
        assertEquals("fallback", messages.getMessage("missing", "fallback"));
        // args and default messages are no part of another call's cached text
        assertEquals("other", messages.getMessage("missing", "other"));
        // {0} is filled on each call, so the second call must not get "Ann" back.
        assertEquals("hi Ann", messages.getMessage("welcome", new Object[] { "Ann" }, null));
        assertEquals("hi Bob", messages.getMessage("welcome", new Object[] { "Bob" }, null));
        try {
            messages.getMessage("missing");
            fail("a missing code without a default message");
        } catch (NoSuchMessageException expected) {
        }

        // After the rewrite the lookup still gives the old greeting, so values come from a cache
        // until clearCache.
        Files.write(props.toPath(), "greeting=bye\ncode_0=${greeting}\n".getBytes());
        assertEquals("hello", messages.getMessage("greeting"));
        messages.clearCache();
        // After clearCache the new file is read, where code_0 now refers to greeting, which is
        // "bye".
        assertEquals("bye", messages.getMessage("code_0"));
        context.close();

        // a classpath location in a subfolder keeps its folder
        ReloadablePlaceHolderResourceBundleMessageSource inFolder = new ReloadablePlaceHolderResourceBundleMessageSource();
        // The file lies in the commons-net jar on the test classpath, and artifactId is one of its
        // keys.
        inFolder.setLocation(new ClassPathResource("META-INF/maven/commons-net/commons-net/pom.properties"));
        // afterPropertiesSet is called directly because this source is used outside any context.
        inFolder.afterPropertiesSet();
        assertEquals("commons-net", inFolder.getMessage("artifactId"));
    }
}
