package com.dorbevel.server;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * One server for the tests of a JVM: config/ copied into a temporary directory, on free ports, with an
 * in-memory database and an admin user whose password is "admin", started through launchCommandline.
 */
public class ServerFixture
{
	public static File root, config;
	public static int httpPort, rmiPort, jmsPort;
	private static ApplicationServer server;

	public static synchronized ApplicationServer start() throws Exception
	{
		if (server != null) return server;
		root = Files.createTempDirectory("server").toFile();
		config = copyConfig(root);
		httpPort = freePort();
		rmiPort = freePort();
		jmsPort = freePort();
		edit("http-web-site.xml", "port=\"8888\"", "port=\"" + httpPort + "\"");
		edit("rmi.xml", "port=\"23791\"", "port=\"" + rmiPort + "\"");
		edit("jms.xml", "port=\"9127\"", "port=\"" + jmsPort + "\"");
		edit("data-sources.xml", "jdbc:h2:./persistence/default", "jdbc:h2:mem:default;DB_CLOSE_DELAY=-1");
		edit("principals.xml", "<user name=\"admin\" deactivated=\"true\">", "<user name=\"admin\" password=\"admin\">");
		ApplicationServer.embeddedMode = true;
		ApplicationServer.initConsole();
		server = ApplicationServer.launchCommandline(new String[] { "-config", new File(config, "server.xml").getPath() });
		return server;
	}

	/** The project's config/ copied into root/config, with the persistence and applications directories beside it. */
	public static File copyConfig(File root) throws Exception
	{
		File config = new File(root, "config");
		Path from = new File("config").toPath();
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) files::iterator)
			{
				Path to = config.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		new File(root, "persistence").mkdirs();
		new File(root, "applications").mkdirs();
		return config;
	}

	/** Starts a server in its own process as a user does, on root/config/server.xml, its output going to out. */
	public static Process launch(File root, File out) throws Exception
	{
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-exports", "java.base/sun.security.action=ALL-UNNAMED",
			"-cp", System.getProperty("java.class.path"), ApplicationServer.class.getName(), "-config", "config/server.xml")
			.directory(root).redirectErrorStream(true).redirectOutput(out).start();
	}

	public static void edit(String file, String from, String to) throws Exception
	{
		Path p = new File(config, file).toPath();
		String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
		if (!text.contains(from)) throw new IllegalStateException(file + " has no " + from);
		Files.write(p, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	public static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** The status line's code and the body of a GET on the server's web-site. */
	public static String get(String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return code + " " + body;
	}

	/** A remote JNDI context on the server's RMI port, as a client program makes it. */
	public static Context remoteContext(String application, String user, String password) throws Exception
	{
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
		env.put(Context.PROVIDER_URL, "ormi://127.0.0.1:" + rmiPort + "/" + application);
		env.put(Context.SECURITY_PRINCIPAL, user);
		env.put(Context.SECURITY_CREDENTIALS, password);
		return new InitialContext(env);
	}
}
