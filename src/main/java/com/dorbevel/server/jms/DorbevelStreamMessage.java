/*
 * Keeps the values of a stream message in a list: the write methods box primitives and append
 * them, and after reset or readBody the read methods walk the list with position, converting each
 * value through the inherited convert. readBytes may split one byte array across several calls,
 * tracked by bytesRead, and blocks the other reads until it ends. writeBody and readBody carry the
 * list as a count followed by each value.
 */
package com.dorbevel.server.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/**
 * A list of values, written while new and read in order after reset() or delivery; a failed
 * conversion leaves the position where it was.
 */
public class DorbevelStreamMessage
  extends DorbevelMessage
  implements StreamMessage
{
  protected List values = new ArrayList();
  protected boolean reading;
  protected int position;
  /** Bytes of the current byte[] value already read by readBytes; -1 when none was started. */
  protected int bytesRead = -1;

  public int getTypeID()
  {
    return 6;
  }

  protected Object read(Class type)
    throws JMSException
  {
    if (!reading)
      throw new MessageNotReadableException("The message is in write mode");
    if (position >= values.size())
      throw new MessageEOFException("End of message");
    // Other reads are refused until readBytes has returned -1 for the array it started.
    if (bytesRead >= 0)
      throw new MessageFormatException("A byte array is being read");
    Object value = convert(values.get(position), type);
    position++;
    return value;
  }

  protected void write(Object value)
    throws JMSException
  {
    if (reading)
      throw new MessageNotWriteableException("The message is in read mode");
    // Writes are rejected once reset or delivery has switched the message to reading; only
    // clearBody lets writing start again.
    values.add(checkValue(value, true));
  }

  public boolean readBoolean() throws JMSException { return ((Boolean) read(Boolean.class)).booleanValue(); }
  public byte readByte() throws JMSException { return ((Byte) read(Byte.class)).byteValue(); }
  public short readShort() throws JMSException { return ((Short) read(Short.class)).shortValue(); }
  public char readChar() throws JMSException { return ((Character) read(Character.class)).charValue(); }
  public int readInt() throws JMSException { return ((Integer) read(Integer.class)).intValue(); }
  public long readLong() throws JMSException { return ((Long) read(Long.class)).longValue(); }
  public float readFloat() throws JMSException { return ((Float) read(Float.class)).floatValue(); }
  public double readDouble() throws JMSException { return ((Double) read(Double.class)).doubleValue(); }
  public String readString() throws JMSException { return (String) read(String.class); }

  public Object readObject()
    throws JMSException
  {
    Object value = read(Object.class);
    // Byte arrays are copied out, so the caller cannot change the stored value that later reads
    // see.
    return value instanceof byte[] ? ((byte[]) value).clone() : value;
  }

  /**
   * Reads a byte[] value in pieces; -1 ends it (and moves on to the next value).
   */
  public int readBytes(byte[] buffer)
    throws JMSException
  {
    if (bytesRead < 0)
    {
      if (!reading)
        throw new MessageNotReadableException("The message is in write mode");
      if (position >= values.size())
        throw new MessageEOFException("End of message");
      Object value = values.get(position);
      if (value != null && !(value instanceof byte[]))
        throw new MessageFormatException("The next value is no byte array");
      // A null value reads as an immediate -1, and the position moves past it.
      if (value == null)
      {
        position++;
        return -1;
      }
      // This starts a new array: later calls skip the checks above and continue from bytesRead.
      bytesRead = 0;
    }

    byte[] value = (byte[]) values.get(position);
    // For example, a 10-byte value read with a 4-byte buffer returns 4, 4, 2 and then -1; an empty
    // array returns -1 on the first call.
    int length = Math.min(buffer.length, value.length - bytesRead);
    if (bytesRead == value.length)
    {
      bytesRead = -1;
      position++;
      return -1;
    }
    System.arraycopy(value, bytesRead, buffer, 0, length);
    bytesRead += length;
    return length;
  }

  public void writeBoolean(boolean value) throws JMSException { write(Boolean.valueOf(value)); }
  public void writeByte(byte value) throws JMSException { write(Byte.valueOf(value)); }
  public void writeShort(short value) throws JMSException { write(Short.valueOf(value)); }
  public void writeChar(char value) throws JMSException { write(Character.valueOf(value)); }
  public void writeInt(int value) throws JMSException { write(Integer.valueOf(value)); }
  public void writeLong(long value) throws JMSException { write(Long.valueOf(value)); }
  public void writeFloat(float value) throws JMSException { write(Float.valueOf(value)); }
  public void writeDouble(double value) throws JMSException { write(Double.valueOf(value)); }
  public void writeString(String value) throws JMSException { write(value); }
  public void writeBytes(byte[] value) throws JMSException { writeBytes(value, 0, value.length); }

  public void writeBytes(byte[] value, int offset, int length)
    throws JMSException
  {
    // Only the slice is copied, e.g. offset 2 and length 3 take value[2] to value[4], so later
    // changes to the caller's array do not reach the message.
    byte[] bytes = new byte[length];
    System.arraycopy(value, offset, bytes, 0, length);
    write(bytes);
  }

  /**
   * Arrays are cloned for the same reason; other values are stored as given and checked by write.
   */
  public void writeObject(Object value) throws JMSException { write(value instanceof byte[] ? ((byte[]) value).clone() : value); }

  public void reset()
  {
    reading = true;
    position = 0;
    // Resetting also abandons a byte array that readBytes had only partly returned.
    bytesRead = -1;
  }

  public void clearBody()
  {
    values.clear();
    reading = false;
    position = 0;
    bytesRead = -1;
  }

  protected void writeBody(DataOutputStream out)
    throws IOException
  {
    out.writeInt(values.size());
    for (int i = 0; i < values.size(); i++)
      writeValue(out, values.get(i));
  }

  protected void readBody(DataInputStream in)
    throws IOException
  {
    // readValue is called once per counted value, appending them in the order writeBody wrote
    // them.
    for (int n = in.readInt(); n > 0; n--)
      values.add(readValue(in));
    // A received message is thus readable from its first value without the receiver calling reset.
    reset();
  }
}
