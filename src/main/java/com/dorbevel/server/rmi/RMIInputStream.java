/*
 * Deserialises RMI call data for one connection. Remote-object descriptions (ObjectInfo) become
 * proxies, and callback references become the local objects they name. Classes resolve through the
 * connection's overriding loader or the current remote domain's loader, with a retry through an
 * RMIClassLoader. readType reads primitives and Strings in the compact layout that
 * RMIOutputStream.writeType writes.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ejb.EJBInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;

public class RMIInputStream extends EJBInputStream
{
  protected RMIConnection connection;

  public RMIInputStream (InputStream in, RMIConnection connection)
    throws IOException
  {
    // No loader is passed because getClassLoader below supplies one per call.
    super (in, (ClassLoader) null);

    this.connection = connection;

    enableResolveObject (true);
  }

  public Object resolveObject (Object object) throws IOException
  {
    if (object instanceof ObjectInfo)
    {
      ObjectInfo info = (ObjectInfo) object;

      try
      {
        // A negative type means the sender is describing this type for the first time; the
        // interface names are registered and the assigned id is stored back into the info.
        if (info.type < 0)
          info.type = connection.addReceivedType (info.interfaceNames, info);

        connection.lockedRemoteObjects++;

        Object response = connection.getRemoteInvocationHandler (info).object;

        return response;
      }
      catch (ClassNotFoundException e)
      {
        throw new IOException ("Class Not Found: "+e.getMessage());
      }
    }
    else if (object instanceof CallbackReference)
    {
      // A CallbackReference carries the id of an object this side bound earlier; the lock matches
      // the one RMIOutputStream takes when storing, and an unknown id yields null.
      synchronized (connection.usedObjects)
      {
        BoundObject bound = (BoundObject)
          connection.usedObjects.get (((CallbackReference) object).id);

        return bound != null ? bound.object : null;
      }
    }
    else if (connection.clusterConnection)
    {
      return super.resolveObject (object);
    }

    return object;
  }

  public ClassLoader getClassLoader()
  {
    if (connection.overridingLoader != null)
      return connection.overridingLoader;

    return connection.currentRemoteDomain.getClassLoader();
  }

  public Object readType (Class type) throws IOException, ClassNotFoundException
  {
    if (type == Void.TYPE)
      return null;

    if (type == (stringClass == null ? (stringClass = classForName ("java.lang.String")) : stringClass))
    {
      // A leading boolean marks null Strings, matching writeType.
      if (readBoolean())
      {
        return IOUtils.readLongUTF (this);
      }
      else
      {
        return null;
      }
    }
    else if (type == Integer.TYPE)
    {
      // Ints use the compressed encoding, not a fixed four bytes.
      return new Integer (IOUtils.readCompressedInt (this));
    }
    else if (type == Float.TYPE)
    {
      return new Float (readFloat());
    }
    else if (type == Long.TYPE)
    {
      return new Long (readLong());
    }
    else if (type == Double.TYPE)
    {
      return new Double (readDouble());
    }
    else if (type == Byte.TYPE)
    {
      return new Byte (readByte());
    }
    else if (type == Character.TYPE)
    {
      return new Character (readChar());
    }
    else if (type == Short.TYPE)
    {
      return new Short (readShort());
    }
    else if (type == Boolean.TYPE)
    {
      return (readBoolean()) ? Boolean.TRUE : Boolean.FALSE;
    }
    else
    {
      return readObject();
    }
  }

  public Class resolveClass (ObjectStreamClass type)
    throws IOException, ClassNotFoundException
  {
    try
    {
      return Class.forName (type.getName(), true, getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      // The retry happens once, through an RMIClassLoader wrapping the current loader; if the
      // loader already is one, the failure is rethrown.
      if (!(getClassLoader() instanceof RMIClassLoader))
      {
        RMIClassLoader loader = connection.getRMIClassLoader (getClassLoader());
        return Class.forName (type.getName(), true, loader);
      }
      else
        throw e;
    }
  }

  static Class stringClass;

  /**
   * Turns a missing class into an Error, so callers need not declare ClassNotFoundException.
   */
  static Class classForName (String className)
  {
    try
    {
      return Class.forName (className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError (e.getMessage());
    }
  }
}
