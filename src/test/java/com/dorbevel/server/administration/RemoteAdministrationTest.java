/*
 * The first test administers the shared fixture server through a remote ServerAdministrator. The
 * second launches a separate server process from a copied configuration with its ports, database
 * and admin login rewritten by replace. It then tells a restart apart by the start time that
 * startTime polls for. Each call of administrator opens a fresh remote context, so polling keeps
 * reconnecting while the launched server is down or restarting.
 */
package com.dorbevel.server.administration;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ServerFixture;

/**
 * Remote administration as an administrator's client does it: java:comp/ServerAdministrator looked up
 * over RMI as admin, then applications listed and deployed, a user added, data-source statistics read,
 * and a server of its own restarted and shut down.
 */
public class RemoteAdministrationTest
{
	@Test
	public void administratorDeploysAddsAUserAndReadsDataSources() throws Exception
	{
		ApplicationServer server = ServerFixture.start();
		Context context = ServerFixture.remoteContext("default", "admin", "admin");
		ApplicationServerAdministrator admin = (ApplicationServerAdministrator) context.lookup("java:comp/ServerAdministrator");
		assertEquals("default", admin.getDefaultApplicationName());
		assertFalse(admin.getApplicationNames().contains("pushed"));

		// An in-memory ear holding nothing but META-INF/application.xml, enough for deploy to read
		// a display name.
		ByteArrayOutputStream ear = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(ear))
		{
			out.putNextEntry(new JarEntry("META-INF/application.xml"));
			out.write("<application><display-name>Pushed application</display-name></application>".getBytes(StandardCharsets.UTF_8));
		}
		// The arguments are the archive bytes, the file name to store them under and the
		// application name used in later lookups.
		admin.deploy(ear.toByteArray(), "pushed.ear", "pushed");
		assertTrue(admin.getApplicationNames().contains("pushed"));
		assertEquals("Pushed application", admin.getApplication("pushed", null).getDisplayName());
		// Deploying also records the application in the fixture configuration's server.xml, so it
		// is part of the configuration read from then on.
		assertTrue(new String(Files.readAllBytes(new File(ServerFixture.config, "server.xml").toPath()), StandardCharsets.UTF_8)
			.contains("<application name=\"pushed\""));

		UserAdministrator users = admin.getDefaultApplication().getUserAdministrator();
		// The fourth argument is the password carol logs in with below, and membership in
		// administrators is what lets her look up the administrator.
		ExtensiveUserInfo carol = new ExtensiveUserInfo("carol", "Carol", "added remotely", "c4rol", Collections.singleton("administrators"));
		users.addUser(carol);
		users.updateUser(carol);
		Context carols = ServerFixture.remoteContext("default", "carol", "c4rol");
		assertNotNull(carols.lookup("java:comp/ServerAdministrator"));
		carols.close();

		DataSource source = (DataSource) server.getDefaultApplication().getContext().lookup("jdbc/DefaultDS");
		// A baseline taken over all data sources, so connections held elsewhere do not matter;
		// only the difference of one is checked.
		int used = used(admin);
		try (Connection connection = source.getConnection())
		{
			// One more while the connection is open, and back to the baseline once
			// try-with-resources closes it.
			assertEquals(used + 1, used(admin));
		}
		assertEquals(used, used(admin));
		context.close();
	}

	@Test
	public void serverOfItsOwnRestartsAndShutsDown() throws Exception
	{
		File root = Files.createTempDirectory("admin").toFile();
		File config = ServerFixture.copyConfig(root);
		int rmiPort = ServerFixture.freePort();
		// The launched server gets free HTTP, RMI and JMS ports so it cannot clash with the
		// fixture server running in this JVM.
		replace(new File(config, "http-web-site.xml"), "port=\"8888\"", "port=\"" + ServerFixture.freePort() + "\"");
		replace(new File(config, "rmi.xml"), "port=\"23791\"", "port=\"" + rmiPort + "\"");
		replace(new File(config, "jms.xml"), "port=\"9127\"", "port=\"" + ServerFixture.freePort() + "\"");
		// An in-memory H2 database, so the launched server writes no database files of its own.
		replace(new File(config, "data-sources.xml"), "jdbc:h2:./persistence/default", "jdbc:h2:mem:default");
		// Activates admin with password admin so administrator() can log in to the launched
		// server.
		replace(new File(config, "principals.xml"), "<user name=\"admin\" deactivated=\"true\">", "<user name=\"admin\" password=\"admin\">");
		File log = new File(root, "server.out");
		// The process output goes to server.out, which is read after the process ends.
		Process process = ServerFixture.launch(root, log);
		try
		{
			// A "before" of 0 accepts the first start time the server reports, after retrying
			// while it is still starting.
			long started = startTime(rmiPort, 0);
			administrator(rmiPort).restart("test");
			// The restart is seen once the reported start time differs from the first one.
			startTime(rmiPort, started);
			administrator(rmiPort).shutdown("test", false);
			// Shutdown must end the process within 30 seconds with exit code 0.
			assertTrue("still running", process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
		}
		finally
		{
			// Kills the process if any step failed; after a clean shutdown it has already exited.
			process.destroyForcibly();
		}
		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(output, output.contains("Restarting...") && output.contains("Shutting down..."));
	}

	/** The connections in use over all data sources of the global application. */
	static int used(ApplicationServerAdministrator admin) throws Exception
	{
		int used = 0;
		for (DataSourceRuntimeInfo info : admin.getDefaultApplication().getDataSourceInfo())
			used += info.getUsedConnections();
		return used;
	}

	static ApplicationServerAdministrator administrator(int rmiPort) throws Exception
	{
		// A new InitialContext per call, logging in as admin to the given RMI port on 127.0.0.1.
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
		env.put(Context.PROVIDER_URL, "ormi://127.0.0.1:" + rmiPort + "/");
		env.put(Context.SECURITY_PRINCIPAL, "admin");
		env.put(Context.SECURITY_CREDENTIALS, "admin");
		return (ApplicationServerAdministrator) new InitialContext(env).lookup("java:comp/ServerAdministrator");
	}

	/** The start time of the server on the port once it answers with one other than before. */
	static long startTime(int rmiPort, long before) throws Exception
	{
		Exception last = null;
		// Polls for up to 60 seconds. The 300-millisecond sleep is the loop's update step, so it
		// also follows a failed attempt while the server is unreachable.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(300))
		{
			try
			{
				// The statistics hold the start time under "startTime" as a Long, unboxed for the
				// comparison.
				long started = (Long) administrator(rmiPort).getStatistics().get("startTime");
				if (started != before)
					return started;
			}
			catch (Exception e)
			{
				// The last failure becomes the cause of the AssertionError if no new start time
				// ever appears.
				last = e;
			}
		}
		throw new AssertionError("no server with a new start time on " + rmiPort, last);
	}

	static void replace(File file, String from, String to) throws Exception
	{
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Failing when the text is missing means a changed configuration is caught here and not
		// left with the default port or URL; every occurrence is replaced.
		assertTrue(file + " has no " + from, text.contains(from));
		Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}
}
