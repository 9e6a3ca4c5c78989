/*
 * Turns the host and file of a URL into a resource path and delegates opening to the URL that the
 * context class loader returns for it.
 */
package com.dorbevel.protocol.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/***************************************
 * Resolves classloader URLs as resources of the current thread's context class loader.
 ***************************************/
public class Handler extends URLStreamHandler
{
  public URLConnection openConnection( URL target )
    throws IOException
  {
    // A host is prepended to the file, so a host of com and a file of /x/y.txt give com/x/y.txt.
    String path = target.getFile();
    if( target.getHost() != null && target.getHost().length()>0 )
    {
      path = target.getHost()+path;
    }
    // Class loader resource names take no leading slash, so every leading slash is stripped,
    // turning //a/b into a/b.
    while( path.startsWith( "/" ) )
    {
      path = path.substring( 1 );
    }
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if( loader != null )
    {
      URL res = loader.getResource( path );
      if( res != null )
      {
        // The connection comes from the resolved URL's own handler, such as a file or jar URL.
        return res.openConnection();
      }
    }
    // Thrown both when there is no context class loader and when the resource is not found.
    throw new IOException( "Resource /'"+path+"' not found" );
  }
}
