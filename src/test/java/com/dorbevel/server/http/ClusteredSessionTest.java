package com.dorbevel.server.http;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.dorbevel.server.ServerFixture;

/**
 * Two server processes on 127.0.0.1, each with config/ and the same distributable web-app on a
 * web-site of cluster island 1, and rmi.xml's cluster on a free multicast port: a session attribute
 * set on one server is read on the other with the same session cookie, both ways, and outlives the
 * shutdown of one of them.
 */
public class ClusteredSessionTest
{
	@Test
	public void sessionAttributeIsSeenByTheOtherServerOfTheIsland() throws Exception
	{
		int group;
		try (DatagramSocket s = new DatagramSocket(0))
		{
			group = s.getLocalPort();
		}
		int a = ServerFixture.freePort(), b = ServerFixture.freePort();
		Process pa = null, pb = null;
		try
		{
			pa = start(a, group);
			pb = start(b, group);
			// the web-app of each server joins the island at its first request
			assertEquals("200 got null", waitFor(a, "/cl/get.jsp", null, "got null", 60000));
			assertEquals("200 got null", waitFor(b, "/cl/get.jsp", null, "got null", 60000));

			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + a + "/cl/set.jsp?v=hello").openConnection();
			String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
			assertEquals(200, c.getResponseCode());
			assertEquals("200 got hello", waitFor(b, "/cl/get.jsp", cookie, "got hello", 10000));
			assertTrue(get(b, "/cl/set.jsp?v=back", cookie).startsWith("200 set"));
			assertEquals("200 got back", waitFor(a, "/cl/get.jsp", cookie, "got back", 10000));
			// every new session arrives with its value, not only the first
			String[] cookies = new String[20];
			for (int i = 0; i < cookies.length; i++)
			{
				c = (HttpURLConnection) new URL("http://127.0.0.1:" + a + "/cl/set.jsp?v=s" + i).openConnection();
				cookies[i] = c.getHeaderField("Set-Cookie").split(";")[0];
			}
			for (int i = 0; i < cookies.length; i++)
				assertEquals("200 got s" + i, waitFor(b, "/cl/get.jsp", cookies[i], "got s" + i, 5000));
			// a null value removes the attribute, on both servers
			assertEquals("200 set", get(a, "/cl/set.jsp", cookies[0]));
			assertEquals("200 got null", waitFor(b, "/cl/get.jsp", cookies[0], "got null", 10000));
			// a remote value stays on its server; the other drops the value it held under the name
			assertEquals("200 home", get(a, "/cl/home.jsp", cookies[1]));
			assertEquals("200 got null", waitFor(b, "/cl/get.jsp", cookies[1], "got null", 10000));
			// a server's shutdown does not end the sessions it shares with the island
			pb.destroy();
			assertTrue(pb.waitFor(30, TimeUnit.SECONDS));
			Thread.sleep(500);
			assertEquals("200 got back", get(a, "/cl/get.jsp", cookie));
		}
		finally
		{
			if (pa != null)
				pa.destroy();
			if (pb != null)
				pb.destroy();
		}
	}

	/** A name an application binds in its JNDI context on one server is found through the same application on the other. */
	@Test
	public void nameBoundOnOneServerIsFoundOnTheOther() throws Exception
	{
		int group;
		try (DatagramSocket s = new DatagramSocket(0))
		{
			group = s.getLocalPort();
		}
		int a = ServerFixture.freePort(), b = ServerFixture.freePort();
		Process pa = null, pb = null;
		try
		{
			pa = start(a, group);
			pb = start(b, group);
			assertEquals("200 got null", waitFor(a, "/cl/get.jsp", null, "got null", 60000));
			assertEquals("200 got null", waitFor(b, "/cl/get.jsp", null, "got null", 60000));
			assertEquals("200 bound", get(a, "/cl/bind.jsp?n=greeting&v=hello", null));
			assertEquals("200 found hello", waitFor(b, "/cl/lookup.jsp?n=greeting", null, "found hello", 10000));
		}
		finally
		{
			if (pa != null)
				pa.destroy();
			if (pb != null)
				pb.destroy();
		}
	}

	static Process start(int http, int group) throws Exception
	{
		File root = Files.createTempDirectory("cluster").toFile();
		ServerFixture.copyConfig(root);
		edit(root, "http-web-site.xml", "port=\"8888\"", "port=\"" + http + "\" cluster-island=\"1\"");
		edit(root, "http-web-site.xml", "</web-site>", "<web-app application=\"cl\" name=\"web\" root=\"/cl\" /></web-site>");
		edit(root, "rmi.xml", "port=\"23791\" />", "port=\"" + ServerFixture.freePort() + "\"><cluster port=\"" + group
			+ "\" username=\"admin\" password=\"admin\" /></rmi-server>");
		edit(root, "jms.xml", "port=\"9127\"", "port=\"" + ServerFixture.freePort() + "\"");
		edit(root, "data-sources.xml", "jdbc:h2:./persistence/default", "jdbc:h2:mem:default;DB_CLOSE_DELAY=-1");
		edit(root, "principals.xml", "<user name=\"admin\" deactivated=\"true\">", "<user name=\"admin\" password=\"admin\">");
		edit(root, "server.xml", "<web-site ", "<application name=\"cl\" path=\"../app\" /><web-site ");
		write(root, "app/META-INF/application.xml", "<application><display-name>cl</display-name>"
			+ "<module><web><web-uri>web</web-uri><context-root>/cl</context-root></web></module></application>");
		write(root, "app/web/WEB-INF/web.xml", "<web-app><display-name>cl</display-name><distributable/></web-app>");
		write(root, "app/web/set.jsp", "<% session.setAttribute(\"v\", request.getParameter(\"v\")); %>set");
		write(root, "app/web/get.jsp", "got <%= session.getAttribute(\"v\") %>");
		write(root, "app/web/home.jsp", "<% session.setAttribute(\"v\", new javax.ejb.EJBHome() { public javax.ejb.EJBMetaData getEJBMetaData() { return null; }"
			+ " public javax.ejb.HomeHandle getHomeHandle() { return null; } public void remove(javax.ejb.Handle h) {} public void remove(Object k) {} }); %>home");
		write(root, "app/web/bind.jsp", "<% new javax.naming.InitialContext().rebind(request.getParameter(\"n\"), request.getParameter(\"v\")); %>bound");
		write(root, "app/web/lookup.jsp", "found <%= new javax.naming.InitialContext().lookup(request.getParameter(\"n\")) %>");
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-exports",
			"java.base/sun.security.action=ALL-UNNAMED", "-Doc4j.cluster.startupTimeout=1000", "-cp", System.getProperty("java.class.path"),
			"com.dorbevel.server.ApplicationServer", "-config", "config/server.xml", "-defaultHost", "127.0.0.1").directory(root).redirectErrorStream(true)
			.redirectOutput(new File(root, "out.log")).start();
	}

	static void edit(File root, String file, String from, String to) throws Exception
	{
		Path p = new File(root, "config/" + file).toPath();
		String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
		assertTrue(file + " has no " + from, text.contains(from));
		Files.write(p, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	static void write(File root, String path, String text) throws Exception
	{
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String get(int port, String path, String cookie) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	/** GETs until the body is expected or the time (ms) has passed; the last answer. */
	static String waitFor(int port, String path, String cookie, String expected, long time) throws Exception
	{
		String answer = null;
		for (long end = System.currentTimeMillis() + time; System.currentTimeMillis() < end; Thread.sleep(200))
		{
			try
			{
				answer = get(port, path, cookie);
				if (answer.equals("200 " + expected))
					break;
			}
			catch (java.io.IOException e)
			{
				answer = e.toString();
			}
		}
		return answer;
	}
}
