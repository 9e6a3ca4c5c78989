/*
 * Serialises RMI call data for one connection and replaces every Remote object with a small
 * description. A Replaceable object supplies its own replacement. A proxy that belongs to this
 * same connection becomes a CallbackReference. Any other Remote object is stored in usedObjects
 * under a new id and sent as an ObjectInfo. writeMainObject marks one object so that it is sent as
 * a NamedObjectInfo carrying a context name. writeType mirrors RMIInputStream.readType.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.Remote;

public class RMIOutputStream extends ObjectOutputStream
{
  protected RMIConnection connection;
  public Object mainObject;
  public String mainName;

  public RMIOutputStream (OutputStream out, RMIConnection connection)
    throws IOException
  {
    super (out);

    enableReplaceObject (true);

    this.connection = connection;
  }

  public void writeMainObject (Object object, String name) throws IOException
  {
    mainObject = object;
    mainName = name;
    try
    {
      writeObject (object);
    }
    finally
    {
      mainObject = null;
      mainName = null;
    }
  }

  protected final Object replaceObject (Object object)
    throws IOException
  {
    if (object instanceof Remote)
    {
      if (object instanceof Replaceable)
      {
        return ((Replaceable) object).getReplacement();
      }
      else if (object instanceof DorbevelRemote)
      {
        RemoteInvocationHandler handler
          = ((DorbevelRemote) object).getInvocationHandler();

        // A proxy for an object the peer holds is sent back as just its id, which the peer
        // resolves to its own bound object.
        if (handler.connection == connection)
        {
          CallbackReference reference = new CallbackReference();
          reference.id = handler.id;
          return reference;
        }
      }

      BoundObject bound = new BoundObject();

      bound.object = object;
      // The id comes from a counter shared by the server; the checksum is the bit pattern of a
      // random double and is sent with the description.
      bound.id = connection.server.currentID++;
      bound.checksum = Double.doubleToLongBits (Math.random());

      // A negative id means this class has not been sent on this connection yet, so it is
      // registered, and replacement.type stays negative.
      int typeID = connection.getSentTypeID (object.getClass());

      if (typeID < 0)
        bound.type = connection.addSentType (object.getClass());
      else
        bound.type = connection.sentTypes [typeID];

      ObjectInfo replacement;

      // A type factory takes precedence over the main-object naming.
      if (bound.type.factory != null)
      {
        replacement = bound.type.factory.getObjectInfo (object, bound.type);
      }
      else if (object == mainObject && mainName != null)
      {
        replacement = new NamedObjectInfo();

        ((NamedObjectInfo) replacement).contextName = mainName;
      }
      else
      {
        replacement = new ObjectInfo();
      }

      replacement.type = typeID;
      replacement.checksum = bound.checksum;

      // This is the same lock RMIInputStream takes when looking up callback ids.
      synchronized (connection.usedObjects)
      {
        connection.usedObjects.put (bound.id, bound);
      }

      // Interface names are sent only with a new type. For example, the first send of a class
      // carries its names and later sends carry only the type id.
      if (replacement.type < 0)
      {
        bound.type.objectType.getInterfaces();

        bound.type.initInterfaceTypes
          (connection.clusterConnection);

        replacement.interfaceNames = new String [bound.type.interfaces.length];

        for (int i = 0; i < replacement.interfaceNames.length; i++)
          replacement.interfaceNames [i] = bound.type.interfaces [i].getName();
      }

      replacement.id = bound.id;

      return replacement;
    }
    else
    {
      return super.replaceObject (object);
    }
  }

  public void writeType (Class type, Object value) throws IOException
  {
    if (type == Void.TYPE)
    {
    }
    else if (type == (stringClass == null ? (stringClass = classForName ("java.lang.String")) : stringClass))
    {
      // A boolean flag precedes the String so that null can be sent.
      writeBoolean (value != null);
      if (value != null) IOUtils.writeLongUTF (this, (String) value);
    }
    else if (type == Integer.TYPE)
    {
      // The compressed int encoding matches readType.
      IOUtils.writeCompressedInt (this, ((Number) value).intValue());
    }
    else if (type == Float.TYPE)
    {
      writeFloat (((Number) value).floatValue());
    }
    else if (type == Long.TYPE)
    {
      writeLong (((Number) value).longValue());
    }
    else if (type == Double.TYPE)
    {
      writeDouble (((Number) value).doubleValue());
    }
    else if (type == Byte.TYPE)
    {
      writeByte (((Number) value).byteValue());
    }
    else if (type == Character.TYPE)
    {
      writeChar (((Character) value).charValue());
    }
    else if (type == Short.TYPE)
    {
      writeShort (((Number) value).shortValue());
    }
    else if (type == Boolean.TYPE)
    {
      writeBoolean (((Boolean) value).booleanValue());
    }
    else
    {
      writeObject (value);
    }
  }

  public void writeException (Throwable t) throws IOException
  {
    // OrionRemoteException gets its prepare() call before it is serialised.
    if (t instanceof OrionRemoteException)
      ((OrionRemoteException) t).prepare();

    writeObject (t);
   }
   
   static Class stringClass;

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
