package com.dorbevel.server.http;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbevel.server.ServerFixture;

/**
 * A web application the test writes (an application directory with four web modules, its classes
 * compiled here), deployed through server.xml and the server's update check, and asked over
 * sockets on 127.0.0.1: files, listings, servlets, filters, dispatch, sessions, logins, masks and
 * servlet chaining.
 */
public class WebApplicationTest
{
	/**
	 * The op parameter picks the behavior. fwd writes "lost" and then forwards, and the forward
	 * must discard it. inc writes "[", includes a.txt and /hello/in, then writes "]". sess counts
	 * requests in the session. Any other op prints the greeting, servlet path, path info, op and
	 * chain attribute. For example, /wt/hello/p/q?op=plain gives "Hi /hello /p/q plain ab". doPost
	 * delegates to doGet, so form posts take the same paths.
	 */
	private static final String HELLO = "import java.io.*; import javax.servlet.*; import javax.servlet.http.*;\n"
		+ "public class Hello extends HttpServlet {\n"
		+ " protected void doGet(HttpServletRequest q, HttpServletResponse r) throws IOException, ServletException {\n"
		+ "  String op = q.getParameter(\"op\");\n"
		+ "  if (\"fwd\".equals(op)) { r.getWriter().print(\"lost\"); q.getRequestDispatcher(\"/hello/f?op=plain\").forward(q, r); return; }\n"
		+ "  r.setContentType(\"text/plain\"); PrintWriter w = r.getWriter();\n"
		+ "  if (\"inc\".equals(op)) { w.print(\"[\"); w.flush(); q.getRequestDispatcher(\"/files/a.txt\").include(q, r);"
		+ " q.getRequestDispatcher(\"/hello/in?op=plain\").include(q, r); w.print(\"]\"); return; }\n"
		+ "  if (\"sess\".equals(op)) { HttpSession s = q.getSession(); Integer n = (Integer) s.getAttribute(\"n\");"
		+ " s.setAttribute(\"n\", n = Integer.valueOf(n == null ? 1 : n + 1)); w.print(\"n=\" + n); return; }\n"
		+ "  w.print(getInitParameter(\"greeting\") + \" \" + q.getServletPath() + \" \" + q.getPathInfo() + \" \" + op + \" \" + q.getAttribute(\"chain\"));\n"
		+ " }\n"
		+ " protected void doPost(HttpServletRequest q, HttpServletResponse r) throws IOException, ServletException { doGet(q, r); }\n}\n";

	/**
	 * Each filter instance appends its own mark to the chain request attribute and adds an X-Mark
	 * header before passing the request on. Filters a then b give chain "ab".
	 */
	private static final String MARK = "import java.io.*; import javax.servlet.*; import javax.servlet.http.*;\n"
		+ "public class Mark implements Filter {\n"
		+ " String mark;\n"
		+ " public void init(FilterConfig c) { mark = c.getInitParameter(\"mark\"); }\n"
		+ " public void doFilter(ServletRequest q, ServletResponse r, FilterChain c) throws IOException, ServletException {\n"
		+ "  Object chain = q.getAttribute(\"chain\"); q.setAttribute(\"chain\", (chain == null ? \"\" : chain) + mark);\n"
		+ "  ((HttpServletResponse) r).addHeader(\"X-Mark\", mark); c.doFilter(q, r);\n"
		+ " }\n public void destroy() {}\n}\n";

	private static final String CONSTRAINT = "<security-constraint><web-resource-collection><web-resource-name>p</web-resource-name>"
		+ "<url-pattern>/private/*</url-pattern></web-resource-collection><auth-constraint><role-name>staff</role-name></auth-constraint>"
		+ "</security-constraint><security-role><role-name>staff</role-name></security-role>";

	/**
	 * Maps the role staff to the group staff. In principals.xml ann is a member and bob is not,
	 * which leads to 200 for ann and 403 for bob.
	 */
	private static final String STAFF = "<orion-web-app><security-role-mapping name=\"staff\"><group name=\"staff\" /></security-role-mapping></orion-web-app>";

	/**
	 * Set only after deploy completes. A deploy that throws leaves it false, so a later call tries
	 * again.
	 */
	private static boolean deployed;
	/**
	 * Chosen once in deploy and written into the tunnel servlet's targetRoot. The tunnel test
	 * later listens on this port.
	 */
	private static int tunnelPort;

