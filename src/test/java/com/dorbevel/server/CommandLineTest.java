/*
 * Runs ApplicationServer in a child VM for each case, each in a fresh temporary directory, and
 * feeds its standard input before checking its merged output and exit code. The install case runs
 * twice on one copy of config/, so the second run sees what the first left behind.
 */
package com.dorbevel.server;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The server's command line as a user runs it, each in its own VM and working directory: -install,
 * -version and a -config path that does not exist.
 */
public class CommandLineTest
{
	@Test
	public void installAsksThePasswordTwiceAndActivatesTheAdmin() throws Exception
	{
		File root = Files.createTempDirectory("install").toFile();
		Path from = new File("config").toPath(), config = new File(root, "config").toPath();
		try (Stream<Path> files = Files.walk(from))
		{
			// Files.walk lists a directory before its contents, and Files.copy of a directory
			// creates it empty, so every parent exists before its files are copied.
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, config.resolve(from.relativize(p).toString()));
		}
		Path principals = config.resolve("principals.xml"), notes = new File(root, "notes.txt").toPath();
		// This file has CRLF line ends and must come out with the platform's line separator after
		// -install.
		Files.write(notes, "a\r\nb\r\n".getBytes(StandardCharsets.UTF_8));
		String before = read(principals);

		assertTrue(run(root, "one\ntwo\n", 0, "-config", "config/server.xml", "-install").contains("Password mismatch"));
		// A mismatch still exits with 0 and leaves principals.xml unchanged.
		assertEquals(before, read(principals));

		assertTrue(run(root, "s3cret\ns3cret\n", 0, "-config", "config/server.xml", "-install").contains("Installation done"));
		String after = read(principals);
		// The admin entry must carry the typed password, and no "deactivated" may remain anywhere
		// in the file.
		assertTrue(after, after.contains("<user name=\"admin\" password=\"s3cret\">") && !after.contains("deactivated"));
		assertEquals("a" + System.lineSeparator() + "b" + System.lineSeparator(), read(notes));
	}

	@Test
	public void versionPrintsTheBannerOnly() throws Exception
	{
		File root = Files.createTempDirectory("version").toFile();
		assertEquals(ApplicationServer.INFO, run(root, "", 0, "-version").trim());
	}

	@Test
	public void aConfigThatDoesNotExistEndsTheVMWithAnError() throws Exception
	{
		File root = Files.createTempDirectory("noconfig").toFile();
		String output = run(root, "", 1, "-config", "nosuch/server.xml");
		assertTrue(output, output.contains("Error starting the server from nosuch/server.xml"));
	}

	/** Runs ApplicationServer.main in a new VM in dir, with input on its standard input; returns its output. */
	private static String run(File dir, String input, int exitCode, String... args) throws Exception
	{
		// Six fixed words come first: the java launcher, an export of the JDK-internal
		// sun.security.action package to class-path code, the test's class path and the main
		// class; the server's arguments follow from index 6.
		String[] command = new String[6 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "--add-exports";
		command[2] = "java.base/sun.security.action=ALL-UNNAMED";
		command[3] = "-cp";
		command[4] = System.getProperty("java.class.path");
		command[5] = ApplicationServer.class.getName();
		System.arraycopy(args, 0, command, 6, args.length);
		File out = File.createTempFile("server", ".out");
		out.deleteOnExit();
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing stdin gives the server end of stream after the input, so a prompt beyond it does
		// not wait for more.
		process.getOutputStream().close();
		// A VM still running after 60 s is killed, and its output so far becomes the failure
		// message.
		if (!process.waitFor(60, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			fail("no exit: " + read(out.toPath()));
		}
		String output = read(out.toPath());
		assertEquals(output, exitCode, process.exitValue());
		return output;
	}

	private static String read(Path path) throws Exception
	{
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}
}
