/*
 * Reads server.xml through XMLApplicationServerConfig from fresh copies of config/, then stores
 * the server and reads it again to check that the stored file keeps what was read. Files are
 * edited as text before reading. The last case changes JVM-wide state (the xml.validate property,
 * XMLConfig.REWRITE_MISFORMED and System.in) and restores all three in finally.
 */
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
		// Creates missing parent directories, so an application can be written into a directory
		// that does not exist yet.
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
		// Renames the transaction log to tx.log and inserts a transaction-manager connector before
		// the web-site element, so both changes must survive the store below.
		write(serverXml, new String(Files.readAllBytes(serverXml.toPath()), StandardCharsets.UTF_8).replace("transaction.state", "tx.log")
			.replace("<web-site", "<transaction-manager-connector class=\"com.example.Connector\" />\n\t<web-site"));

		XMLApplicationServerConfig server = read(config);
		assertEquals("default", server.getDefaultApplicationConfig().getName());
		assertNotNull(server.getDefaultApplicationConfig().getUserManager().getUser("admin"));
		assertTrue(server.getApplicationConfigs().isEmpty());
		assertEquals(1, server.getSiteConfigs().size());
		// These are the unedited ports of config/, unlike the fixture's server, which moves them
		// to free ports.
		assertEquals(8888, ((XMLHttpSiteConfig) server.getSiteConfigs().get(0)).getPort());
		assertEquals(23791, server.getRMIServerConfig().getPort());
		assertEquals(9127, server.getJMSServerConfig().getPort());

		// an application added the way remote administration adds one, then the file written back
		server.addApplicationConfigReference(new ApplicationConfigReference(server.getURL(), "shop", "../applications/shop", false));
		// The reference's path is relative to the config directory, so it names
		// root/applications/shop, where application.xml was written above.
		server.store();

		XMLApplicationServerConfig again = read(config);
		assertEquals(1, again.getApplicationConfigs().size());
		ApplicationConfigReference shop = (ApplicationConfigReference) again.getApplicationConfigs().get(0);
		assertEquals("shop", shop.getName());
		// The reread reference loads its config from that application.xml: display name Shop, and
		// context root /shop for the module shop-web.
		assertTrue(shop.lazyLoading);
		assertEquals("Shop", shop.getConfig().getDisplayName());
		assertEquals("/shop", shop.getConfig().getContextRoot("shop-web"));
		assertEquals(1, again.getSiteConfigs().size());
		assertEquals(23791, again.getRMIServerConfig().getPort());
		assertEquals(9127, again.getJMSServerConfig().getPort());
		assertEquals(server.getTransactionTimeout(), again.getTransactionTimeout());
		assertEquals("com.example.Connector", again.getTransactionManagerConnector().getName());
		// The log path resolves against the config directory to root/persistence/tx.log; comparing
		// canonical paths ignores whether it is stored relative or with "..".
		assertEquals(new File(root, "persistence/tx.log").getCanonicalPath(), new File(again.getTransactionLogFile()).getCanonicalPath());
	}

	/** A redirect URL with an ampersand, and a logger whose properties stand on lines of their own, are read and stored back. */
	@Test
	public void redirectURLAndIndentedLoggerAreStoredAndReadBack() throws Exception
	{
		File config = ServerFixture.copyConfig(Files.createTempDirectory("config").toFile());
		File serverXml = new File(config, "server.xml");
		// The &amp; entity must be written back escaped, so that the reread value holds one plain
		// ampersand.
		write(serverXml, new String(Files.readAllBytes(serverXml.toPath()), StandardCharsets.UTF_8)
			.replace("<web-site", "<max-http-connections value=\"100\">http://busy.example/?a=1&amp;b=2</max-http-connections>\n\t<web-site")
			.replace("<rmi-config", "<logger class=\"com.example.Logger\">\n\t\t<property name=\"level\" value=\"5\" />\n\t</logger>\n\t<rmi-config"));
		read(config).store();
		assertEquals("http://busy.example/?a=1&b=2", read(config).getConnectionLimitRedirectURL());
		// For the logger only the stored text is checked, to see that its property line survived.
		assertTrue(new String(Files.readAllBytes(serverXml.toPath()), StandardCharsets.UTF_8).contains("name=\"level\""));
	}

	/** -validateXML sets xml.validate, -rewriteXML xml.rewrite: config/ passes the DTDs of META-INF, a misspelt attribute does not, and is rewritten on a yes. */
	@Test
	public void misformedFileIsRefusedWhenValidatingAndRewrittenOnYes() throws Exception
	{
		File config = ServerFixture.copyConfig(Files.createTempDirectory("config").toFile());
		File serverXml = new File(config, "server.xml");
		InputStream in = System.in;
		// Saved here and restored in finally, because the flag, the property and System.in are
		// shared by every test in the JVM.
		boolean rewrite = XMLConfig.REWRITE_MISFORMED;
		System.setProperty("xml.validate", "true");
		try
		{
			XMLConfig.REWRITE_MISFORMED = false;
			// With validation on, the unchanged copy of config/ must still pass.
			XMLApplicationServerConfig server = read(config);
			assertEquals(1, server.getSiteConfigs().size());
			assertEquals(23791, server.getRMIServerConfig().getPort());

			// replace changes every application-directory attribute into one the DTD does not
			// declare.
			write(serverXml, new String(Files.readAllBytes(serverXml.toPath()), StandardCharsets.UTF_8).replace("application-directory", "aplication-directory"));
			try
			{
				read(config);
				fail("an undeclared attribute passed validation");
			}
			catch (InstantiationException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("server.xml") && e.getMessage().contains("aplication-directory"));
			}

			XMLConfig.REWRITE_MISFORMED = true;
			// The "yes" on standard input answers the rewrite question, and the read then succeeds
			// on the rewritten file.
			System.setIn(new ByteArrayInputStream("yes\n".getBytes()));
			assertEquals(1, read(config).getSiteConfigs().size());
			String text = new String(Files.readAllBytes(serverXml.toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.contains("<web-site path=\"http-web-site.xml\" />") && !text.contains("aplication-directory"));
			XMLConfig.REWRITE_MISFORMED = false;
			// Reading once more with rewriting off shows that the rewritten file now passes
			// validation; otherwise it would throw InstantiationException.
			read(config);
		}
		finally
		{
			System.clearProperty("xml.validate");
			XMLConfig.REWRITE_MISFORMED = rewrite;
			System.setIn(in);
		}
	}
}
