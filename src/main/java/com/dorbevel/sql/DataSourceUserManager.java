/*
 * Keeps user accounts in a JDBC table reached through a JNDI-named DataSource, configured once by
 * init from a Properties object. Lookups by username or by certificate issuer and serial check the
 * in-memory users map first, then query the table, store each row found as a DataSourceUser
 * stamped with its fetch time, and hand off to the parent manager when the table has no match.
 * createUser and getUser pass usernames through toCase first, so cache keys and SQL parameters
 * follow the configured casing. Group membership uses an optional second table, and the group
 * methods do nothing or return null when it is not configured. Database work in the create,
 * lookup, remove and update methods is serialized on the manager itself, while the users map is
 * guarded by its own lock.
 */
package com.dorbevel.sql;

import com.dorbevel.security.AbstractUserManager;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.util.ObjectUtils;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This is an implementation of a UserManager that uses a JDBC data source
 * as it's persistent store.
 */
public class DataSourceUserManager extends AbstractUserManager
{
	/**
	 * The three modes that init can store in casing and that toCase switches on.
	 */
	private static final int CASING_SENSITIVE = 1;
	private static final int CASING_TOUPPER = 2;
	private static final int CASING_TOLOWER = 3;

	/**
	 * Set in init from a JNDI lookup; every method opens and closes its own connection from it.
	 */
	protected DataSource dataSource;
	protected boolean destroyed;
	protected String tableName;
	protected String usernameField;
	protected String passwordField;
	/**
	 * The issuer, serial and locale column names stay null unless configured, and a null name
	 * leaves that column out of reads and out of updateUserInfo.
	 */
	protected String certificateIssuerField;
	protected String certificateSerialField;
	protected String localeField;
	/**
	 * When true, lookups and group queries print trace lines to the console.
	 */
	protected boolean debug;

	/**
	 * A null value turns group membership off: getGroups returns null, and addToGroup and
	 * removeFromGroup return at once.
	 */
	protected String groupMembershipTableName;
	protected String groupMembershipUserField = "username";
	protected String groupMembershipGroupField = "group";

	/**
	 * Maps the cased username to its DataSourceUser; every access synchronizes on the map.
	 */
	protected Map users = new HashMap();
	/**
	 * Milliseconds, because getUser compares it against System.currentTimeMillis(). A negative
	 * value, the default, means cached users never expire.
	 */
	protected long stalenessTime = -1;
	protected int casing;

