/*
 * Adds three web-sites to the running server through their own config files referenced from
 * server.xml, and tests each one over sockets with WebApplicationTest's helpers. One site has an
 * access log and per-user web applications, one is HTTPS with a keystore generated here by
 * keytool, and one speaks AJP13. addSites first makes sure webtest is deployed, then forces the
 * update check. The AJP tests build binary packets by hand and parse the container's reply
 * packets. The load balancer tests put LoadBalancer in front of the sites, and the connection cap
 * test edits server.xml and restores it in a finally block.
 */
package com.dorbevel.server.http;

import static com.dorbevel.server.http.WebApplicationTest.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbevel.server.ServerFixture;
import com.dorbevel.server.loadbalancer.BackendServer;
import com.dorbevel.server.loadbalancer.LoadBalancer;

/**
 * Web-sites added to the running server through server.xml: one with an access log and /~user
 * web applications, an HTTPS one with a keystore made here, an AJP13 one; the load balancer in
 * front of two sites; the server's connection cap.
 */
public class WebSiteTest
{
	/**
	 * Chosen in addSites from free ports and used by the tests that follow.
	 */
	private static int logPort, sslPort, ajpPort;
	private static File config;

	@BeforeClass
	public static void addSites() throws Exception
	{
		WebApplicationTest.deploy();
		config = ServerFixture.config;
		logPort = ServerFixture.freePort();
		sslPort = ServerFixture.freePort();
		ajpPort = ServerFixture.freePort();
		// Runs the running JDK's keytool to make a self-signed RSA key for CN=localhost. Its store
		// and key passwords match the site's ssl-config.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "site",
			"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS",
			"-keystore", new File(config, "web-test.jks").getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// waitFor is true only if keytool exited within 60 s.
		assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, keytool.exitValue());
		write(ServerFixture.root, "home/zed/public_html/z.txt", "zed page");
		String web = "<web-app application=\"webtest\" name=\"web\" root=\"/wt\" />";
		site("web-test-log.xml", "<web-site port=\"" + logPort + "\">" + web + "<access-log path=\"../log/web-test-access.log\" />"
			+ "<user-web-apps path=\"" + new File(ServerFixture.root, "home").getAbsolutePath() + "/*/public_html\" />");
		site("web-test-ssl.xml", "<web-site port=\"" + sslPort + "\" secure=\"true\"><web-app application=\"webtest\" name=\"basic\" root=\"/wb\" />"
			+ "<ssl-config keystore=\"web-test.jks\" keystore-password=\"secret\" />");
		site("web-test-ajp.xml", "<web-site port=\"" + ajpPort + "\" protocol=\"ajp13\">" + web);
		ServerFixture.edit("server.xml", "</application-server>", "<web-site path=\"web-test-log.xml\" />\n<web-site path=\"web-test-ssl.xml\" />\n"
			+ "<web-site path=\"web-test-ajp.xml\" />\n</application-server>");
		ServerFixture.start().forceCheckForUpdates();
	}

	private static void site(String file, String start) throws Exception
	{
		// start must leave the web-site element open, because every site file ends with the
		// default web application and the closing tag.
		write(config, file, start + "<default-web-app application=\"default\" name=\"defaultWebApp\" /></web-site>");
	}

	@Test
	public void accessLogGetsALinePerRequest() throws Exception
	{
		assertEquals("200", status(get(logPort, "/wt/files/a.txt", "")));
		File log = new File(ServerFixture.root, "log/web-test-access.log");
		// The request line, status 200 and the 5 bytes of "hello".
		String line = "\"GET /wt/files/a.txt HTTP/1.0\" 200 5";
		String text = "";
		// The log line may appear after the reply, so the loop rereads the file every 50 ms for up
		// to 5 s.
		for (long end = System.currentTimeMillis() + 5000; !text.contains(line) && System.currentTimeMillis() < end; Thread.sleep(50))
			text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
		// The file may hold earlier lines, but it must end with exactly this request in common log
		// form: address, two dashes and a bracketed time.
		assertTrue(text, text.matches("(?s)(.*\n)?127\\.0\\.0\\.1 - - \\[[^]]+\\] " + java.util.regex.Pattern.quote(line) + "\\s*"));
	}

	@Test
	public void accessLogTimeCarriesTheDaylightSavingOffset() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		StandardRequestLogger logger;
		// The logger must keep the zone it saw when it was built. The default is restored before
		// appendTime runs, and the expected -0400 offset comes from the summer rule.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try
		{
			logger = new StandardRequestLogger(new ByteArrayOutputStream(), false);
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
		// 26 bytes is the length of day/month/year:hh:mm:ss (20 chars), a space, and a signed
		// four-digit offset.
		byte[] time = new byte[26];
		logger.appendTime(time, 0, 1782907200000L); // 1 July 2026, 12:00 UTC
		assertEquals("01/Jul/2026:08:00:00 -0400", new String(time, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void userWebAppServesTheHomeDirectory() throws Exception
	{
		assertEquals("zed page", body(get(logPort, "/~zed/z.txt", "")));
		// Serving the directory as a web application left a WEB-INF/web.xml in it. A user without
		// such a directory gets 404.
		assertTrue(new File(ServerFixture.root, "home/zed/public_html/WEB-INF/web.xml").isFile());
		assertEquals("404", status(get(logPort, "/~nobody/z.txt", "")));
	}

	@Test
	public void httpsServesWithTheKeystoreAndLogsIn() throws Exception
	{
		KeyStore keys = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(new File(config, "web-test.jks")))
		{
			keys.load(in, "secret".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust store is the site's own keystore, so its self-signed certificate is accepted.
		// No key managers are set, so the client offers no certificate.
		trust.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		try (SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", sslPort))
		{
			s.setSoTimeout(10000);
			s.getOutputStream().write(("GET /wb/private/s.txt HTTP/1.0\r\n" + basic("ann:pw") + "\r\n").getBytes());
			String r = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			assertEquals("200", status(r));
			assertEquals("secret basic", body(r));
		}
	}

	@Test
	public void ajp13RequestFromAFrontServer() throws Exception
	{
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		// A header count of 1 means only Host is sent.
		DataOutputStream d = ajpForward(packet, 2, 1); // GET
		d.write(new byte[] { 0x0B, 1, 0 }); // SSL key size attribute: 256, an integer
		d.write(0x0C); // secret attribute
		ajpString(d, "shared");
		d.write(5); // query string attribute
		ajpString(d, "op=ajp");
		// Ends the attribute list.
		d.write(0xFF);
		try (Socket s = new Socket("127.0.0.1", ajpPort))
		{
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			// Two fixed leading bytes, then the payload length as a big-endian 16-bit value.
			out.write(new byte[] { 0x12, 0x34, (byte) (packet.size() >> 8), (byte) packet.size() });
			packet.writeTo(out);
			// The path info /a comes from /wt/hello/a and op from the query string attribute, and
			// filters a and b give "ab".
			assertEquals("200 Hi /hello /a ajp ab", ajpReply(s));
		}
	}

	/** A front server's form body whose packet reaches the socket in two parts. */
	@Test
	public void ajp13PostBodyArrivingInParts() throws Exception
	{
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		// Three headers are sent: Host, Content-Type and Content-Length.
		DataOutputStream d = ajpForward(packet, 4, 3); // POST; Content-Type and Content-Length follow Host
		d.write(new byte[] { (byte) 0xA0, 0x07 });
		ajpString(d, "application/x-www-form-urlencoded");
		d.write(new byte[] { (byte) 0xA0, 0x08 });
		// Matches the 9 bytes of "op=posted".
		ajpString(d, "9");
		d.write(0xFF);
		try (Socket s = new Socket("127.0.0.1", ajpPort))
		{
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(new byte[] { 0x12, 0x34, (byte) (packet.size() >> 8), (byte) packet.size() });
			packet.writeTo(out);
			// Only the body packet's first two bytes are sent and flushed. The 500 ms pause means
			// the container has to put the packet together from separate reads.
			out.write(new byte[] { 0x12, 0x34 });
			out.flush();
			Thread.sleep(500);
			// A packet length of 11 covers the 2-byte data length plus 9 body bytes, and the data
			// length is 9.
			out.write(new byte[] { 0, 11, 0, 9 });
			out.write("op=posted".getBytes(StandardCharsets.ISO_8859_1));
			// The body reaches Hello through doPost, which runs doGet, so op comes out as
			// "posted".
			assertEquals("200 Hi /hello /a posted ab", ajpReply(s));
		}
	}

	/** Starts a forward-request packet for /wt/hello/a with the given method code and header count, Host first. */
	private static DataOutputStream ajpForward(ByteArrayOutputStream packet, int method, int headers) throws Exception
	{
		DataOutputStream d = new DataOutputStream(packet);
		d.write(new byte[] { 2, (byte) method }); // forward request
		// The strings are, in order, protocol, request URI, remote address, remote host and server
		// name, and the server port follows them.
		for (String s : new String[] { "HTTP/1.1", "/wt/hello/a", "127.0.0.1", "localhost", "localhost" })
			ajpString(d, s);
		d.writeShort(80);
		// The header count is written as a high byte of 0 and a low byte, so a count above 255
		// does not fit.
		d.write(new byte[] { 0, 0, (byte) headers, (byte) 0xA0, 0x0B }); // not SSL; the headers, Host first
		ajpString(d, "localhost");
		return d;
	}

	/** Reads the container's packets up to its end-response packet: the status and the body. */
	private static String ajpReply(Socket s) throws Exception
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		int status = 0;
		String body = "";
		// Each packet must start with 'A' 'B' and a 16-bit length. If the stream ends, read gives
		// -1 and the assertion fails.
		for (int type = 0; type != 5;)
		{
			assertEquals('A', in.read());
			assertEquals('B', in.read());
			byte[] data = new byte[in.readUnsignedShort()];
			in.readFully(data);
			type = data[0];
			// This packet carries the status as a big-endian value in bytes 1 and 2.
			if (type == 4) status = (data[1] & 0xFF) << 8 | data[2] & 0xFF;
			// This packet carries a chunk length in bytes 1 and 2, and the body bytes start at
			// offset 3.
			if (type == 3) body += new String(data, 3, (data[1] & 0xFF) << 8 | data[2] & 0xFF, StandardCharsets.ISO_8859_1);
		}
		return status + " " + body;
	}

	private static void ajpString(DataOutputStream d, String s) throws Exception
	{
		// The length excludes the trailing 0. writeBytes keeps only the low byte of each char, so
		// only Latin-1 strings are written intact.
		d.writeShort(s.length());
		d.writeBytes(s);
		d.write(0);
	}

	@Test
	public void loadBalancerKeepsASessionOnItsBackend() throws Exception
	{
		// The two backends serve the same /wt module from two web-sites of this server. The test
		// reads the balancer's port back through getPort.
		LoadBalancer balancer = new LoadBalancer(0, new BackendServer[] { new BackendServer("127.0.0.1", ServerFixture.httpPort),
			new BackendServer("127.0.0.1", logPort) }, false);
		balancer.start();
		try
		{
			String r = get(balancer.getPort(), "/wt/hello/x?op=sess", "");
			assertEquals("n=1", body(r));
			String cookie = cookie(r);
			assertEquals("n=2", body(get(balancer.getPort(), "/wt/hello/x?op=sess", cookie)));
			// The count reaches 3 only if all three requests with the cookie land in one session.
			assertEquals("n=3", body(get(balancer.getPort(), "/wt/hello/x?op=sess", cookie)));
		}
		finally
		{
			balancer.close();
		}
	}

	@Test
	public void loadBalancerEndsAHeadResponseAtItsHeaders() throws Exception
	{
		LoadBalancer balancer = new LoadBalancer(0, new BackendServer[] { new BackendServer("127.0.0.1", ServerFixture.httpPort) }, false);
		balancer.start();
		try
		{
			// http reads until the connection closes, so this answer must end right after its
			// headers. Otherwise the 10 s read timeout throws.
			String r = http(balancer.getPort(), "HEAD /wt/files/a.txt HTTP/1.1\r\nHost: localhost\r\n\r\n");
			assertEquals("200", status(r));
			// The headers still give the 5-byte length of a.txt, even though no body follows.
			assertEquals("5", header(r, "Content-Length"));
			assertEquals("", body(r));
		}
		finally
		{
			balancer.close();
		}
	}

	@Test
	public void connectionCapAnswersBusy() throws Exception
	{
		HttpServer http = ServerFixture.start().getHttpServer();
		// Allows one connection and no queue wait. The finally block removes this exact text
		// again.
		ServerFixture.edit("server.xml", "</application-server>", "<max-http-connections value=\"1\" max-connections-queue-timeout=\"0\" />\n</application-server>");
		ServerFixture.start().forceCheckForUpdates();
		try
		{
			// Waits until no handler is running, so the held connection becomes the only one.
			waitForHandlers(http, 0);
			try (Socket held = new Socket("127.0.0.1", ServerFixture.httpPort))
			{
				held.setSoTimeout(10000);
				// The request line is sent without the blank line, so the handler stays busy on
				// this connection.
				held.getOutputStream().write("GET /wt/files/a.txt HTTP/1.0\r\n".getBytes());
				waitForHandlers(http, 1);
				String r = get("/wt/files/a.txt", "");
				// A second connection beyond the cap is answered with 503.
				assertEquals("503", status(r));
				// Sending the blank line completes the held request, which then gets the file.
				held.getOutputStream().write("\r\n".getBytes());
				assertEquals("hello", body(new String(held.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1)));
			}
		}
		finally
		{
			ServerFixture.edit("server.xml", "<max-http-connections value=\"1\" max-connections-queue-timeout=\"0\" />\n", "");
			ServerFixture.start().forceCheckForUpdates();
		}
	}

	private static void waitForHandlers(HttpServer http, int count) throws Exception
	{
		// Polls every 20 ms for up to 20 s. The assertion after the loop reports the count that
		// was actually reached.
		for (long end = System.currentTimeMillis() + 20000; http.runningHandlers != count && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertEquals(count, http.runningHandlers);
	}
}
