/*
 * Builds user and group tables in an in-memory H2 database, exposes the data source through a
 * minimal JNDI made of proxies, and initialises DataSourceUserManager from properties that name
 * the source and the membership table. The manager's parent is a proxy that resolves one group, so
 * the test can check passwords and memberships read from the tables.
 */
package com.dorbevel.sql;

import static org.junit.Assert.*;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.Test;

public class DataSourceUserManagerTest
{
  /**
   * Static because the JNDI factory is created by class name from a system property, which leaves
   * no other way to hand it the bindings.
   */
  static final Map bindings = new HashMap();

  /**
   * JNDI for the test: lookup answers from bindings.
   */
  public static class TestContextFactory implements InitialContextFactory
  {
    public Context getInitialContext( Hashtable environment )
    {
      // Every lookup answers from bindings by the name's string form; every other Context method
      // returns null.
      return (Context) Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { Context.class },
        ( proxy, method, args ) -> method.getName().equals( "lookup" ) ? bindings.get( args[0].toString() ) : null );
    }
  }

  static Group group( final String name )
  {
    // Equality is by identity and hashCode by name; getName returns the name, and every other
    // method returns null.
    return (Group) Proxy.newProxyInstance( Group.class.getClassLoader(), new Class[] { Group.class },
      ( proxy, method, args ) -> method.getName().equals( "getName" ) ? name
        : method.getName().equals( "equals" ) ? Boolean.valueOf( proxy == args[0] )
        : method.getName().equals( "hashCode" ) ? Integer.valueOf( name.hashCode() ) : null );
  }

  @Test
  public void usersAndGroupsComeFromTables() throws Exception
  {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the
    // manager still finds the tables.
    DriverManagerDataSource source = new DriverManagerDataSource( "jdbc:h2:mem:users;DB_CLOSE_DELAY=-1" );
    Connection connection = source.getConnection();
    Statement statement = connection.createStatement();
    statement.execute( "CREATE TABLE users (username VARCHAR(40), password VARCHAR(40))" );
    statement.execute( "CREATE TABLE user_groups (username VARCHAR(40), groupname VARCHAR(40))" );
    statement.execute( "INSERT INTO users VALUES ('alice', 'secret')" );
    statement.execute( "INSERT INTO user_groups VALUES ('alice', 'staff')" );
    connection.close();
    bindings.put( "jdbc/Users", source );

    Properties properties = new Properties();
    properties.setProperty( "dataSource", "jdbc/Users" );
    properties.setProperty( "groupMembershipTableName", "user_groups" );
    properties.setProperty( "groupMembershipGroupField", "groupname" );
    DataSourceUserManager manager = new DataSourceUserManager();
    // The factory property is swapped only around init and then put back, so later tests see the
    // old value.
    String factory = System.getProperty( Context.INITIAL_CONTEXT_FACTORY );
    System.setProperty( Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName() );
    try
    {
      manager.init( properties );
    }
    finally
    {
      if ( factory == null )
        System.clearProperty( Context.INITIAL_CONTEXT_FACTORY );
      else
        System.setProperty( Context.INITIAL_CONTEXT_FACTORY, factory );
    }
    final Group staff = group( "staff" );
    // The parent answers getGroup only for staff, the one group name in the membership table.
    manager.setParent( (UserManager) Proxy.newProxyInstance( UserManager.class.getClassLoader(),
      new Class[] { UserManager.class },
      ( proxy, method, args ) -> method.getName().equals( "getGroup" ) && "staff".equals( args[0] ) ? staff : null ) );

    User alice = manager.getUser( "alice" );
    assertTrue( alice.authenticate( "secret" ) );
    assertFalse( alice.authenticate( "wrong" ) );
    assertTrue( alice.isMemberOf( staff ) );
    assertFalse( alice.isMemberOf( group( "admin" ) ) );
    assertNull( manager.getUser( "bob" ) );
  }
}
