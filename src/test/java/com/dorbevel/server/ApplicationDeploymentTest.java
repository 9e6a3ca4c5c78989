/*
 * Starts the shared server, compiles two small classes into a temporary directory and writes two
 * archives into the server's applications directory. Only then does it name them in the web-site
 * file and server.xml, and every test polls until the update check has deployed them. The greeting
 * and the data sources' JDBC URLs come back as text, either over HTTP from Show or in a file
 * written by the client module, so each test compares strings. Only
 * changedDescriptorOrArchiveIsRedeployed changes an archive, and only the hot one.
 */
package com.dorbevel.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Enterprise archives added to the running server through server.xml and the web-site file, found by
 * the server's periodic update check: a web module and an application client that look names up with
 * new InitialContext() (their java:comp/env, the application's and the global application's data
 * sources), and hot redeployment when a module's descriptor or the archive changes.
 */
public class ApplicationDeploymentTest
{
	/**
	 * For a DataSource, Look.up returns the URL from a real connection's metadata; for any other
	 * object it returns String.valueOf, and for an exception its toString, so a failed lookup
	 * shows up in the output instead of throwing. main writes args[0].tmp and then moves it over
	 * args[0], so the file appears only once it is complete, which the client test relies on when
	 * it reads as soon as the file exists.
	 */
	static final String LOOK = "public class Look {"
		+ " public static String up(String name) { try { Object o = new javax.naming.InitialContext().lookup(name);"
		+ "  if (o instanceof javax.sql.DataSource) try (java.sql.Connection c = ((javax.sql.DataSource) o).getConnection()) { return c.getMetaData().getURL(); }"
		+ "  return String.valueOf(o); } catch (Exception e) { return e.toString(); } }"
		+ " public static void main(String[] args) throws Exception { StringBuilder b = new StringBuilder();"
		+ "  for (int i = 1; i < args.length; i++) b.append(up(args[i])).append(';');"
		+ "  java.nio.file.Files.write(java.nio.file.Paths.get(args[0] + \".tmp\"), b.toString().getBytes());"
		+ "  java.nio.file.Files.move(java.nio.file.Paths.get(args[0] + \".tmp\"), java.nio.file.Paths.get(args[0]),"
		+ " java.nio.file.StandardCopyOption.REPLACE_EXISTING); } }";
	/**
	 * The n parameter holds names separated by commas, and each result is followed by ';'.
	 */
	static final String SHOW = "public class Show extends javax.servlet.http.HttpServlet {"
		+ " public void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
		+ "  StringBuilder b = new StringBuilder(); for (String n : q.getParameter(\"n\").split(\",\")) b.append(Look.up(n)).append(';');"
		+ "  r.getWriter().print(b); } }";

	static File classes, applications;

	@BeforeClass
	public static void deploy() throws Exception
	{
		ServerFixture.start();
		classes = Files.createTempDirectory("app-classes").toFile();
		// The sources compile against the test JVM's class path, which must hold the servlet API
		// for Show; a compile error fails the whole class.
		if (!ToolProvider.getSystemJavaCompiler().getTask(null, null, null, Arrays.asList("-nowarn", "-classpath", System.getProperty("java.class.path"),
			"-d", classes.getPath()), null, Arrays.asList(source("Look", LOOK), source("Show", SHOW))).call())
			throw new IllegalStateException("the application's classes do not compile");
		applications = new File(ServerFixture.root, "applications");
		ear("jndi", "hello");
		ear("hot", "before");
		ServerFixture.edit("http-web-site.xml", "</web-site>", "<web-app application=\"jndi\" name=\"web\" root=\"/jndi\" />"
			+ "<web-app application=\"hot\" name=\"web\" root=\"/hot\" />\n</web-site>");
		// server.xml lies in root/config, so ../applications/name.ear names the archives written
		// above into root/applications.
		ServerFixture.edit("server.xml", "</application-server>", "<application name=\"jndi\" path=\"../applications/jndi.ear\" />"
			+ "<application name=\"hot\" path=\"../applications/hot.ear\" />\n</application-server>");
	}