	/**
	 * Each invalid or missing required property surfaces as an InstantiationException, so a
	 * manager that returns from here has a data source and a casing mode.
	 */
	public void init(Properties properties)
		throws InstantiationException
	{
		String staleness = properties.getProperty("staleness");
		String casingString = properties.getProperty("casing");

		if (staleness != null)
		{
			try
			{
				// Parsed as an int even though the field is a long. For example, "60000" makes
				// cached users older than one minute reload from the table.
				stalenessTime = Integer.parseInt(staleness);
			}
			catch (NumberFormatException e)
			{
				throw new InstantiationException(
					"Invalid staleness value: '"
						+ staleness
						+ "', must be a valid integer");
			}
		}

		// With no casing property the mode is sensitive, and matching the mode name ignores case,
		// so "ToUpper" is accepted.
		if (casingString == null || casingString.equalsIgnoreCase("sensitive"))
		{
			casing = CASING_SENSITIVE;
		}
		else if (casingString.equalsIgnoreCase("toupper"))
		{
			casing = CASING_TOUPPER;
		}
		else if (casingString.equalsIgnoreCase("tolower"))
		{
			casing = CASING_TOLOWER;
		}
		else
			throw new InstantiationException("Unknown casing type: '" +
				casingString + "'");

		try
		{
			// Both the constructor and lookup can throw NamingException, which is rewrapped at the
			// end of this block.
			InitialContext ctx = new InitialContext();

			// Get the data source
			String dataSourceName = properties.getProperty("dataSource");

			if (dataSourceName == null)
				throw new InstantiationException("No dataSource specified");

			try
			{
				dataSource = (DataSource)ctx.lookup(dataSourceName);
			}
			catch(ClassCastException e)
			{
				// A JNDI object that is not a DataSource becomes a configuration error instead of
				// an unchecked cast failure.
				throw new InstantiationException("Not a valid DataSource at " + dataSourceName);
			}

			// "table" wins over "tableName", and "users" is used when neither is present.
			tableName = properties.getProperty("table", properties.getProperty("tableName",
				"users"));

			usernameField = properties.getProperty("usernameField",
				"username");

			passwordField = properties.getProperty("passwordField",
				"password");

			certificateIssuerField = properties.getProperty("certificateIssuerField",
				null);

			certificateSerialField = properties.getProperty("certificateSerialField",
				null);

			localeField = properties.getProperty("localeField",
				null);

			groupMembershipTableName = properties.getProperty("groupMembershipTableName");

			// These assignments replace the field initializers with null when the properties are
			// absent, which is why the same defaults are applied again after the debug flag.
			groupMembershipUserField = properties.getProperty("groupMembershipUsernameField");
			groupMembershipGroupField = properties.getProperty("groupMembershipGroupField");

			// The "...FieldName" properties take precedence when present

			if (properties.getProperty("groupMembershipUsernameFieldName") != null)
				groupMembershipUserField = properties.getProperty("groupMembershipUsernameFieldName");

			if (properties.getProperty("groupMembershipGroupFieldName") != null)
				groupMembershipGroupField = properties.getProperty("groupMembershipGroupFieldName");

			// Only the text "true", in any case, turns debugging on.
			debug = "true".equalsIgnoreCase(properties.getProperty("debug"));

			//set defaults in case nothing has been set above

			if (groupMembershipGroupField == null)
				groupMembershipGroupField = "group";

			if (groupMembershipUserField == null)
				groupMembershipUserField = "username";
		}
		catch(NamingException e)
		{
			throw new InstantiationException("NamingException: " + e.getMessage());
		}

		// Get default groups
		String defaultGroupString = properties.getProperty("defaultGroups");

		if (defaultGroupString != null)
		{
			// Both commas and spaces separate names, so "admin, staff" yields two groups, and
			// empty tokens are skipped.
			StringTokenizer st = new StringTokenizer(defaultGroupString, ", ");

			while (st.hasMoreElements())
			{
				addDefaultGroup(st.nextToken());
			}
		}
	}

	/**
	 * Has no group store of its own and answers only through the parent. getGroups calls this for
	 * each membership row, so with no parent its set holds null.
	 */
	public Group getGroup(String groupName)
	{
		if (parent != null)
		{
			return parent.getGroup(groupName);
		}

		return null;
	}

	/**
	 * Checks for an existing row and then inserts while holding the manager lock, so two creates
	 * on this instance cannot both pass the check. Only the username and password columns are
	 * written, and the returned user has no issuer, serial or locale.
	 */
	public User createUser(String username, String password)
		throws InstantiationException
	{
		username = toCase(username);

		DataSourceUser dsUser = null;
		try
		{
			Connection conn = dataSource.getConnection();
			try
			{
				synchronized(this)
				{
					// Get user info
					PreparedStatement stmt = conn.prepareStatement(
						"SELECT * FROM " + tableName + " WHERE " + usernameField + " = ?");
					stmt.setString(1, username);
					ResultSet rs = stmt.executeQuery();

					if (rs.next())
					{
						rs.close();
						stmt.close();
						// Both the result set and the statement are closed before throwing; the
						// finally block still closes the connection.
						throw new InstantiationException("User already exists");
					}

					rs.close();
					stmt.close();

					stmt = conn.prepareStatement(
						"INSERT INTO " + tableName + "(" + usernameField + ", " + passwordField + ") VALUES (?, ?)");

					stmt.setString(1, username);
					stmt.setString(2, password);
					stmt.executeUpdate();
					stmt.close();

					// The fetch time is stamped only when staleness is enabled. Otherwise 0 is
					// stored, and getUser never reads it because a negative stalenessTime skips
					// the age test.
					dsUser = new DataSourceUser(this, username, password, null, null, null, stalenessTime >= 0 ? System.currentTimeMillis() : 0);

					synchronized(users)
					{
						users.put(username, dsUser);
					}
				}
			}
			finally
			{
				try
				{
					conn.close();
				}
				catch(SQLException e) {}
			}
		}
		catch(SQLException e)
		{
			// Callers see an unchecked exception carrying only the SQL message.
			throw new RuntimeException("SQLException: " + e.getMessage());
		}

		return dsUser;
	}

