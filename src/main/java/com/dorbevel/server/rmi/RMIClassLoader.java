/*
 * Loads classes by fetching their bytes from a server over an RMIConnection and defining them with
 * the given CodeSource. getInstance keeps a list of loaders for each parent loader and hands out
 * one whose used flag is false, rebinding it to the new connection, application name and code
 * source; if none is free it creates one. disconnect() clears used, which returns the loader to
 * the pool. When the shared connection is busy reading, findClass switches to a dedicated copy of
 * it and keeps using that copy until disconnect.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.server.administration.RemoteData;

import java.io.IOException;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;

public class RMIClassLoader extends SecureClassLoader
{
  /**
   * True while a caller holds this loader: getInstance skips loaders that are in use and sets the
   * flag, and disconnect clears it.
   */
  private volatile boolean used;

  protected RMIClassLoader( ClassLoader parent
                          , RMIConnection connection
                          , String applicationName
                          , CodeSource codeSource
                          )
  {
    super( parent );

    if (parent==null)
      throw new NullPointerException("parent was null");

    this.connection=connection;

    initConnectionParameters(connection,applicationName,codeSource);
  }

  protected void initConnectionParameters( RMIConnection aConnection
                                         , String anApplicationName
                                         , CodeSource aCodeSource
                                         )
  {
    synchronized( this )
    {
      this.applicationName=anApplicationName;
      this.connection=aConnection;
      this.codeSource=aCodeSource;

      this.used=false;
    }
  }

  /**
   * Returns -1 for every class; findClass sends this value along with each class request.
   */
  public long getClassLastModified( String className )
  {
		return -1;
  }

  public Class findClass( String name ) throws ClassNotFoundException
  {
    Class result=null;

    // Names containing "__Proxy" are never fetched remotely and always end in
    // ClassNotFoundException.
    if (name.indexOf("__Proxy")<0)
    {
			try
			{
          // Read once into a local, so a concurrent disconnect that nulls the field does not
          // affect this lookup.
          RMIConnection connection=this.connection;

          if (connection==null)
            throw new ClassNotFoundException(name);

          synchronized( this )
          {
            // The dedicated connection is given the calling thread's context class loader each
            // time it is used.
            if (connection.isReading()||this.dedicatedConnection!=null)
            {
              if (this.dedicatedConnection==null)
                 this.dedicatedConnection=new RMIConnection(connection);

              this.dedicatedConnection.setOverridingLoader(Thread.currentThread().getContextClassLoader());

              // the shared connection is busy reading, so load through a separate one
              connection=this.dedicatedConnection;

            }
          }

          RemoteData remoteData=connection.getServerClass(connection.getServer().getContext(applicationName,null,null,false,false),name,getClassLastModified(name));
          byte[] data = remoteData==null ? null : remoteData.getData();

          if (data != null)
            result = defineClass(name, data, 0, data.length, codeSource);

			}
			catch (IOException e)
			{
			}
			catch (NamingException e)
			{
			}
    }

    // An empty server reply, an IOException or a NamingException leaves result null and ends here
    // as ClassNotFoundException.
    if (result==null)
      throw new ClassNotFoundException(name);
    return result;
  }

  /**
   * Closes and forgets the connections only when a dedicated one was opened; otherwise the shared
   * connection stays set until initConnectionParameters replaces it.
   */
  void disconnect()
  {
    synchronized( this )
    {
      if (this.dedicatedConnection!=null)
      {
        dedicatedConnection.disconnect("RMIClassLoader dedicatedConnection",false);
        dedicatedConnection=null;
        connection=null;
      }

      used=false;
    }
  }

  private RMIConnection connection;
  private RMIConnection dedicatedConnection;
  private String applicationName;
  private CodeSource codeSource;


  /**
   * Keyed by parent class loader; each value is the list of RMIClassLoaders created for that
   * parent.
   */
  private static Map classLoaders = new HashMap();
  private final static Object classLoadersLockObject = new Object();

  public static RMIClassLoader getInstance( ClassLoader parent
                                          , RMIConnection connection
                                          , String applicationName
                                          , CodeSource codeSource
                                          )
  {
    RMIClassLoader loader = null;

    synchronized( classLoadersLockObject )
    {
      Collection loaderList = (Collection)classLoaders.get( parent );

      if( loaderList == null )
      {
        loaderList = new ArrayList();
        classLoaders.put( parent, loaderList );
      }

      // Takes the first loader not in use. If every loader is in use, loader ends null and a new
      // one is added to the list.
      Iterator it = loaderList.iterator();

      while( it.hasNext() )
      {
        loader = (RMIClassLoader)it.next();

        if( ! loader.used )
        {
          break;
        }
        else
        {
          loader = null;
        }
      }

      if( loader == null )
      {
        loader = new RMIClassLoader( parent, connection, applicationName, codeSource );
        loaderList.add( loader );
      }
      else
      {
        loader.initConnectionParameters( connection, applicationName, codeSource );
      }

      loader.used=true;
    }

    return loader;
  }
}
