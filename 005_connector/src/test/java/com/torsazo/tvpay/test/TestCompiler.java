/*
 * Writes each source to a temporary tree laid out by package and compiles it with the system Java
 * compiler into a second temporary directory. That directory can then be packed into a jar, so
 * tests can build plug-in jars at run time.
 */
package com.torsazo.tvpay.test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/** Compiles plug-in sources (class name to code) against the test class path, for tests. */
public class TestCompiler {

    public static File compile(Map<String, String> sources) throws Exception {
        File src = Files.createTempDirectory("src").toFile();
        File out = Files.createTempDirectory("classes").toFile();
        List<String> args = new ArrayList<String>();
        args.add("-d");
        args.add(out.getAbsolutePath());
        args.add("-cp");
        // Compiling against the running class path lets the sources use the connector's
        // annotations and Handler.
        args.add(System.getProperty("java.class.path"));
        for (Map.Entry<String, String> e : sources.entrySet()) {
            File f = new File(src, e.getKey().replace('.', '/') + ".java");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), e.getValue().getBytes("UTF-8"));
            args.add(f.getAbsolutePath());
        }
        // Null streams leave diagnostics on the standard streams; a nonzero exit code throws with
        // the class names.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compile failed: " + sources.keySet());
        }
        return out;
    }

    public static File jar(File classes, File jar) throws Exception {
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        addTo(out, classes, "");
        out.close();
        return jar;
    }

    /**
     * Recurses with a growing "dir/" prefix, so entry names are relative to the classes root;
     * directories get no entries of their own.
     */
    private static void addTo(JarOutputStream out, File dir, String prefix) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                addTo(out, f, prefix + f.getName() + "/");
            } else {
                out.putNextEntry(new JarEntry(prefix + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
    }
}
