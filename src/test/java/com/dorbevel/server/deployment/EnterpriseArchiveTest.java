/*
 * Builds a small enterprise archive with an application.xml and an orion-application.xml in a
 * copied configuration's applications directory, and registers it in server.xml. It then loads
 * that configuration with XMLApplicationServerConfig. Loading unpacks the archive and exposes its
 * modules, context root, remote flag, role mapping and user manager, which the test checks one by
 * one. put writes one UTF-8 entry at a time and closes it.
 */
package com.dorbevel.server.deployment;

import static org.junit.Assert.*;

import com.dorbevel.server.ApplicationConfigReference;
import com.dorbevel.server.ServerFixture;
import com.dorbevel.server.XMLApplicationServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class EnterpriseArchiveTest
{
	private static void put(ZipOutputStream zip, String name, String text) throws Exception
	{
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	@Test
	public void earNamedInServerXmlIsUnpackedAndReadWithItsModules() throws Exception
	{
		File root = Files.createTempDirectory("ear").toFile();
		File config = ServerFixture.copyConfig(root);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "applications/shop.ear"))))
		{
			put(zip, "META-INF/application.xml", "<?xml version=\"1.0\"?>\n<application>\n"
				+ "<display-name>Shop</display-name>\n"
				+ "<module><web><web-uri>shop-web.war</web-uri><context-root>/shop</context-root></web></module>\n"
				+ "<module><ejb>shop-ejb.jar</ejb></module>\n"
				+ "<module><java>shop-client.jar</java></module>\n"
				+ "<security-role><role-name>buyer</role-name></security-role>\n</application>\n");
			// Marks the EJB module remote and maps the buyer role to the administrators group;
			// both are read back in the assertions.
			put(zip, "META-INF/orion-application.xml", "<?xml version=\"1.0\"?>\n<orion-application>\n"
				+ "<ejb-module path=\"shop-ejb.jar\" remote=\"true\" />\n"
				+ "<security-role-mapping name=\"buyer\"><group name=\"administrators\" /></security-role-mapping>\n"
				+ "</orion-application>\n");
		}
		Path serverXml = new File(config, "server.xml").toPath();
		// Inserts the application element before the web-site element. The path is relative to the
		// config directory, so it names root/applications/shop.ear.
		Files.write(serverXml, new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8)
			.replace("<web-site", "<application name=\"shop\" path=\"../applications/shop.ear\" />\n\t<web-site").getBytes(StandardCharsets.UTF_8));

		XMLApplicationServerConfig server = new XMLApplicationServerConfig();
		server.init(serverXml.toUri().toURL());
		// The shop is expected as the first application config, wrapped in an
		// ApplicationConfigReference.
		EnterpriseArchive shop = ((ApplicationConfigReference) server.getApplicationConfigs().get(0)).getConfig();

		// The archive was unpacked into a directory named after it without the .ear extension.
		assertTrue(new File(root, "applications/shop/META-INF/application.xml").isFile());
		assertEquals("Shop", shop.getDisplayName());
		// Web modules are keyed by the war's name without its extension and map to the URI from
		// application.xml.
		assertEquals("shop-web.war", shop.getWebModules().get("shop-web"));
		assertEquals("/shop", shop.getContextRoot("shop-web"));
		assertEquals(1, shop.getEJBModules().size());
		assertTrue(((EJBModule) shop.getEJBModules().get(0)).isRemote());
		assertEquals("shop-client.jar", ((ClientModule) shop.getClientModules().get(0)).getPath());
		assertEquals("[administrators]", shop.getSecurityRole("buyer").getGroups().toString());
		// the deployment descriptor was copied from the archive to the deployment directory
		assertTrue(new File(root, "application-deployments/shop/orion-application.xml").isFile());
		// The archive brings no user manager of its own and shares the default application's.
		assertSame(server.getDefaultApplicationConfig().getUserManager(), shop.getUserManager());
	}
}
