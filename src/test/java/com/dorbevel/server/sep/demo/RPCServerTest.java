/*
 * Builds a second server from a copy of the config directory, with each edited port moved to a
 * free one, an in-memory database and an extension file naming RPCServerExtensionProvider, then
 * launches it as its own process. The test talks to the extension's line-based socket protocol:
 * two lookups and one invocation, each answered by one line. The process is stopped afterwards,
 * forcibly if it does not exit in time.
 */
package com.dorbevel.server.sep.demo;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

import com.dorbevel.server.ServerFixture;

/**
 * The RPC demo extension, named in a server's sep-config file: a second server process started from
 * a copy of config/ answers a lookup and an invocation on the extension's port.
 */
public class RPCServerTest
{
	@Test
	public void answersALookupAndAnInvocationOnItsPort() throws Exception
	{
		File root = Files.createTempDirectory("rpc").toFile();
		Path from = new File("config").toPath(), config = new File(root, "config").toPath();
		try (Stream<Path> files = Files.walk(from))
		{
			// Files.walk lists a directory before its contents, so each directory is copied
			// (created empty) before the files inside it.
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, config.resolve(from.relativize(p).toString()));
		}
		int rpcPort = ServerFixture.freePort();
		// Fresh ports keep the second process from binding ports another server may hold.
		edit(config, "http-web-site.xml", "\"8888\"", "\"" + ServerFixture.freePort() + "\"");
		edit(config, "rmi.xml", "\"23791\"", "\"" + ServerFixture.freePort() + "\"");
		edit(config, "jms.xml", "\"9127\"", "\"" + ServerFixture.freePort() + "\"");
		// The database moves to memory, so the copy writes no database files.
		edit(config, "data-sources.xml", "jdbc:h2:./persistence/default", "jdbc:h2:mem:default");
		edit(config, "server.xml", "<rmi-config", "<sep-config path=\"sep.xml\" />\n\t<rmi-config");
		Files.write(config.resolve("sep.xml"), ("<server-extension-providers><server-extension-provider name=\"RPC\" class=\""
			+ RPCServerExtensionProvider.class.getName() + "\"><property name=\"port\" value=\"" + rpcPort
			+ "\"/></server-extension-provider></server-extension-providers>").getBytes(StandardCharsets.UTF_8));
		new File(root, "persistence").mkdirs();
		File out = new File(root, "out.txt");
		Process server = ServerFixture.launch(root, out);
		try (Socket socket = connect(rpcPort, server, out))
		{
			socket.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			// A lookup request gives the command, the application and the name, one per line; the
			// reply is the object's id as a possibly negative integer.
			w.write("0\ndefault\njava:comp/ServerAdministrator\n");
			w.flush();
			String id = in.readLine();
			assertTrue(id, id.matches("-?\\d+"));
			w.write("0\ndefault\nno/such/name\n");
			w.flush();
			// An unbound name is answered with an empty line.
			assertEquals("", in.readLine());
			// Invokes the method on the id returned above; the expected line is the application
			// name after a leading 0.
			w.write("1\n" + id + "\ngetDefaultApplicationName\n0\n0\n");
			w.flush();
			assertEquals("0default", in.readLine());
		}
		finally
		{
			server.destroy();
			if (!server.waitFor(10, TimeUnit.SECONDS)) server.destroyForcibly();
		}
	}

	private static Socket connect(int port, Process server, File out) throws Exception
	{
		// Retries every 200 ms for up to 30 seconds and stops early once the process has exited;
		// ConnectException means nothing listens yet.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200))
		{
			if (!server.isAlive()) break;
			try
			{
				return new Socket("127.0.0.1", port);
			}
			catch (java.net.ConnectException e)
			{
			}
		}
		// The failure message carries the server's output; the return after fail is never reached
		// because fail throws.
		fail("no RPC server on port " + port + ": " + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
		return null;
	}

	private static void edit(Path config, String file, String from, String to) throws Exception
	{
		Path p = config.resolve(file);
		String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
		// The text must be present, so a changed configuration fails here instead of keeping the
		// old value; replace changes every occurrence.
		assertTrue(file + " has no " + from, text.contains(from));
		Files.write(p, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}
}
