/*
 * Runs a separately launched server from a fresh copy of the configuration and checks that the
 * global application's user manager, backed by a users table, decides logins for a deployed
 * application's protected page. The test rewrites ports and the data source in the copy, adds the
 * user manager and a one-module application, and starts the process. It then polls the page until
 * the server answers. The first answer must be 401, tina's password must give 200, and a wrong
 * password must give 401 again.
 */
package com.dorbevel.server.http;

import static com.dorbevel.server.http.ClusteredSessionTest.edit;
import static com.dorbevel.server.http.ClusteredSessionTest.write;
import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

import com.dorbevel.server.ServerFixture;

/**
 * A server process whose global application (config/application.xml) has a user-manager over a users table:
 * a user of that table logs in to a protected page of a deployed application that has no principals of its own.
 */
public class GlobalUserManagerTest
{
	@Test(timeout = 120000)
	public void deployedApplicationUsesTheGlobalUserManagerChain() throws Exception
	{
		File root = Files.createTempDirectory("usermanager").toFile();
		ServerFixture.copyConfig(root);
		int http = ServerFixture.freePort();
		// Each edit swaps a fixed default port in the copied config for a port from freePort, so
		// the launched process binds ports that are not in use.
		edit(root, "http-web-site.xml", "port=\"8888\"", "port=\"" + http + "\"");
		edit(root, "http-web-site.xml", "</web-site>", "<web-app application=\"ua\" name=\"web\" root=\"/ua\" /></web-site>");
		edit(root, "rmi.xml", "port=\"23791\"", "port=\"" + ServerFixture.freePort() + "\"");
		edit(root, "jms.xml", "port=\"9127\"", "port=\"" + ServerFixture.freePort() + "\"");
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, and INIT
		// runs on every connection. Its DELETE before the INSERT leaves exactly one row, tina/pw,
		// however often it runs. The Java text \\; becomes \; in the URL, which H2 reads as a
		// statement separator inside INIT instead of a URL setting separator.
		edit(root, "data-sources.xml", "jdbc:h2:./persistence/default", "jdbc:h2:mem:default;DB_CLOSE_DELAY=-1;INIT="
			+ "CREATE TABLE IF NOT EXISTS users (username VARCHAR(40), password VARCHAR(40))\\;DELETE FROM users\\;INSERT INTO users VALUES ('tina', 'pw')");
		// The user manager gets its data source by the name jdbc/DefaultDS.
		edit(root, "application.xml", "</orion-application>", "<user-manager class=\"com.dorbevel.sql.DataSourceUserManager\">"
			+ "<property name=\"dataSource\" value=\"jdbc/DefaultDS\" /></user-manager></orion-application>");
		edit(root, "server.xml", "<web-site ", "<application name=\"ua\" path=\"../app\" /><web-site ");
		write(root, "app/META-INF/application.xml", "<application><display-name>ua</display-name>"
			+ "<module><web><web-uri>web</web-uri><context-root>/ua</context-root></web></module></application>");
		write(root, "app/web/WEB-INF/web.xml", "<web-app><security-constraint><web-resource-collection><web-resource-name>p</web-resource-name>"
			+ "<url-pattern>/private/*</url-pattern></web-resource-collection><auth-constraint><role-name>staff</role-name></auth-constraint>"
			+ "</security-constraint><login-config><auth-method>BASIC</auth-method></login-config>"
			+ "<security-role><role-name>staff</role-name></security-role></web-app>");
		// The role staff is granted to the user tina by name, and tina exists only in the users
		// table.
		write(root, "app/web/WEB-INF/orion-web.xml", "<orion-web-app><security-role-mapping name=\"staff\"><user name=\"tina\" />"
			+ "</security-role-mapping></orion-web-app>");
		write(root, "app/web/private/s.txt", "secret");
		Process server = ServerFixture.launch(root, new File(root, "out.log"));
		try
		{
			int code = 0;
			// status gives 0 while the connection fails, so the loop retries, sleeping 200 ms
			// after each attempt. It stops at the first real status or after 60 s, and code then
			// stays 0 and the next assertion fails.
			for (long end = System.currentTimeMillis() + 60000; code == 0 && System.currentTimeMillis() < end; Thread.sleep(200))
				code = status(http, null);
			assertEquals(401, code);
			assertEquals(200, status(http, "tina:pw"));
			assertEquals(401, status(http, "tina:bad"));
		}
		finally
		{
			// destroy ends the launched process even when an assertion failed.
			server.destroy();
		}
	}

	/** The status of a GET of the protected page, 0 while the server does not answer. */
	static int status(int port, String credentials) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ua/private/s.txt").openConnection();
		if (credentials != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
		try
		{
			// getResponseCode returns 4xx codes such as 401 without throwing. An IOException here
			// means the server is not yet accepting connections.
			return c.getResponseCode();
		}
		catch (java.io.IOException e)
		{
			return 0;
		}
	}
}