	/** Writes the application "webtest", adds it to server.xml and binds its modules on the web-site. */
	@BeforeClass
	public static synchronized void deploy() throws Exception
	{
		// start runs before the guard, so every caller gets a running server, even when the
		// application is already deployed.
		ServerFixture.start();
		if (deployed) return;
		tunnelPort = ServerFixture.freePort();
		File app = new File(ServerFixture.root, "applications/webtest");
		write(app, "META-INF/application.xml", "<application><display-name>webtest</display-name>" + module("web", "/wt") + module("basic", "/wb")
			+ module("form", "/wf") + module("masked", "/wm") + "</application>");
		write(app, "META-INF/orion-application.xml", "<orion-application><principals path=\""
			+ new File(app, "META-INF/principals.xml").getAbsolutePath() + "\" /></orion-application>");
		write(app, "META-INF/principals.xml", "<principals><groups><group name=\"staff\" /></groups><users>"
			+ "<user name=\"ann\" password=\"pw\"><group-membership group=\"staff\" /></user><user name=\"bob\" password=\"pw\" /></users></principals>");
		write(app, "web/WEB-INF/web.xml", "<web-app>" + filter("first", "a") + filter("second", "b") + filter("text", "t")
			+ "<filter-mapping><filter-name>first</filter-name><url-pattern>/hello/*</url-pattern></filter-mapping>"
			+ "<filter-mapping><filter-name>second</filter-name><url-pattern>/hello/*</url-pattern></filter-mapping>"
			+ "<filter-mapping><filter-name>text</filter-name><url-pattern>*.txt</url-pattern></filter-mapping>"
			+ "<servlet><servlet-name>hello</servlet-name><servlet-class>Hello</servlet-class>"
			+ "<init-param><param-name>greeting</param-name><param-value>Hi</param-value></init-param></servlet>"
			+ "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello/*</url-pattern></servlet-mapping>"
			+ "<servlet><servlet-name>tunnel</servlet-name><servlet-class>com.dorbevel.server.http.TunnelServlet</servlet-class><init-param>"
			+ "<param-name>targetRoot</param-name><param-value>http://127.0.0.1:" + tunnelPort + "/</param-value></init-param></servlet>"
			+ "<servlet-mapping><servlet-name>tunnel</servlet-name><url-pattern>/tunnel/*</url-pattern></servlet-mapping></web-app>");
		// Directory listings are allowed in this module. Responses of type text/xml are passed on
		// to the servlet named xsl.
		write(app, "web/WEB-INF/orion-web.xml", "<orion-web-app directory-browsing=\"allow\">"
			+ "<servlet-chaining mime-type=\"text/xml\" servlet-name=\"xsl\" /></orion-web-app>");
		write(app, "web/files/a.txt", "hello");
		write(app, "web/files/c d.txt", "spaced");
		write(app, "web/files/d.xml", "<?xml version=\"1.0\"?><?xml-stylesheet href=\"t.xsl\" type=\"text/xsl\"?><doc><item>apple</item></doc>");
		write(app, "web/files/t.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"html\" />"
			+ "<xsl:template match=\"/\"><p>Got <xsl:value-of select=\"/doc/item\" /></p></xsl:template></xsl:stylesheet>");
		write(app, "src/Hello.java", HELLO);
		write(app, "src/Mark.java", MARK);
		File classes = new File(app, "web/WEB-INF/classes");
		classes.mkdirs();
		// Finds the jar or directory that holds HttpServlet through its code source and uses it as
		// javac's class path. Hello and Mark have no package, which is why web.xml names them
		// bare.
		String api = new File(HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// run returns 0 only when both sources compiled. -nowarn keeps the raw types in HELLO from
		// filling the output.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-classpath", api, "-d", classes.getPath(),
			new File(app, "src/Hello.java").getPath(), new File(app, "src/Mark.java").getPath()));
		write(app, "basic/WEB-INF/web.xml", "<web-app>" + CONSTRAINT
			+ "<login-config><auth-method>BASIC</auth-method><realm-name>test</realm-name></login-config></web-app>");
		write(app, "form/WEB-INF/web.xml", "<web-app>" + CONSTRAINT + "<login-config><auth-method>FORM</auth-method><form-login-config>"
			+ "<form-login-page>/login.html</form-login-page><form-error-page>/error.html</form-error-page></form-login-config></login-config></web-app>");
		// Both login modules share the role mapping. Each private file names its module, so the
		// tests can tell "secret basic" from "secret form".
		for (String m : new String[] { "basic", "form" })
		{
			write(app, m + "/WEB-INF/orion-web.xml", STAFF);
			write(app, m + "/private/s.txt", "secret " + m);
		}
		write(app, "form/login.html", "<form method=\"POST\" action=\"j_security_check\"></form>");
		write(app, "form/error.html", "wrong login");
		write(app, "masked/WEB-INF/web.xml", "<web-app />");
		write(app, "masked/WEB-INF/orion-web.xml", "<orion-web-app><access-mask default=\"allow\"><ip-access ip=\"127.0.0.1\" mode=\"deny\" /></access-mask></orion-web-app>");
		write(app, "masked/m.txt", "masked");

