package com.dorbevel.server;

import static org.junit.Assert.*;

import com.dorbevel.server.http.XMLHttpSiteConfig;
import com.dorbevel.xml.XMLConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ServerConfigTest
{
	private static XMLApplicationServerConfig read(File config) throws Exception
	{
		XMLApplicationServerConfig server = new XMLApplicationServerConfig();
		server.init(new File(config, "server.xml").toURI().toURL());
		return server;
	}

	private static void write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void serverXmlIsReadAndStoredBack() throws Exception
	{
		File root = Files.createTempDirectory("config").toFile();
		File config = ServerFixture.copyConfig(root);
		write(new File(root, "applications/shop/META-INF/application.xml"),
			"<application><display-name>Shop</display-name>"
			+ "<module><web><web-uri>shop-web</web-uri><context-root>/shop</context-root></web></module></application>");

		File serverXml = new File(config, "server.xml");
		write(serverXml, new String(Files.readAllBytes(serverXml.toPath()), StandardCharsets.UTF_8).replace("transaction.state", "tx.log")
			.replace("<web-site", "<transaction-manager-connector class=\"com.example.Connector\" />\n\t<web-site"));

		XMLApplicationServerConfig server = read(config);
		assertEquals("default", server.getDefaultApplicationConfig().getName());
		assertNotNull(server.getDefaultApplicationConfig().getUserManager().getUser("admin"));
		assertTrue(server.getApplicationConfigs().isEmpty());
		assertEquals(1, server.getSiteConfigs().size());
		assertEquals(8888, ((XMLHttpSiteConfig) server.getSiteConfigs().get(0)).getPort());
		assertEquals(23791, server.getRMIServerConfig().getPort());
		assertEquals(9127, server.getJMSServerConfig().getPort());

		// an application added the way remote administration adds one, then the file written back
		server.addApplicationConfigReference(new ApplicationConfigReference(server.getURL(), "shop", "../applications/shop", false));
		server.store();

		XMLApplicationServerConfig again = read(config);
		assertEquals(1, again.getApplicationConfigs().size());
		ApplicationConfigReference shop = (ApplicationConfigReference) again.getApplicationConfigs().get(0);
		assertEquals("shop", shop.getName());
		assertTrue(shop.lazyLoading);
		assertEquals("Shop", shop.getConfig().getDisplayName());
		assertEquals("/shop", shop.getConfig().getContextRoot("shop-web"));
		assertEquals(1, again.getSiteConfigs().size());
		assertEquals(23791, again.getRMIServerConfig().getPort());
		assertEquals(9127, again.getJMSServerConfig().getPort());
		assertEquals(server.getTransactionTimeout(), again.getTransactionTimeout());
		assertEquals("com.example.Connector", again.getTransactionManagerConnector().getName());
		assertEquals(new File(root, "persistence/tx.log").getCanonicalPath(), new File(again.getTransactionLogFile()).getCanonicalPath());
	}

	/** -validateXML sets xml.validate, -rewriteXML xml.rewrite; a file its DTD refuses is rewritten on a yes. */
	@Test
	public void misformedFileIsRefusedWhenValidatingAndRewrittenOnYes() throws Exception
	{
		File config = ServerFixture.copyConfig(Files.createTempDirectory("config").toFile());
		XMLApplicationServerConfig server = read(config);
		File rmi = new File(config, "rmi.xml");
		write(rmi, "<?xml version=\"1.0\"?>\n<!DOCTYPE rmi-server PUBLIC \"Orion RMI-server\" \"http://xmlns.oracle.com/ias/dtds/rmi-server.dtd\">\n"
			+ "<rmi-server port=\"23800\" prot=\"1\" />\n");
		assertEquals(23800, server.getRMIServerConfig().getPort());

		InputStream in = System.in;
		boolean rewrite = XMLConfig.REWRITE_MISFORMED;
		System.setProperty("xml.validate", "true");
		try
		{
			XMLConfig.REWRITE_MISFORMED = false;
			try
			{
				read(config).getRMIServerConfig();
				fail("an undeclared attribute passed validation");
			}
			catch (InstantiationException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("prot"));
			}

			XMLConfig.REWRITE_MISFORMED = true;
			System.setIn(new ByteArrayInputStream("yes\n".getBytes()));
			assertEquals(23800, read(config).getRMIServerConfig().getPort());
			String text = new String(Files.readAllBytes(rmi.toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.contains("port=\"23800\"") && !text.contains("prot"));
		}
		finally
		{
			System.clearProperty("xml.validate");
			XMLConfig.REWRITE_MISFORMED = rewrite;
			System.setIn(in);
		}
	}
}