	public User getUser(String username)
	{
		username = toCase(username);

		if (debug)
			System.out.println("DataSourceUserManager.getUser(" + username + ")");

		User user = null;

		synchronized (users)
		{
			user = (DataSourceUser)users.get(username);
		}

		// A cached user counts as fresh when fetchedTime is at least now minus stalenessTime. With
		// staleness 60000 and fetch at T, at T+59000 the bound is T-1000, so the cached user is
		// returned. At T+61000 the bound is T+1000, so the row is reloaded.
		if (user != null && 
			(stalenessTime < 0 || ((DataSourceUser)user).fetchedTime >= (System.currentTimeMillis() - stalenessTime)))
		{
			return user;
		}

		// Not loaded, get from DB
		Connection conn = null;
		try
		{
			conn = dataSource.getConnection();
			try
			{
				synchronized(this)
				{
					// Get user info
					PreparedStatement stmt = conn.prepareStatement(
						"SELECT * FROM " + tableName + " WHERE " + usernameField + "= ?");
					stmt.setString(1, username);
					ResultSet rs = stmt.executeQuery();

					if (rs.next())
					{
						// Here we have to create a new user
						String password = rs.getString(passwordField);
						String certificateIssuer = null;
						BigInteger serialNumber = null;
						Locale localeLocale = null;

						if (certificateIssuerField != null)
							certificateIssuer = rs.getString(certificateIssuerField);

						if (certificateSerialField != null)
						{
							String sserialNumber = rs.getString(certificateSerialField);

							// The serial is stored as decimal text. Text that is not a number
							// makes the BigInteger constructor throw NumberFormatException, which
							// propagates.
							if (sserialNumber != null)
								serialNumber = new BigInteger(sserialNumber);
						}

						if (localeField != null)
							localeLocale = ObjectUtils.toLocale(rs.getString(localeField));

						user = new DataSourceUser(this, username, password, certificateIssuer, serialNumber, localeLocale, (stalenessTime >= 0) ? System.currentTimeMillis() : 0);

						rs.close();
						stmt.close();

						synchronized(users)
						{
							// Replaces any stale entry under the same key.
							users.put(username, user);
						}
					}
					else
					{
						// Need to check if we have to get user from parent
						rs.close();
						stmt.close();

						if (parent != null)
						{
							// A user from the parent is returned without being put into this
							// cache.
							user = parent.getUser(username);
						}
					}
				}
			}
			finally
			{
				try
				{
					conn.close();
				}
				catch(SQLException e) {}
			}
		}
		catch(SQLException e)
		{
			if (debug)
			{
				System.err.println("SQLException in getUser(...):");
				e.printStackTrace();
			}
			throw new RuntimeException("SQLException: " + e.getMessage());
		}

		return user;
	}

