/*
 * Starts the shared test server, logs in remotely to the default application and looks up the
 * MBean server object, checking that the platform's own beans are registered and readable through
 * it.
 */
package com.dorbevel.server.jmx;

import static org.junit.Assert.*;

import java.util.List;

import javax.naming.Context;

import org.junit.Test;

import com.dorbevel.server.ServerFixture;

public class MBeanServerRemoteTest
{
	@Test
	public void remoteClientReadsThePlatformMBeans() throws Exception
	{
		ServerFixture.start();
		Context context = ServerFixture.remoteContext("default", "admin", "admin");
		MBeanServerRemote mbeans = (MBeanServerRemote) context.lookup("java:comp/MBeanServer");
		assertTrue(mbeans.getMBeanCount() > 0);
		assertTrue(mbeans.isRegistered("java.lang:type=Runtime"));
		List attributes = mbeans.getAttributes("java.lang:type=Runtime", new String[] { "VmName" });
		assertEquals(1, attributes.size());
		context.close();
	}
}