	@Test
	public void servletFindsItsEnvironmentAndTheDataSources() throws Exception
	{
		// Waiting for the first name is enough, since one request yields the whole page. Expected:
		// status 200, the greeting hello, then jdbc/Ref mapped to jdbc/AppDS with URL
		// jdbc:h2:mem:jndi, then the global jdbc/DefaultDS, which the fixture points at
		// jdbc:h2:mem:default; startsWith leaves the rest of that URL open.
		String page = await("/jndi/show?n=java:comp/env/greeting,java:comp/env/jdbc/Ref,jdbc/DefaultDS", "hello;");
		assertTrue(page, page.startsWith("200 hello;jdbc:h2:mem:jndi;jdbc:h2:mem:default"));
	}

	@Test
	public void remoteClientsSeeTheParentsNamesAndTheGlobalContextStaysGlobal() throws Exception
	{
		// The wait makes sure the jndi application is deployed before a remote context asks for
		// it.
		await("/jndi/show?n=java:comp/env/greeting", "hello;");
		Context jndi = ServerFixture.remoteContext("jndi", "admin", "admin");
		Context global = ServerFixture.remoteContext("default", "admin", "admin");
		try
		{
			// The jndi archive binds no jms/demoQueue, so finding it shows the application sees
			// its parent's names; the global context must throw NameNotFoundException for an
			// unbound name, and the empty catch is the passing path.
			assertNotNull(jndi.lookup("jms/demoQueue"));
			global.lookup("no/such/name");
			fail("a name bound nowhere was found");
		}
		catch (NameNotFoundException e)
		{
		}
		finally
		{
			jndi.close();
			global.close();
		}
	}

