/*
 * Loads principals from a private copy of the configuration's principals.xml through
 * XMLUserManager, then changes a password, activation and groups and adds a user. It stores the
 * result and reads the same file into a second manager, so only what survived the XML round trip
 * is checked.
 */
package com.dorbevel.server;

import static org.junit.Assert.*;

import com.dorbevel.security.User;
import com.dorbevel.server.rmi.RMIPermission;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class UserManagerTest
{
	/**
	 * The only property given is path, the file to load; each call builds an independent manager
	 * from the file's current contents.
	 */
	private static XMLUserManager read(File file) throws Exception
	{
		Properties properties = new Properties();
		properties.setProperty("path", file.getPath());
		XMLUserManager manager = new XMLUserManager();
		manager.init(properties);
		return manager;
	}

	@Test
	public void principalsAreReadAuthenticatedAddedAndStored() throws Exception
	{
		File file = new File(ServerFixture.copyConfig(Files.createTempDirectory("principals").toFile()), "principals.xml");
		XMLUserManager manager = read(file);

		User admin = manager.getUser("admin");
		// In the copied file admin is deactivated, so authentication fails whatever password is
		// given, including null.
		assertFalse("a deactivated user logged in", admin.authenticate(null));
		admin.setPassword("secret");
		((ApplicationServerUser) admin).setDeactivated(false);
		assertTrue(admin.authenticate("secret"));
		assertFalse(admin.authenticate("Secret"));
		assertTrue(admin.hasPermission(AdministrationPermission.INSTANCE));
		assertTrue(admin.hasPermission(new RMIPermission("login")));

		User anna = manager.createUser("anna", "pw");
		anna.addToGroup(manager.getGroup("administrators"));
		try
		{
			// A second createUser with an existing name throws IllegalArgumentException and adds
			// no user.
			manager.createUser("anna", "other");
			fail("a user was created twice");
		}
		catch (IllegalArgumentException e)
		{
		}
		manager.store();

		XMLUserManager again = read(file);
		// Two users, admin and anna: the refused duplicate was neither kept nor stored.
		assertEquals(2, again.getUserCount());
		assertTrue(again.getUser("admin").authenticate("secret"));
		assertTrue(again.getUser("anna").authenticate("pw"));
		assertFalse(again.getUser("anna").authenticate("secret"));
		assertTrue(again.getUser("anna").isMemberOf(again.getGroup("administrators")));
		// The anonymous user is read back without the administration permission.
		assertFalse(again.getAnonymousUser().hasPermission(AdministrationPermission.INSTANCE));
	}
}
