/*
 * Runs the server as a child process from a copy of config/. In that copy the fixed ports are
 * moved to free ones, the data source is switched to in-memory H2, and sep-config loads
 * IIOPServerExtensionProvider on a free port. Once the output shows the extension has started, a
 * CORBA client binds, resolves and lists a new context in the root naming context. The finally
 * block destroys the ORB and the process, forcing the process down if it has not exited after ten
 * seconds.
 */
package com.oracle.iiop.server;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import com.dorbevel.server.ServerFixture;

/**
 * The IIOP extension, named in a server's sep-config file: a second server process started from a
 * copy of config/ serves its root naming context on the extension's port to a CORBA client.
 */
public class IIOPServerTest
{
	@Test
	public void servesItsRootNamingContextToACorbaClient() throws Exception
	{
		File root = Files.createTempDirectory("iiop").toFile();
		Path config = ServerFixture.copyConfig(root).toPath();
		int iiopPort = ServerFixture.freePort();
		// Each default port is swapped for a free one so this process does not clash with a
		// running server. edit fails if the literal is missing, so a changed default shows up
		// here.
		edit(config, "http-web-site.xml", "\"8888\"", "\"" + ServerFixture.freePort() + "\"");
		edit(config, "rmi.xml", "\"23791\"", "\"" + ServerFixture.freePort() + "\"");
		edit(config, "jms.xml", "\"9127\"", "\"" + ServerFixture.freePort() + "\"");
		edit(config, "data-sources.xml", "jdbc:h2:./persistence/default", "jdbc:h2:mem:default");
		// The sep-config element is inserted in front of rmi-config and points at the sep.xml
		// written next.
		edit(config, "server.xml", "<rmi-config", "<sep-config path=\"sep.xml\" />\n\t<rmi-config");
		Files.write(config.resolve("sep.xml"), ("<server-extension-providers><server-extension-provider name=\"IIOP\" class=\""
			+ IIOPServerExtensionProvider.class.getName() + "\"><property name=\"host\" value=\"127.0.0.1\"/><property name=\"port\" value=\""
			+ iiopPort + "\"/></server-extension-provider></server-extension-providers>").getBytes(StandardCharsets.UTF_8));
		File out = new File(root, "out.txt");
		Process server = ServerFixture.launch(root, out);
		ORB orb = null;
		try
		{
			String started = "IIOP server started on 127.0.0.1:" + iiopPort;
			String output = "";
			// Rereads the whole output file every 200 ms until the start message shows, the
			// process exits or 30 seconds pass.
			for (long end = System.currentTimeMillis() + 30000; !output.contains(started) && server.isAlive()
				&& System.currentTimeMillis() < end; Thread.sleep(200))
				output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			// The output is passed as the failure message, so a server that died or timed out
			// shows why.
			assertTrue(output, output.contains(started));

			Properties properties = new Properties();
			properties.put("org.omg.CORBA.ORBInitialHost", "127.0.0.1");
			properties.put("org.omg.CORBA.ORBInitialPort", String.valueOf(iiopPort));
			orb = ORB.init(new String[0], properties);
			NamingContextExt context = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
			context.bind_context(context.to_name("test"), context.new_context());
			assertNotNull(NamingContextExtHelper.narrow(context.resolve_str("test")));
			BindingListHolder list = new BindingListHolder();
			context.list(10, list, new BindingIteratorHolder());
			// Exactly one binding is expected: the fresh server's root context should hold only
			// the test context just bound.
			assertEquals(1, list.value.length);
			assertEquals("test", list.value[0].binding_name[0].id);
		}
		finally
		{
			if (orb != null) orb.destroy();
			server.destroy();
			if (!server.waitFor(10, TimeUnit.SECONDS)) server.destroyForcibly();
		}
	}

	private static void edit(Path config, String file, String from, String to) throws Exception
	{
		Path p = config.resolve(file);
		String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
		assertTrue(file + " has no " + from, text.contains(from));
		Files.write(p, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}
}
