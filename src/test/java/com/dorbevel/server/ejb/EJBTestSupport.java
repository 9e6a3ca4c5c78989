package com.dorbevel.server.ejb;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ServerFixture;

/**
 * Builds and deploys the small EJB applications of the tests: compiles bean sources, packs a module jar
 * and an enterprise archive, and adds it to the running fixture server as a user does (server.xml and the
 * server's update check).
 */
public class EJBTestSupport
{
	/** Compiles the sources (class name to text) into dir, against the test's class path. */
	public static void compile(File dir, Map<String, String> sources) throws Exception
	{
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		List<JavaFileObject> units = new ArrayList<>();
		for (Map.Entry<String, String> s : sources.entrySet())
			units.add(new SimpleJavaFileObject(URI.create("string:///" + s.getKey().replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE)
			{
				public CharSequence getCharContent(boolean ignore)
				{
					return s.getValue();
				}
			});
		String path = System.getProperty("java.class.path");
		dir.mkdirs();
		DiagnosticCollector<JavaFileObject> errors = new DiagnosticCollector<>();
		if (!compiler.getTask(null, null, errors, Arrays.asList("-nowarn", "-classpath", path, "-d", dir.getPath()), null, units).call())
			throw new IllegalStateException(errors.getDiagnostics().toString());
	}

	/** Writes a jar of the files under dir and of the given entries (name to text). */
	public static File jar(File file, File dir, Map<String, String> entries) throws Exception
	{
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file)); Stream<Path> files = Files.walk(dir.toPath()))
		{
			for (Path p : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(p))
				{
					out.putNextEntry(new JarEntry(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
					out.write(Files.readAllBytes(p));
				}
			for (Map.Entry<String, String> e : entries.entrySet())
			{
				out.putNextEntry(new JarEntry(e.getKey()));
				out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	/** Writes META-INF/application.xml into the application directory, naming the EJB modules (jars or directories) in it. */
	public static File application(File dir, String name, String... ejbModules) throws Exception
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<application>\n<display-name>" + name + "</display-name>\n");
		for (String module : ejbModules)
			xml.append("<module><ejb>").append(module).append("</ejb></module>\n");
		new File(dir, "META-INF").mkdirs();
		Files.write(new File(dir, "META-INF/application.xml").toPath(), (xml + "</application>\n").getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/** Writes an enterprise archive holding the EJB module jars. */
	public static File ear(File file, String name, File... ejbJars) throws Exception
	{
		File dir = Files.createTempDirectory("ear").toFile();
		String[] names = new String[ejbJars.length];
		for (int i = 0; i < ejbJars.length; i++)
			Files.copy(ejbJars[i].toPath(), new File(dir, names[i] = ejbJars[i].getName()).toPath());
		return jar(file, application(dir, name, names), Map.of());
	}

	/** Unpacks the jar into the directory. */
	public static File explode(File jar, File dir) throws Exception
	{
		try (JarFile in = new JarFile(jar))
		{
			for (JarEntry e : Collections.list(in.entries()))
			{
				File to = new File(dir, e.getName());
				to.getParentFile().mkdirs();
				if (!e.isDirectory())
					Files.copy(in.getInputStream(e), to.toPath());
			}
		}
		return dir;
	}

	/** Adds the archive (or directory) to server.xml as application name and lets the server pick it up. */
	public static Application deploy(String name, File path) throws Exception
	{
		ApplicationServer server = ServerFixture.start();
		File xml = new File(ServerFixture.config, "server.xml");
		ServerFixture.edit("server.xml", "</application-server>", "\t<application name=\"" + name + "\" path=\"" + path.getAbsolutePath()
			+ "\" auto-start=\"true\" />\n</application-server>");
		xml.setLastModified(Math.max(System.currentTimeMillis(), xml.lastModified() + 1000));
		server.checkForUpdates();
		return server.getApplication(name, null);
	}

	/** A remote context of the application for a client whose class loader has the beans' interfaces. */
	public static javax.naming.Context client(ClassLoader client, String application) throws Exception
	{
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(client);
		try
		{
			return ServerFixture.remoteContext(application, "admin", "admin");
		}
		finally
		{
			thread.setContextClassLoader(loader);
		}
	}

	/** Calls the public method of that name and argument count on target, throwing what it throws. */
	public static Object call(Object target, String method, Object... args) throws Throwable
	{
		for (java.lang.reflect.Method m : target.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length)
				try
				{
					return m.invoke(target, args);
				}
				catch (java.lang.reflect.InvocationTargetException e)
				{
					throw e.getCause();
				}
		throw new NoSuchMethodException(method);
	}
}
