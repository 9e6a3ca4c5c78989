/*
 * Starts the shared fixture server and checks that a GET of the root page answers with status 200
 * and its running notice, and that a remote admin context finds jms/demoQueue.
 */
package com.dorbevel.server;

import static org.junit.Assert.*;

import javax.naming.Context;

import org.junit.Test;

public class ServerStartTest
{
	@Test
	public void startsServesAPageAndAnswersARemoteLookup() throws Exception
	{
		ApplicationServer server = ServerFixture.start();
		assertNotNull(server);
		String page = ServerFixture.get("/");
		assertTrue(page, page.startsWith("200 ") && page.contains("The server is running"));
		Context context = ServerFixture.remoteContext("default", "admin", "admin");
		assertNotNull(context.lookup("jms/demoQueue"));
		context.close();
	}
}