	@Test
	public void applicationClientRunsWithItsEnvironment() throws Exception
	{
		File out = new File(applications, "jndi.out");
		// The server starts the client itself through auto-start, so the test only polls for up to
		// 15 s; if the file never appears, the read below throws.
		for (long end = System.currentTimeMillis() + 15000; !out.exists() && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		// The client's env-entry holds "client " plus the greeting, and its jdbc/Ref maps to the
		// same jdbc/AppDS.
		assertEquals("client hello;jdbc:h2:mem:jndi;", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void changedDescriptorOrArchiveIsRedeployed() throws Exception
	{
		await("/hot/show?n=java:comp/env/greeting", "before;");
		File webXml = new File(applications, "hot/web/WEB-INF/web.xml");
		// Writing into applications/hot requires the server to have unpacked hot.ear there; the
		// edited greeting must then appear once the module is redeployed.
		Files.write(webXml.toPath(), webXml(">edited<").getBytes(StandardCharsets.UTF_8));
		await("/hot/show?n=java:comp/env/greeting", "edited;");
		// Rewriting the archive replaces the edited descriptor too, so the greeting changes to the
		// archive's new value.
		ear("hot", "after");
		await("/hot/show?n=java:comp/env/greeting", "after;");
	}

	/** The page at path once it holds text, waiting for the server's update check to deploy it. */
	static String await(String path, String text) throws Exception
	{
		String page = "";
		// The sleep sits in the update clause, so the first GET runs at once and later ones follow
		// every 200 ms until the 15 s deadline.
		for (long end = System.currentTimeMillis() + 15000; !page.contains(text) && System.currentTimeMillis() < end; Thread.sleep(200))
			page = ServerFixture.get(path);
		assertTrue(page, page.contains(text));
		return page;
	}

	static String webXml(String greeting)
	{
		// greeting carries the tags' closing and opening brackets, so ">hello<" yields
		// <env-entry-value>hello</env-entry-value>.
		return "<web-app><servlet><servlet-name>show</servlet-name><servlet-class>Show</servlet-class></servlet>"
			+ "<servlet-mapping><servlet-name>show</servlet-name><url-pattern>/show</url-pattern></servlet-mapping>"
			+ "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-type>java.lang.String</env-entry-type><env-entry-value" + greeting
			+ "/env-entry-value></env-entry><resource-ref><res-ref-name>jdbc/Ref</res-ref-name><res-type>javax.sql.DataSource</res-type>"
			+ "<res-auth>Container</res-auth></resource-ref></web-app>";
	}

	/** Writes applications/name.ear: a web module, an application client started with the application, a data source. */
	static void ear(String name, String greeting) throws Exception
	{
		// One resource-ref-mapping serves both the web and the client module, pointing jdbc/Ref at
		// jdbc/AppDS.
		String mapping = "<resource-ref-mapping name=\"jdbc/Ref\" location=\"jdbc/AppDS\" />";
		String refs = "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-type>java.lang.String</env-entry-type>"
			+ "<env-entry-value>client " + greeting + "</env-entry-value></env-entry><resource-ref><res-ref-name>jdbc/Ref</res-ref-name>"
			+ "<res-type>javax.sql.DataSource</res-type><res-auth>Container</res-auth></resource-ref>";
		// The LinkedHashMap keeps the jar entries in insertion order; each value is either text,
		// stored as UTF-8, or a compiled class file copied byte for byte.
		Map<String, Object> entries = new LinkedHashMap<>();
		entries.put("META-INF/application.xml", "<application><display-name>" + name + "</display-name>"
			+ "<module><web><web-uri>web</web-uri><context-root>/" + name + "</context-root></web></module><module><java>client</java></module></application>");
		// The client arguments follow Look.main: first the output file applications/name.out, then
		// the names to look up.
		entries.put("META-INF/orion-application.xml", "<orion-application><data-sources path=\"../../applications/" + name + "/META-INF/data-sources.xml\" />"
			+ "<client-module path=\"client\" auto-start=\"true\"><argument value=\"" + new File(applications, name + ".out").getPath() + "\" />"
			+ "<argument value=\"java:comp/env/greeting\" /><argument value=\"java:comp/env/jdbc/Ref\" /></client-module></orion-application>");
		// Each archive gets its own in-memory H2 database named after it, and that is the URL the
		// tests expect back.
		entries.put("META-INF/data-sources.xml", "<data-sources><data-source class=\"com.dorbevel.sql.DriverManagerDataSource\" name=\"" + name
			+ "\" location=\"jdbc/AppDS\" connection-driver=\"org.h2.Driver\" url=\"jdbc:h2:mem:" + name + "\" username=\"sa\" password=\"\" /></data-sources>");
		entries.put("web/WEB-INF/web.xml", webXml(">" + greeting + "<"));
		entries.put("web/WEB-INF/orion-web.xml", "<orion-web-app>" + mapping + "</orion-web-app>");
		entries.put("web/WEB-INF/classes/Show.class", new File(classes, "Show.class"));
		entries.put("web/WEB-INF/classes/Look.class", new File(classes, "Look.class"));
		entries.put("client/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: Look\n");
		entries.put("client/META-INF/application-client.xml", "<application-client><display-name>client</display-name>" + refs + "</application-client>");
		entries.put("client/META-INF/orion-application-client.xml", "<orion-application-client>" + mapping + "</orion-application-client>");
		// Look.class goes into both modules, since the servlet calls Look.up and the client's
		// manifest starts Look.
		entries.put("client/Look.class", new File(classes, "Look.class"));
		File ear = new File(applications, name + ".ear");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(ear)))
		{
			for (Map.Entry<String, Object> e : entries.entrySet())
			{
				out.putNextEntry(new JarEntry(e.getKey()));
				out.write(e.getValue() instanceof File ? Files.readAllBytes(((File) e.getValue()).toPath())
					: ((String) e.getValue()).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	static JavaFileObject source(String name, String text)
	{
		// The compiler needs a source's file name to match its public class, so the URI ends in
		// name.java.
		return new SimpleJavaFileObject(URI.create("string:///" + name + ".java"), JavaFileObject.Kind.SOURCE)
		{
			public CharSequence getCharContent(boolean ignore)
			{
				return text;
			}
		};
	}
}
