/*
 * Holds a permission's class name, name and actions as strings and builds the
 * java.security.Permission from them by reflection when asked, loading the class through the
 * caller's loader. Failures to find the class, find a fitting constructor, run it, access it or
 * cast the result come back as InstantiationException with a message naming the class.
 */
package com.dorbevel.security;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

/**
 * A permission given by class name, name and actions, as the administration clients send them.
 */
public class PermissionDescriptor
{
  private String className;
  private String name;
  private String actions;

  public PermissionDescriptor( String className, String name, String actions )
  {
    this.className = className;
    this.name = name;
    this.actions = actions;
  }

  /**
   * Creates the permission through its (name, actions), (name) or no-argument constructor,
   * whichever fits the values given.
   */
  public Permission getPermission( ClassLoader loader ) throws InstantiationException
  {
    try
    {
      // Passing true runs the class's static initializer as it loads; the given loader decides
      // where the class is looked up.
      Class type = Class.forName( className, true, loader );
      Object permission;
      // Actions win over name: with name null and actions "read", the (String, String) constructor
      // still runs and receives null as the name.
      if ( actions != null )
        permission = type.getConstructor( new Class[] { String.class, String.class } ).newInstance( new Object[] { name, actions } );
      else if ( name != null )
        permission = type.getConstructor( new Class[] { String.class } ).newInstance( new Object[] { name } );
      else
        permission = type.getConstructor( new Class[0] ).newInstance( new Object[0] );
      // A class with a fitting constructor that is not a Permission fails at this cast, and the
      // ClassCastException becomes the message below.
      return (Permission)permission;
    }
    catch ( ClassNotFoundException e )
    {
      throw new InstantiationException( "Permission class '" + className + "' not found" );
    }
    catch ( NoSuchMethodException e )
    {
      throw new InstantiationException( "Permission class '" + className + "' has no constructor for name '" + name + "' and actions '" + actions + "'" );
    }
    catch ( InvocationTargetException e )
    {
      // getTargetException gives the exception the constructor itself threw, not the reflective
      // wrapper.
      throw new InstantiationException( "Error creating permission " + className + ": " + e.getTargetException() );
    }
    catch ( IllegalAccessException e )
    {
      throw new InstantiationException( "Permission class '" + className + "' is not public" );
    }
    catch ( ClassCastException e )
    {
      throw new InstantiationException( className + " is not a Permission" );
    }
  }
}
