/*
 * Carries one Serializable object as the bytes of Java serialization: setObject serializes at
 * once, getObject rebuilds an object from those bytes on each call, and writeBody and readBody
 * move the bytes on the wire behind a length prefix. A null object is kept as null data and comes
 * back as null.
 */
package com.dorbevel.server.jms;

import com.dorbevel.io.ClassLoaderObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * Holds its object serialized, so it is copied when set; getObject resolves its classes with the
 * context class loader of the calling thread (an application's).
 */
public class DorbevelObjectMessage
  extends DorbevelMessage
  implements ObjectMessage
{
  protected byte[] data;

  public int getTypeID()
  {
    return 5;
  }

  public void setObject(Serializable object)
    throws JMSException
  {
    if (object == null)
    {
      data = null;
      return;
    }
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      // Serializing here means later changes to the caller's object do not reach the message.
      out.writeObject(object);
      out.close();
      data = bytes.toByteArray();
    }
    catch (IOException e)
    {
      throw JMSConnection.failure("Error serializing the object of a message", e);
    }
  }

  public Serializable getObject()
    throws JMSException
  {
    if (data == null)
      return null;
    try
    {
      // Each call builds a new object from the bytes, so two callers never share one instance.
      return (Serializable) new ClassLoaderObjectInputStream(new ByteArrayInputStream(data),
                                                             Thread.currentThread().getContextClassLoader()).readObject();
    }
    catch (Exception e)
    {
      throw JMSConnection.failure("Error reading the object of a message", e);
    }
  }

  public void clearBody()
  {
    data = null;
  }

  protected void writeBody(DataOutputStream out)
    throws IOException
  {
    // -1 marks a null body so it differs from an empty array of length 0; readBody turns any
    // negative length back into null.
    out.writeInt(data == null ? -1 : data.length);
    if (data != null)
      out.write(data);
  }

  protected void readBody(DataInputStream in)
    throws IOException
  {
    int length = in.readInt();
    data = length < 0 ? null : new byte[length];
    if (data != null)
      in.readFully(data);
  }
}
