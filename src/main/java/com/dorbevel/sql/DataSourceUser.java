package com.dorbevel.sql;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;

import java.math.BigInteger;
import java.security.Permission;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * A user read from the users table of a DataSourceUserManager. Its groups come from the manager's
 * group membership table, read once and then kept, plus the manager's default groups; a password
 * change is written to the users table at once.
 */
public class DataSourceUser implements User {
	protected DataSourceUserManager manager;
	protected String name;
	protected String password;
	protected String description;
	protected String certificateIssuerDN;
	protected BigInteger certificateSerial;
	protected Locale locale;
	private Set groups;

	/**
	 * When the user was read, for the manager's staleness check; 0 when it never goes stale.
	 */
	public long fetchedTime;

	public DataSourceUser(DataSourceUserManager manager, String name, String password,
			String certificateIssuerDN, BigInteger certificateSerial, Locale locale, long fetchedTime) {
		this.manager = manager;
		this.name = name;
		this.password = password;
		this.certificateIssuerDN = certificateIssuerDN;
		this.certificateSerial = certificateSerial;
		this.locale = locale;
		this.fetchedTime = fetchedTime;
	}

	public String getName() {
		return name;
	}

	/**
	 * Passwords are stored as plain text; a user without one cannot log in.
	 */
	public boolean authenticate(String password) {
		return this.password != null && this.password.equals(password);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		try {
			Connection conn = manager.dataSource.getConnection();
			try {
				PreparedStatement ps = conn.prepareStatement("UPDATE " + manager.tableName + " SET "
					+ manager.passwordField + " = ? WHERE " + manager.usernameField + " = ?");
				ps.setString(1, password);
				ps.setString(2, name);
				ps.executeUpdate();
				ps.close();
			} finally {
				conn.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException("SQLException: " + e.getMessage());
		}
		this.password = password;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The Group objects of the membership table that the manager knows, and the default groups (as
	 * Group objects when known, else by name).
	 */
	public synchronized Set getGroups() {
		if (groups == null) {
			Set read = new HashSet();
			try {
				Set member = manager.getGroups(this);
				if (member != null)
					read.addAll(member);
			} catch (SQLException e) {
				throw new RuntimeException("SQLException: " + e.getMessage());
			}
			read.remove(null);
			for (Iterator i = manager.getDefaultGroups().iterator(); i.hasNext();) {
				String groupName = (String) i.next();
				Group group = manager.getGroup(groupName);
				read.add(group == null ? (Object) groupName : group);
			}
			groups = read;
		}
		return groups;
	}

	public boolean hasPermission(Permission permission) {
		for (Iterator i = getGroups().iterator(); i.hasNext();) {
			Object group = i.next();
			if (group instanceof Group && ((Group) group).hasPermission(permission))
				return true;
		}
		return false;
	}

	public boolean isMemberOf(Group group) {
		for (Iterator i = getGroups().iterator(); i.hasNext();) {
			Object member = i.next();
			String memberName = member instanceof Group ? ((Group) member).getName() : (String) member;
			if (memberName.equals(group.getName()))
				return true;
		}
		return false;
	}

	public synchronized void addToGroup(Group group) {
		try {
			manager.addToGroup(this, group);
		} catch (SQLException e) {
			throw new RuntimeException("SQLException: " + e.getMessage());
		}
		if (groups != null)
			groups.add(group);
	}

	public synchronized void removeFromGroup(Group group) {
		try {
			manager.removeFromGroup(this, group);
		} catch (SQLException e) {
			throw new RuntimeException("SQLException: " + e.getMessage());
		}
		if (groups != null)
			groups.remove(group);
	}

	public Locale getLocale() {
		return locale;
	}

	public String getCertificateIssuerDN() {
		return certificateIssuerDN;
	}

	public BigInteger getCertificateSerial() {
		return certificateSerial;
	}

	public boolean equals(Object o) {
		return o instanceof DataSourceUser && name.equals(((DataSourceUser) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
