/*
 * Checks that classloader: URLs open a class-path resource, here a class file whose first four
 * bytes must read as the class-file magic 0xCAFEBABE, and throw IOException for a resource that is
 * absent.
 */
package com.dorbevel.protocol.classloader;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

import org.junit.Test;

public class HandlerTest
{
	static
	{
		// Runs before any classloader: URL is built, because the JDK searches these packages for
		// the protocol's Handler class when it first meets the scheme.
		System.setProperty("java.protocol.handler.pkgs", "com.dorbevel.protocol");
	}

	@Test
	public void readsAResourceOfTheContextClassLoader() throws Exception
	{
		URL url = new URL("classloader:/com/dorbevel/protocol/classloader/Handler.class");
		DataInputStream in = new DataInputStream(url.openStream());
		assertEquals(0xCAFEBABE, in.readInt());
		in.close();
	}

	@Test(expected = IOException.class)
	public void refusesAMissingResource() throws Exception
	{
		new URL("classloader:/no/such/resource.xml").openStream();
	}
}
