/*
 * Checks what the default application's rules admit for a user calling from a given address.
 * globalApplication parses a fresh copy of config/ on each call, so users created here stay local
 * to one test. role() joins SecurityRole mappings into one RuntimeSecurityRole, and the masked
 * cases check that an access mask limits only the role it was parsed into.
 */
package com.dorbevel.server;

import static org.junit.Assert.*;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.net.NetUtils;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.SecurityRole;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class AccessControlTest
{
	/**
	 * Address containers are lambdas that supply the caller's address: the loopback address for
	 * LOCAL and NetUtils.ZERO_ADDRESS for OTHER.
	 */
	private static final AddressContainer LOCAL = () -> InetAddress.getLoopbackAddress();
	private static final AddressContainer OTHER = () -> NetUtils.ZERO_ADDRESS;

	private static EnterpriseArchive globalApplication() throws Exception
	{
		File config = ServerFixture.copyConfig(Files.createTempDirectory("access").toFile());
		XMLApplicationServerConfig server = new XMLApplicationServerConfig();
		server.init(new File(config, "server.xml").toURI().toURL());
		// The cast to EnterpriseArchive gives access to the user manager and the namespace access
		// controller.
		return (EnterpriseArchive) server.getDefaultApplicationConfig();
	}

	private static RuntimeSecurityRole role(UserManager manager, SecurityRole... roles)
	{
		// The roles go into a HashSet, so their order means nothing and a role given twice counts
		// once.
		return new RuntimeSecurityRole(manager, new HashSet(Arrays.asList(roles)));
	}

	@Test
	public void namespaceAccessOfTheGlobalApplication() throws Exception
	{
		EnterpriseArchive global = globalApplication();
		User admin = global.getUserManager().getUser("admin");
		User anna = global.getUserManager().createUser("anna", "pw");
		NamespaceAccessController access = global.getNamespaceAccessController();

		assertTrue(access.hasReadAccess("jdbc/DefaultDS", anna, LOCAL));
		assertTrue(access.hasWriteAccess("jms/demoQueue", admin, LOCAL));
		assertFalse(access.hasWriteAccess("jms/demoQueue", anna, LOCAL));
		// A controller built with no rules refuses a read even to admin, so the grants above come
		// from the loaded configuration.
		assertFalse(new NamespaceAccessController().hasReadAccess("jdbc/DefaultDS", admin, LOCAL));
		StringWriter written = new StringWriter();
		access.writeXML(new PrintWriter(written), "");
		// The whole written text serves as the failure message if impliesAll="true" is missing.
		assertTrue(written.toString(), written.toString().contains("impliesAll=\"true\""));
	}

	@Test
	public void securityRolesGrantAndRefuse() throws Exception
	{
		UserManager manager = globalApplication().getUserManager();
		User admin = manager.getUser("admin");
		User anna = manager.createUser("anna", "pw");
		SecurityRole buyer = new SecurityRole("buyer");
		buyer.addUser("anna");

		assertTrue(role(manager, buyer).impliesUser(anna, LOCAL));
		assertFalse(role(manager, buyer).impliesUser(admin, LOCAL));
		// a role mapped to nobody stands for the group of its name
		assertTrue(role(manager, new SecurityRole("administrators")).impliesUser(admin, OTHER));
		assertFalse(role(manager, new SecurityRole("administrators")).impliesUser(anna, OTHER));

		// administrators from this host only, buyers from anywhere
		SecurityRole localAdmins = new SecurityRole("localAdmins");
		localAdmins.parseOrionXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream((
			"<security-role-mapping><group name=\"administrators\" /><access-mask default=\"deny\">"
			+ "<ip-access mode=\"allow\" ip=\"127.0.0.1\" netmask=\"255.255.255.255\" /></access-mask></security-role-mapping>").getBytes()))
			.getDocumentElement());
		RuntimeSecurityRole both = role(manager, buyer, localAdmins);
		// admin passes through localAdmins from LOCAL but is refused from OTHER, because buyer
		// holds only anna; anna passes from OTHER through buyer, which has no mask.
		assertTrue(both.impliesUser(admin, LOCAL));
		assertFalse(both.impliesUser(admin, OTHER));
		assertTrue(both.impliesUser(anna, OTHER));
	}

	private static SecurityRole mapping(String name, String mapping) throws Exception
	{
		SecurityRole role = new SecurityRole(name);
		// The text is parsed with a standard DOM builder, and its root element goes to
		// parseOrionXML.
		role.parseOrionXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(mapping.getBytes()))
			.getDocumentElement());
		return role;
	}

	@Test
	public void eachMaskedRoleKeepsItsOwnMask() throws Exception
	{
		UserManager manager = globalApplication().getUserManager();
		User admin = manager.getUser("admin");
		User anna = manager.createUser("anna", "pw");
		String local = "<ip-access mode=\"allow\" ip=\"127.0.0.1\" netmask=\"255.255.255.255\" /></access-mask></security-role-mapping>";
		SecurityRole localBuyers = mapping("localBuyers", "<security-role-mapping><user name=\"anna\" /><access-mask default=\"deny\">" + local);
		SecurityRole otherAdmins = mapping("otherAdmins", "<security-role-mapping><group name=\"administrators\" /><access-mask default=\"deny\">"
			+ "<ip-access mode=\"allow\" ip=\"0.0.0.0\" netmask=\"255.255.255.255\" /></access-mask></security-role-mapping>");
		RuntimeSecurityRole both = role(manager, localBuyers, otherAdmins);
		assertTrue(both.impliesUser(anna, LOCAL));
		assertTrue(both.impliesUser(admin, OTHER));

		SecurityRole buyer = new SecurityRole("buyer");
		buyer.addUser("anna");
		SecurityRole localEveryone = mapping("localEveryone", "<security-role-mapping impliesAll=\"true\"><access-mask default=\"deny\">" + local);
		// impliesAll admits any user, admin included, but only within its mask; from OTHER the
		// deny default holds, and buyer does not hold admin.
		assertTrue(role(manager, buyer, localEveryone).impliesUser(admin, LOCAL));
		assertFalse(role(manager, buyer, localEveryone).impliesUser(admin, OTHER));

		// the run-as identity of a role is refused from an address the role's mask does not allow
		assertFalse(role(manager, localBuyers).impliesUser(new RoleUser(localBuyers), OTHER));
	}
}