	/**
	 * Removes the cached entry before deleting the row, so even when the delete fails the next
	 * getUser reads the table again. The name comes from user.getName() as it is, without toCase.
	 */
	public boolean remove(User user)
	{
		String username = user.getName();
		boolean res = false;

		if (username == null)
			return false;

		Connection conn = null;

		synchronized(users)
		{
			users.remove(username);
		}

		try
		{
			conn = dataSource.getConnection();
			try
			{
				synchronized(this)
				{

					// Delete user
					PreparedStatement stmt = conn.prepareStatement(
							"DELETE FROM " + tableName + " WHERE " + usernameField + "= ?");
					stmt.setString(1, username);

					// Reports true when at least one row was deleted.
					res = stmt.executeUpdate() == 0 ? false : true;
					stmt.close();
				}
			}
			finally
			{
				try
				{
					conn.close();
				}
				catch(SQLException e) {}
			}
		}
		catch(SQLException e)
		{
			throw new RuntimeException("SQLException: " + e.getMessage());
		}

		return res;
	}

	/**
	 * Rejects certificate values when either certificate column is unconfigured, then builds a SET
	 * clause from the configured columns in the fixed order issuer, serial, locale. Parameters are
	 * bound in that same order, so the two sequences must stay aligned. With only localeField set,
	 * the statement is "update users set locale = ? WHERE username = ?", with the locale at index
	 * 1 and the username at index 2.
	 */
	public void updateUserInfo(
		String username,
		String certificateIssuerDN,
		BigInteger certificateSerial,
		Locale locale)
	{
		if ((certificateIssuerDN != null || certificateSerial != null) &&
			(certificateIssuerField == null ||
				certificateSerialField == null))
				throw new UnsupportedOperationException("certificateIssuerField or certificateSerialField not specified");

		Connection conn = null;
		try
		{
			conn = dataSource.getConnection();

			synchronized(this)
			{
				boolean hasSet = false;
				StringBuffer sb = new StringBuffer();

				sb.append("update " + tableName + " set ");

				if (certificateIssuerField != null)
				{
					hasSet = true;
					sb.append(certificateIssuerField + " = ?");
				}

				if (certificateSerialField != null)
				{
					if (hasSet) sb.append(", ");
					hasSet = true;
					sb.append(certificateSerialField + " = ?");
				}

				if (localeField != null)
				{
					if (hasSet) sb.append(", ");
					hasSet = true;
					sb.append(localeField + " = ?");
				}

				// With no optional columns there is nothing to set and no statement is run; the
				// finally block still closes the connection.
				if (!hasSet)
					return;

				sb.append(" WHERE " + usernameField + " = ?");

				PreparedStatement ps = conn.prepareStatement(sb.toString());

				int pstatementCount = 1;

				if (certificateIssuerField != null)
				{
					// A null argument writes SQL NULL, so every configured column is overwritten,
					// including ones the caller passed as null.
					if (certificateIssuerDN == null)
						ps.setNull(pstatementCount++, Types.VARCHAR);
					else
						ps.setString(pstatementCount++, certificateIssuerDN);
				}

				if (certificateSerialField != null)
				{
					if (certificateSerial == null)
						ps.setNull(pstatementCount++, Types.VARCHAR);
					else
						ps.setString(pstatementCount++, certificateSerial.toString());
				}

				if (localeField != null)
				{
					if (locale == null)
						ps.setNull(pstatementCount++, Types.VARCHAR);
					else
						ps.setString(pstatementCount++, ObjectUtils.toString(locale));
				}

				// The username is bound as given, without toCase. Cached users are not updated
				// here.
				ps.setString(pstatementCount++, username);

			    ps.executeUpdate();
				ps.close();
			}
		}
		catch(SQLException e)
		{
			throw new RuntimeException("SQLException: " + e.getMessage());
		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			}catch(SQLException e) {}
		}
	}

	/**
	 * Without both certificate columns the lookup goes straight to the parent. The cache scan
	 * walks every cached user and does not check staleness.
	 */
	public User getUser(String certificateIssuerDN, BigInteger certificateSerial)
	{
		User user = null;

		if (certificateIssuerField == null || certificateSerialField == null)
			return parent != null ? parent.getUser(certificateIssuerDN, certificateSerial) : user;

		if (users != null)
		{
			synchronized(users)
			{
				Iterator it = users.values().iterator();
				while (it.hasNext())
				{
					user = (DataSourceUser)it.next();

					BigInteger userSerial = user.getCertificateSerial();
					if (userSerial != null && userSerial.equals(certificateSerial) &&
					    certificateIssuerDN.equals(user.getCertificateIssuerDN()))
					{
						return user;
					}
				}
			}
		}

		// No cached user matched
		user = null;

		// Not loaded, get from DB
		Connection conn = null;
		try
		{
			conn = dataSource.getConnection();

			synchronized(this)
			{
				// Get user info
				PreparedStatement stmt = conn.prepareStatement(
					"SELECT * FROM " + tableName + " WHERE " +
					certificateIssuerField + " = ? AND " + certificateSerialField + " = ?");
				stmt.setString(1, certificateIssuerDN);
				// Issuer and serial are matched as text, so the column must hold exactly
				// BigInteger.toString() of the serial.
				stmt.setString(2, certificateSerial.toString());
				ResultSet rs = stmt.executeQuery();

				if (rs.next())
				{
					// The cache key is the username as stored in the table, not passed through
					// toCase.
					String username = rs.getString(usernameField);

					// Here we have to create a new user
					String password = rs.getString(passwordField);
					Locale locale = null;

					if (localeField != null)
						locale = ObjectUtils.toLocale(rs.getString(localeField));

					user = new DataSourceUser(this, username, password,
							certificateIssuerDN, certificateSerial, locale,
							(stalenessTime >= 0) ? System.currentTimeMillis() : 0);

					rs.close();
					stmt.close();

					synchronized(users)
					{
						users.put(username, user);
					}
				}
				else
				{
					// Need to check if we have to get user from parent
					rs.close();
					stmt.close();

					if (parent != null)
					{
						user = parent.getUser(certificateIssuerDN, certificateSerial);
					}

				}
			}

		}
		catch(SQLException e)
		{
			throw new RuntimeException("SQLException: " + e.getMessage());
		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			}catch(SQLException e) {}
		}

		// Final fallback: whenever no user has been found and a parent exists, the parent's answer
		// is returned.
		if (user == null && parent != null)
		{
			return parent.getUser(certificateIssuerDN, certificateSerial);
		}

		return user;
	}

	/**
	 * Returns null rather than an empty set when no membership table is configured. Unlike the
	 * public methods, it lets SQLException propagate. Repeated group names collapse into one set
	 * element.
	 */
	protected Set getGroups(DataSourceUser user) throws SQLException
	{
		if (debug)
			System.out.println("Getting groups for " + user.getName() + "...");

		if (groupMembershipTableName == null)
		{
			if (debug)
				System.out.println("Groups for " + user.getName() + ": <none> (no groupMembershipTableName defined)");
			return null;
		}

		Connection conn = null;

		try
		{
			conn = dataSource.getConnection();

			PreparedStatement ps = conn.prepareStatement(
				"select " + groupMembershipGroupField +
				" from " + groupMembershipTableName +
				" where " + groupMembershipUserField + " = ?");

			ps.setString(1, user.getName());

			ResultSet rs = ps.executeQuery();

			Set response = new HashSet();

			while (rs.next())
			{
				// Column 1 is the only column selected, the group name, resolved to a Group
				// through getGroup.
				response.add(getGroup(rs.getString(1)));
			}

			rs.close();
			ps.close();

			if (debug)
				System.out.println("Groups for " + user.getName() + ": " + response);


			return response;
		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			}catch(SQLException e) {}
		}
	}

	/**
	 * Writes one membership row. With no membership table configured the call returns quietly.
	 */
	protected void addToGroup(DataSourceUser user, Group group) throws SQLException
	{
		if (groupMembershipTableName == null)
			return;

		Connection conn = null;

		try
		{
			conn = dataSource.getConnection();

			PreparedStatement ps = conn.prepareStatement(
				"insert into " + groupMembershipTableName +
					" (" + groupMembershipUserField + ", " + groupMembershipGroupField + ") values (?, ?)");

			ps.setString(1, user.getName());
			ps.setString(2, group.getName());

			ps.executeUpdate();
			ps.close();
		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			}catch(SQLException e) {}
		}
	}

	/**
	 * Deletes every row matching both the username and the group name; matching zero rows is not
	 * an error.
	 */
	protected void removeFromGroup(DataSourceUser user, Group group) throws SQLException
	{
		if (groupMembershipTableName == null)
			return;

		Connection conn = null;

		try
		{
			conn = dataSource.getConnection();

			PreparedStatement ps = conn.prepareStatement(
				"delete from " + groupMembershipTableName +
				" where " + groupMembershipUserField + " = ?" +
				" and " + groupMembershipGroupField + " = ?");

			ps.setString(1, user.getName());
			ps.setString(2, group.getName());

			ps.executeUpdate();
			ps.close();

		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			}catch(SQLException e) {}
		}
	}

	public int getUserCount()
	{
		Connection conn = null;

		try
		{
			conn = dataSource.getConnection();

			PreparedStatement ps = conn.prepareStatement(
				"select count(*) as numberOfUsers from " + tableName);

			ResultSet rs = ps.executeQuery();
			// count(*) returns exactly one row, so the cursor is advanced once and the aliased
			// column is read by name.
			rs.next();
			int result = rs.getInt("numberOfUsers");
			rs.close();
			ps.close();

			return result;
		}
		catch (SQLException e)
		{
			throw new RuntimeException("SQLException: " + e.getMessage());
		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			}
			catch (SQLException sqle) { }
		}
	}

	/**
	 * Pages on the client by stepping the cursor past skip rows, then collecting up to max users.
	 * There is no ORDER BY, so row order is whatever the database returns. A max of 0 or less
	 * yields an empty list.
	 */
	public List getUsers(int skip, int max)
	{
		Connection conn = null;

		try
		{
			conn = dataSource.getConnection();

			PreparedStatement ps = conn.prepareStatement(
				"select " + usernameField + " from " + tableName);

			ResultSet rs = ps.executeQuery();
			while (skip > 0 && rs.next())
			{
				skip--;
			}
			List result = new ArrayList();

			// Stops at the end of the result set, so fewer than max users can come back.
			while (max > 0 && rs.next())
			{
				// Each name goes through getUser, which applies toCase, may answer from the cache,
				// and may open a second connection while this one is still open.
				result.add(getUser(rs.getString(usernameField)));
				max--;
			}
			rs.close();
			ps.close();

			return result;
		}
		catch (SQLException e)
		{
			throw new RuntimeException("SQLException: " + e.getMessage());
		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			}
			catch (SQLException sqle) { }
		}
	}

	/**
	 * Scans for a character that needs changing and returns the same String when there is none.
	 * With toupper, "Alice" finds 'l' and becomes "ALICE", while "BOB" is returned unchanged.
	 * toUpperCase and toLowerCase use the default locale. In sensitive mode a null name comes back
	 * as null; the other modes call length() on it.
	 */
	public String toCase(String username)
	{
		switch (casing)
		{
			case CASING_TOUPPER:
				boolean lower = false;

				for (int i = 0; i < username.length(); i++)
				{
					if (Character.isLowerCase(username.charAt(i)))
					{
						lower = true;
						break;
					}
				}

				return lower ? username.toUpperCase() : username;

			case CASING_TOLOWER:
				boolean hasUpper = false;
				for (int i = 0; i < username.length(); i++)
				{
					if (Character.isUpperCase(username.charAt(i)))
					{
						hasUpper = true;
						break;
					}
				}

				return hasUpper ? username.toLowerCase() : username;

			default:
				return username;

		}
	}
}
