/*
 * Deploys a web application "jsp" on the shared running server and fetches JSP pages from it, each
 * test writing its own pages first. deploy writes the descriptors and TLD, compiles the Greet tag
 * class in memory into WEB-INF/classes, and registers the application in server.xml and the
 * web-site. It then pushes the file times forward and runs the update check. The tests write pages
 * into web, which deploy sets, and compare ServerFixture.get results of the form "status body".
 */
package com.dorbevel.server.http;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ServerFixture;

/**
 * JSP pages of a web module deployed on the running server at /jsp, fetched over HTTP: translation
 * and re-translation, a custom tag, include and forward, error pages.
 */
public class JSPTest
{
	/**
	 * Set by deploy to the web module directory. Every test writes its pages under it, so deploy
	 * must run first.
	 */
	static File web;

	/**
	 * doAfterBody prints "[body name]" times times to the enclosing writer, using the trimmed
	 * evaluated body. It returns SKIP_BODY, so the body is evaluated once. For example, name Bob,
	 * times 2 and body "Hi 2" give "[Hi 2 Bob][Hi 2 Bob]". An omitted times leaves 0 and prints
	 * nothing.
	 */
	static final String TAG = "package tags;\n"
		+ "import javax.servlet.jsp.tagext.BodyTagSupport;\n"
		+ "public class Greet extends BodyTagSupport {\n"
		+ "  private String name; private int times;\n"
		+ "  public void setName(String n) { name = n; }\n"
		+ "  public void setTimes(int t) { times = t; }\n"
		+ "  public int doAfterBody() throws javax.servlet.jsp.JspException {\n"
		+ "    try { for (int i = 0; i < times; i++) getPreviousOut().print(\"[\" + getBodyContent().getString().trim() + \" \" + name + \"]\"); }\n"
		+ "    catch (java.io.IOException e) { throw new javax.servlet.jsp.JspException(e.toString()); }\n"
		+ "    return SKIP_BODY;\n"
		+ "  }\n"
		+ "}\n";

	/**
	 * name is required and may be a runtime expression. times declares no rtexprvalue, so the
	 * pages give it literal values.
	 */
	static final String TLD = "<?xml version=\"1.0\"?>\n<taglib><tlib-version>1.0</tlib-version><jsp-version>1.2</jsp-version><short-name>g</short-name>\n"
		+ "<tag><name>greet</name><tag-class>tags.Greet</tag-class><body-content>JSP</body-content>\n"
		+ "<attribute><name>name</name><required>true</required><rtexprvalue>true</rtexprvalue></attribute>\n"
		+ "<attribute><name>times</name></attribute></tag></taglib>\n";

	@BeforeClass
	public static void deploy() throws Exception
	{
		ApplicationServer server = ServerFixture.start();
		File app = new File(ServerFixture.root, "applications/jsp");
		web = new File(app, "web");
		write(app, "META-INF/application.xml", "<?xml version=\"1.0\"?>\n<application><display-name>jsp</display-name>"
			+ "<module><web><web-uri>web</web-uri><context-root>/jsp</context-root></web></module></application>\n");
		write(web, "WEB-INF/web.xml", "<?xml version=\"1.0\"?>\n<web-app><display-name>jsp</display-name>"
			+ "<error-page><error-code>404</error-code><location>/nf.jsp</location></error-page>"
			+ "<error-page><exception-type>java.lang.ArithmeticException</exception-type><location>/err.jsp</location></error-page>"
			+ "<taglib><taglib-uri>http://example.org/greet</taglib-uri><taglib-location>greet.tld</taglib-location></taglib></web-app>\n");
		write(web, "WEB-INF/greet.tld", TLD);
		File classes = new File(web, "WEB-INF/classes");
		classes.mkdirs();
		// javac checks that a public class sits in a file of the same name, so the URI must end in
		// Greet.java.
		List<JavaFileObject> units = Arrays.asList(new SimpleJavaFileObject(URI.create("string:///tags/Greet.java"), JavaFileObject.Kind.SOURCE)
		{
			public CharSequence getCharContent(boolean ignore)
			{
				return TAG;
			}
		});
		// The compiler uses the test's own class path, so the javax.servlet.jsp types resolve.
		// call() is true only when compilation succeeded, and the class lands in
		// WEB-INF/classes/tags.
		assertTrue(ToolProvider.getSystemJavaCompiler().getTask(null, null, null,
			Arrays.asList("-classpath", System.getProperty("java.class.path"), "-d", classes.getPath()), null, units).call());

		ServerFixture.edit("server.xml", "</application-server>", "\t<application name=\"jsp\" path=\"" + app.getAbsolutePath() + "\" />\n</application-server>");
		ServerFixture.edit("http-web-site.xml", "</web-site>", "\t<web-app application=\"jsp\" name=\"web\" root=\"/jsp\" />\n</web-site>");
		// Pushing the modification times 2 s ahead makes the edited files newer than anything the
		// server last loaded, so checkForUpdates picks up the new application and binding.
		for (String f : new String[] { "server.xml", "http-web-site.xml" })
			new File(ServerFixture.config, f).setLastModified(System.currentTimeMillis() + 2000);
		server.checkForUpdates();
	}

