/*
 * Checks the server's container-managed source against a plain connection to the same database.
 * Work done in a transaction is seen by the plain connection only after commit and is discarded on
 * rollback. After the transaction ends, the same connection commits each statement at once.
 */
package com.dorbevel.sql;

import static org.junit.Assert.*;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransactionManager;
import com.dorbevel.server.ServerFixture;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.sql.DataSource;

import org.junit.Test;

public class OrionCMTDataSourceTest
{
	private static void insert(Connection connection, int id) throws SQLException
	{
		connection.createStatement().executeUpdate("INSERT INTO cmt_test VALUES (" + id + ")");
	}

	private static String ids(Connection connection) throws SQLException
	{
		ResultSet rs = connection.createStatement().executeQuery("SELECT id FROM cmt_test ORDER BY id");
		// Builds the ids in order, each followed by a space; for example, rows 1 and 3 give "1 3
		// ".
		String ids = "";
		while (rs.next()) ids += rs.getInt(1) + " ";
		return ids;
	}

	/** The server's CMT source (ejb-location of data-sources.xml): emulated XA in a transaction, auto-commit outside. */
	@Test
	public void connectionIsEnlistedCommittedAndRolledBack() throws Exception
	{
		ApplicationServer server = ServerFixture.start();
		ApplicationServerTransactionManager manager = server.getTransactionManager();
		Context context = server.getDefaultApplication().getContext();
		DataSource cmt = (DataSource) context.lookup("jdbc/DefaultEJBDS");
		assertTrue(cmt instanceof OrionCMTDataSource);
		Connection plain = ((DataSource) context.lookup("jdbc/DefaultDS")).getConnection();
		plain.createStatement().execute("CREATE TABLE cmt_test (id INT)");
		try
		{
			manager.begin();
			Connection connection = cmt.getConnection();
			insert(connection, 1);
			assertEquals("", ids(plain));
			connection.close();
			manager.commit();
			assertEquals("1 ", ids(plain));

			manager.begin();
			connection = cmt.getConnection();
			insert(connection, 2);
			manager.rollback();
			assertEquals("1 ", ids(plain));

			// The transaction has ended, so this insert commits at once and the plain connection
			// sees it.
			insert(connection, 3);
			assertEquals("1 3 ", ids(plain));
			connection.close();
		}
		finally
		{
			// Dropping the table in finally lets the test create it again in the same server.
			plain.createStatement().execute("DROP TABLE cmt_test");
			plain.close();
		}
	}
}