		String apps = "";
		// Each "module:root" pair is split at ':' into a web-app binding for the web-site.
		for (String m : new String[] { "web:/wt", "basic:/wb", "form:/wf", "masked:/wm" })
			apps += "<web-app application=\"webtest\" name=\"" + m.split(":")[0] + "\" root=\"" + m.split(":")[1] + "\" />\n";
		ServerFixture.edit("http-web-site.xml", "</web-site>", apps + "</web-site>");
		ServerFixture.edit("server.xml", "</application-server>", "<application name=\"webtest\" path=\"../applications/webtest\" />\n</application-server>");
		// Forcing the update check applies the edited web-site and server.xml, so the modules are
		// served before deployed is set.
		ServerFixture.start().forceCheckForUpdates();
		deployed = true;
	}

	private static String module(String uri, String root)
	{
		return "<module><web><web-uri>" + uri + "</web-uri><context-root>" + root + "</context-root></web></module>";
	}

	private static String filter(String name, String mark)
	{
		return "<filter><filter-name>" + name + "</filter-name><filter-class>Mark</filter-class>"
			+ "<init-param><param-name>mark</param-name><param-value>" + mark + "</param-value></init-param></filter>";
	}

	static void write(File dir, String path, String text) throws Exception
	{
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The whole raw response to one request sent on a new connection. */
	static String http(int port, String request) throws Exception
	{
		// Every request uses a new connection. Under HTTP/1.0 the server closes it after the
		// reply, so readAllBytes ends there, and the 10 s timeout turns a hang into an exception.
		// ISO-8859-1 maps each byte to one char, which keeps lengths and offsets equal.
		try (Socket s = new Socket("127.0.0.1", port))
		{
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	static String get(int port, String path, String headers) throws Exception
	{
		// Each header in headers must end in CRLF. The final CRLF here ends the request head.
		return http(port, "GET " + path + " HTTP/1.0\r\n" + headers + "\r\n");
	}

	static String get(String path, String headers) throws Exception
	{
		return get(ServerFixture.httpPort, path, headers);
	}

	static String status(String response)
	{
		// Relies on the 9-char status prefix: "HTTP/1.0 200 OK" gives "200".
		return response.substring(9, 12);
	}

	static String body(String response)
	{
		// Everything after the first blank line.
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	static String header(String response, String name)
	{
		// The search is case-insensitive and line-anchored, and covers only the head. name goes
		// into the regex as is, and the first matching header wins. Any spaces after the colon are
		// skipped.
		Matcher m = Pattern.compile("(?im)^" + name + ": *([^\r\n]*)").matcher(response.substring(0, response.indexOf("\r\n\r\n")));
		return m.find() ? m.group(1) : null;
	}

	static String cookie(String response)
	{
		String c = header(response, "Set-Cookie");
		// Turns the first Set-Cookie into a Cookie request line, keeping the name=value before the
		// first ';'. The cookie must therefore carry at least one attribute after a ';'.
		return c == null ? null : "Cookie: " + c.substring(0, c.indexOf(';')) + "\r\n";
	}

	@Test
	public void staticFileIsServedNotModifiedOrNotFound() throws Exception
	{
		String r = get("/wt/files/a.txt", "");
		assertEquals("200", status(r));
		assertEquals("hello", body(r));
		assertEquals("text/plain", header(r, "Content-Type"));
		// Sending back the file's own Last-Modified gives 304, while an older date gives the full
		// file.
		assertEquals("304", status(get("/wt/files/a.txt", "If-Modified-Since: " + header(r, "Last-Modified") + "\r\n")));
		assertEquals("200", status(get("/wt/files/a.txt", "If-Modified-Since: Sat, 01 Jan 2000 00:00:00 GMT\r\n")));
		assertEquals("404", status(get("/wt/files/none.txt", "")));
	}

	@Test
	public void directoryIsListedWhereBrowsingIsAllowed() throws Exception
	{
		String r = get("/wt/files/", "");
		assertEquals("200", status(r));
		assertTrue(r, body(r).contains("HREF=\"/wt/files/a.txt\""));
		// each link reaches the file it lists
		Matcher link = Pattern.compile("HREF=\"(/wt/files/c[^\"]*)\"").matcher(body(r));
		assertTrue(r, link.find());
		assertEquals("spaced", body(get(link.group(1), "")));
		assertEquals("404", status(get("/WEB-INF/", "")));
	}

	@Test
	public void servletFromWebXmlGetsItsInitParameterAndMappedPaths() throws Exception
	{
		// "ab" in the expected body shows that filters first and second both ran, in mapping
		// order, before the servlet.
		assertEquals("Hi /hello /p/q plain ab", body(get("/wt/hello/p/q?op=plain", "")));
	}

	@Test
	public void filtersRunInMappingOrderBeforeServletsAndFiles() throws Exception
	{
		String r = get("/wt/hello/x", "");
		assertTrue(r, body(r).endsWith(" ab"));
		// Both filters add an X-Mark header, and header returns the first, so "a" shows that first
		// ran before second.
		assertEquals("a", header(r, "X-Mark"));
		r = get("/wt/files/a.txt", "");
		// Only the *.txt filter matches the static file, and it leaves the body unchanged.
		assertEquals("t", header(r, "X-Mark"));
		assertEquals("hello", body(r));
	}

	@Test
	public void includeAndForward() throws Exception
	{
		String r = get("/wt/hello/x?op=inc", "");
		// The pattern needs "[" then a.txt's "hello" then the included servlet line, then "]". The
		// included path info and anything after "ab" are left open.
		assertTrue(r, body(r).matches("\\[helloHi /hello /\\S+ plain ab\\S*\\]"));
		r = get("/wt/hello/x?op=fwd", "");
		assertEquals("200", status(r));
		assertEquals("/wt/hello/f", header(r, "Content-Location"));
		// The forward discards "lost", so the body starts with the output for /hello/f.
		assertTrue(r, body(r).startsWith("Hi /hello /f plain ab"));
	}

	@Test
	public void sessionIsKeptByItsCookie() throws Exception
	{
		String r = get("/wt/hello/x?op=sess", "");
		String cookie = cookie(r);
		assertTrue(r, cookie != null && cookie.contains("JSESSIONID="));
		assertEquals("n=1", body(r));
		// Sending the cookie back reaches the same session and the count rises. With no cookie, a
		// new session starts again at 1.
		assertEquals("n=2", body(get("/wt/hello/x?op=sess", cookie)));
		assertEquals("n=1", body(get("/wt/hello/x?op=sess", "")));
	}

	/** A header line of 254 bytes is stored with a length of 256, whose low byte is 0. */
	@Test
	public void headerNamesGoOnPastALineOf256Bytes() throws Exception
	{
		// The page prints each header name followed by a comma. The test expects the names in
		// upper case, in the order they were sent.
		write(new File(ServerFixture.root, "applications/webtest/web"), "names.jsp",
			"<% for (java.util.Enumeration e = request.getHeaderNames(); e.hasMoreElements();) out.print(e.nextElement() + \",\"); %>");
		String r = get("/wt/names.jsp", "X-Pad: " + "a".repeat(247) + "\r\nX-After: 1\r\n");
		assertTrue(r, body(r).contains("X-PAD,X-AFTER,"));
	}

	@Test
	public void basicLoginChecksPasswordAndRole() throws Exception
	{
		String r = get("/wb/private/s.txt", "");
		assertEquals("401", status(r));
		// The challenge carries the realm-name from login-config.
		assertEquals("Basic realm=\"test\"", header(r, "WWW-Authenticate"));
		r = get("/wb/private/s.txt", basic("ann:pw"));
		assertEquals("200", status(r));
		assertEquals("secret basic", body(r));
		// bob's password is right but he lacks staff, which gives 403. A wrong password for ann
		// gives 401.
		assertEquals("403", status(get("/wb/private/s.txt", basic("bob:pw"))));
		assertEquals("401", status(get("/wb/private/s.txt", basic("ann:bad"))));
	}

	static String basic(String credentials)
	{
		return "Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()) + "\r\n";
	}

	@Test
	public void formLoginRefusesAWrongPasswordThenReplaysTheRequest() throws Exception
	{
		// The first request gets the login page and starts the session that holds the original
		// request.
		String r = get("/wf/private/s.txt", "");
		String cookie = cookie(r);
		assertTrue(r, body(r).contains("j_security_check") && cookie != null);
		// A wrong password gets the form-error page.
		assertEquals("wrong login", body(post("/wf/j_security_check", cookie, "j_username=ann&j_password=bad")));
		// The right password replays the saved request for /private/s.txt, which returns the file.
		// The same cookie then opens the page directly.
		r = post("/wf/j_security_check", cookie, "j_username=ann&j_password=pw");
		assertEquals("200", status(r));
		assertEquals("secret form", body(r));
		assertEquals("secret form", body(get("/wf/private/s.txt", cookie)));
	}

	private static String post(String path, String headers, String form) throws Exception
	{
		// form.length() works as Content-Length only because the form is ASCII, one byte per char.
		return http(ServerFixture.httpPort, "POST " + path + " HTTP/1.0\r\n" + headers + "Content-Type: application/x-www-form-urlencoded\r\n"
			+ "Content-Length: " + form.length() + "\r\n\r\n" + form);
	}

	@Test
	public void accessMaskRefusesTheAddress() throws Exception
	{
		assertEquals("403", status(get("/wm/m.txt", "")));
	}

	@Test
	public void xmlIsChainedIntoTheXslServletByMimeType() throws Exception
	{
		String r = get("/wt/files/d.xml", "");
		assertEquals("200", status(r));
		// The file starts as text/xml, so it is chained to the xsl servlet. Its stylesheet turns
		// the item into HTML.
		assertEquals("text/html", header(r, "Content-Type"));
		assertEquals("<p>Got apple</p>", body(r).trim());
	}

	/** The tunnel servlet hands the raw request head, with Connection: Close, to its target and its raw reply back. */
	@Test
	public void tunnelServletRelaysTheRawRequestAndReply() throws Exception
	{
		// Listens on the port the tunnel servlet targets, on loopback with a backlog of 1. The 10
		// s accept timeout ends the thread if no relay ever arrives.
		try (ServerSocket target = new ServerSocket(tunnelPort, 1, InetAddress.getByName("127.0.0.1")))
		{
			target.setSoTimeout(10000);
			Thread t = new Thread(() -> {
				try (Socket s = target.accept())
				{
					StringBuilder head = new StringBuilder();
					InputStream in = s.getInputStream();
					// Reads one byte at a time until the blank line ending the head, then sends
					// that head back as the body of a 200 reply. Closing the socket ends the
					// relayed reply.
					for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0;)
						head.append((char) c);
					s.getOutputStream().write(("HTTP/1.0 200 OK\r\nX-Target: yes\r\n\r\n" + head).getBytes(StandardCharsets.ISO_8859_1));
				}
				catch (java.io.IOException e)
				{
				}
			});
			t.start();
			String r = get("/wt/tunnel/x?q=1", "X-Test: abc\r\n");
			// join is bounded, so a stuck target cannot hold the test beyond 10 s.
			t.join(10000);
			assertEquals("200", status(r));
			assertEquals("yes", header(r, "X-Target"));
			assertTrue(r, body(r).startsWith("GET /wt/tunnel/x?q=1 HTTP/1.0\r\n"));
			// The header name's case may change in the relay, so the check is lowercase. The
			// relayed head must end with the Connection: Close the servlet adds.
			assertTrue(r, body(r).toLowerCase().contains("\r\nx-test: abc\r\n") && body(r).endsWith("\r\nConnection: Close\r\n\r\n"));
		}
	}
}