	/**
	 * Creates missing parent directories and overwrites any earlier file, encoded as UTF-8.
	 */
	static void write(File dir, String path, String text) throws Exception
	{
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void pageIsTranslatedAndTranslatedAgainAfterAnEdit() throws Exception
	{
		// twice(21) prints 42, and the ArrayList prints as [a]. The JSP comment produces no
		// output, so the expected body is "Hello 42 [a]".
		String page = "<%@ page contentType=\"text/plain\" import=\"java.util.*\" %><%! int twice(int x) { return 2 * x; } %>"
			+ "<% List l = new ArrayList(); l.add(\"a\"); %>Hello <%= twice(21) %> <%= l %><%-- not sent --%>";
		write(web, "hello.jsp", page);
		assertEquals("200 Hello 42 [a]", ServerFixture.get("/jsp/hello.jsp"));
		write(web, "hello.jsp", page.replace("Hello", "Bye"));
		// The rewritten page gets a time 2 s ahead, so the server sees it as changed and
		// translates it again. The body then reads "Bye".
		new File(web, "hello.jsp").setLastModified(System.currentTimeMillis() + 2000);
		assertEquals("200 Bye 42 [a]", ServerFixture.get("/jsp/hello.jsp"));
	}

	@Test
	public void customTagWithAttributesAndBody() throws Exception
	{
		// Here the taglib is found by the TLD's path. The name attribute is an expression giving
		// "Bob", and the body "Hi <%= 1 + 1 %>" evaluates to "Hi 2".
		write(web, "tag.jsp", "<%@ taglib uri=\"/WEB-INF/greet.tld\" prefix=\"g\" %><g:greet name=\"<%= \"Bob\" %>\" times=\"2\">Hi <%= 1 + 1 %></g:greet>");
		assertEquals("200 [Hi 2 Bob][Hi 2 Bob]", ServerFixture.get("/jsp/tag.jsp"));
		// by the uri of web.xml's taglib map
		write(web, "tag2.jsp", "<%@ taglib uri=\"http://example.org/greet\" prefix=\"h\" %><h:greet name=\"Al\" times=\"1\">Yo</h:greet>");
		assertEquals("200 [Yo Al]", ServerFixture.get("/jsp/tag2.jsp"));
	}

	@Test
	public void utf8PageKeepsCharactersInATagBodyAndOutsideTheBasicPlane() throws Exception
	{
		write(web, "utf8.jsp", "<%@ page contentType=\"text/plain; charset=UTF-8\" %><%@ taglib uri=\"/WEB-INF/greet.tld\" prefix=\"g\" %>"
			+ "<%= \"\\uD83D\\uDE00\" %><g:greet name=\"x\" times=\"1\"><%= '\\u00e9' %><%= \"\\uD83D\\uDE00\" %></g:greet>");
		assertEquals("200 \uD83D\uDE00[\u00e9\uD83D\uDE00 x]", ServerFixture.get("/jsp/utf8.jsp"));
	}

	@Test
	public void includeAndForward() throws Exception
	{
		write(web, "part.jsp", "part=<%= request.getParameter(\"p\") %> <%= request.getRequestURI() %>");
		// The included page runs with the including request's URI, /jsp/sub/inc.jsp. The relative
		// ../part.jsp resolves against sub/, and the parameter value keeps its space.
		write(web, "sub/inc.jsp", "<%@ page contentType=\"text/plain\" %>A<jsp:include page=\"../part.jsp\" flush=\"true\"><jsp:param name=\"p\" value=\"x y\"/></jsp:include>B");
		// The forward drops the buffered "lost". The forwarded page sees its own URI,
		// /jsp/part.jsp.
		write(web, "fwd.jsp", "lost<jsp:forward page=\"/part.jsp\"><jsp:param name=\"p\" value=\"f\"/></jsp:forward>");
		assertEquals("200 Apart=x y /jsp/sub/inc.jspB", ServerFixture.get("/jsp/sub/inc.jsp"));
		assertEquals("200 part=f /jsp/part.jsp", ServerFixture.get("/jsp/fwd.jsp"));
	}

	@Test
	public void errorPagesAndTranslationError() throws Exception
	{
		// if (true) lets the throw compile without making the page's later generated code
		// unreachable. The errorPage directive sends the exception to err.jsp, and the response is
		// 200.
		write(web, "fail.jsp", "<%@ page errorPage=\"err.jsp\" %><% if (true) throw new IllegalStateException(\"boom\"); %>");
		write(web, "err.jsp", "<%@ page isErrorPage=\"true\" %>caught <%= exception.getMessage() %>");
		write(web, "nf.jsp", "none at <%= request.getAttribute(\"javax.servlet.error.request_uri\") %>");
		// div.jsp names no error page, so web.xml's ArithmeticException mapping sends it to
		// err.jsp with status 500.
		write(web, "div.jsp", "<% int zero = 0; out.print(1 / zero); %>");
		// Assigning a String to an int fails when the page is compiled, and the server answers 500
		// with "Error compiling /bad.jsp".
		write(web, "bad.jsp", "<% int x = \"a\"; %>");
		assertEquals("200 caught boom", ServerFixture.get("/jsp/fail.jsp"));
		// web.xml's error pages, by status and by exception type
		assertEquals("404 none at /jsp/missing.html", ServerFixture.get("/jsp/missing.html"));
		assertEquals("500 caught / by zero", ServerFixture.get("/jsp/div.jsp"));
		String bad = ServerFixture.get("/jsp/bad.jsp");
		assertTrue(bad, bad.startsWith("500 ") && bad.contains("Error compiling /bad.jsp"));
	}
}
