/*
 * Stores a BytesMessage body as a stream of primitives. Writes go through a DataOutputStream into
 * a growing byte buffer. reset() or readBody() then freezes the bytes into an array that a
 * DataInputStream reads from the start. Whether reader is null is the only mode flag: writer() and
 * reader() check it before each typed call. I/O failures become JMS exceptions through failure().
 * On the wire, the body is the byte count followed by the bytes.
 */
package com.dorbevel.server.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * Written while new; reset() or delivery turns it into read mode.
 */
public class DorbevelBytesMessage
  extends DorbevelMessage
  implements BytesMessage
{
  /**
   * bytes and writer are used in write mode, where writer appends to bytes; clearBody() replaces
   * both together.
   */
  protected ByteArrayOutputStream bytes;
  protected DataOutputStream writer;
  /**
   * body and reader are non-null only in read mode, and reader always reads from the current body
   * array.
   */
  protected byte[] body;
  protected DataInputStream reader;

  public DorbevelBytesMessage()
  {
    // A new message starts in write mode with an empty buffer.
    clearBody();
  }

  public int getTypeID()
  {
    // 3 is the type id that DorbevelMessage.readMessage maps back to this class.
    return 3;
  }

  protected DataOutputStream writer()
    throws JMSException
  {
    // Once reset() or readBody() has set reader, writes fail until clearBody() returns the message
    // to write mode.
    if (reader != null)
      throw new MessageNotWriteableException("The message is in read mode");
    return writer;
  }

  protected DataInputStream reader()
    throws JMSException
  {
    // A message still being built cannot be read until reset() freezes what was written.
    if (reader == null)
      throw new MessageNotReadableException("The message is in write mode");
    return reader;
  }

  protected static JMSException failure(IOException e)
  {
    // Running off the end of the body is reported as the JMS end-of-message exception, so a caller
    // can tell it apart from other stream errors, which JMSConnection.failure wraps.
    return e instanceof EOFException ? new MessageEOFException("End of message") : JMSConnection.failure("Error in message", e);
  }

  public boolean readBoolean() throws JMSException { try { return reader().readBoolean(); } catch (IOException e) { throw failure(e); } }
  public byte readByte() throws JMSException { try { return reader().readByte(); } catch (IOException e) { throw failure(e); } }
  public int readUnsignedByte() throws JMSException { try { return reader().readUnsignedByte(); } catch (IOException e) { throw failure(e); } }
  public short readShort() throws JMSException { try { return reader().readShort(); } catch (IOException e) { throw failure(e); } }
  public int readUnsignedShort() throws JMSException { try { return reader().readUnsignedShort(); } catch (IOException e) { throw failure(e); } }
  public char readChar() throws JMSException { try { return reader().readChar(); } catch (IOException e) { throw failure(e); } }
  public int readInt() throws JMSException { try { return reader().readInt(); } catch (IOException e) { throw failure(e); } }
  public long readLong() throws JMSException { try { return reader().readLong(); } catch (IOException e) { throw failure(e); } }
  public float readFloat() throws JMSException { try { return reader().readFloat(); } catch (IOException e) { throw failure(e); } }
  public double readDouble() throws JMSException { try { return reader().readDouble(); } catch (IOException e) { throw failure(e); } }
  public String readUTF() throws JMSException { try { return reader().readUTF(); } catch (IOException e) { throw failure(e); } }
  public int readBytes(byte[] value) throws JMSException { return readBytes(value, value.length); }

  public int readBytes(byte[] value, int length)
    throws JMSException
  {
    try
    {
      // DataInputStream.read may fill fewer than length bytes and returns -1 once the body is used
      // up instead of throwing, so this method never produces MessageEOFException; a length of 0
      // returns 0.
      return reader().read(value, 0, length);
    }
    catch (IOException e)
    {
      throw failure(e);
    }
  }

  public void writeBoolean(boolean value) throws JMSException { try { writer().writeBoolean(value); } catch (IOException e) { throw failure(e); } }
  public void writeByte(byte value) throws JMSException { try { writer().writeByte(value); } catch (IOException e) { throw failure(e); } }
  public void writeShort(short value) throws JMSException { try { writer().writeShort(value); } catch (IOException e) { throw failure(e); } }
  public void writeChar(char value) throws JMSException { try { writer().writeChar(value); } catch (IOException e) { throw failure(e); } }
  public void writeInt(int value) throws JMSException { try { writer().writeInt(value); } catch (IOException e) { throw failure(e); } }
  public void writeLong(long value) throws JMSException { try { writer().writeLong(value); } catch (IOException e) { throw failure(e); } }
  public void writeFloat(float value) throws JMSException { try { writer().writeFloat(value); } catch (IOException e) { throw failure(e); } }
  public void writeDouble(double value) throws JMSException { try { writer().writeDouble(value); } catch (IOException e) { throw failure(e); } }
  public void writeUTF(String value) throws JMSException { try { writer().writeUTF(value); } catch (IOException e) { throw failure(e); } }
  public void writeBytes(byte[] value) throws JMSException { writeBytes(value, 0, value.length); }
  public void writeBytes(byte[] value, int offset, int length) throws JMSException { try { writer().write(value, offset, length); } catch (IOException e) { throw failure(e); } }

  public void writeObject(Object value)
    throws JMSException
  {
    // Only wrappers, String and byte[] are accepted, each written in its fixed binary form with no
    // type tag, so the reader must know the order of types; null or any other class gives a
    // MessageFormatException naming it.
    if (value instanceof Boolean) writeBoolean(((Boolean) value).booleanValue());
    else if (value instanceof Byte) writeByte(((Byte) value).byteValue());
    else if (value instanceof Short) writeShort(((Short) value).shortValue());
    else if (value instanceof Character) writeChar(((Character) value).charValue());
    else if (value instanceof Integer) writeInt(((Integer) value).intValue());
    else if (value instanceof Long) writeLong(((Long) value).longValue());
    else if (value instanceof Float) writeFloat(((Float) value).floatValue());
    else if (value instanceof Double) writeDouble(((Double) value).doubleValue());
    else if (value instanceof String) writeUTF((String) value);
    else if (value instanceof byte[]) writeBytes((byte[]) value);
    else throw new MessageFormatException("Cannot write " + (value == null ? "null" : value.getClass().getName()));
  }

  public void reset()
  {
    // body must be taken before reader is replaced, because getBody() looks at reader; calling
    // reset() again in read mode rewinds to the first byte of the same array.
    body = getBody();
    reader = new DataInputStream(new ByteArrayInputStream(body));
  }

  protected byte[] getBody()
  {
    // In write mode this copies the buffer, so bytes written later are not seen by an earlier
    // copy.
    return reader != null ? body : bytes.toByteArray();
  }

  public void clearBody()
  {
    // Dropping the old reader here is what puts the message back in write mode.
    bytes = new ByteArrayOutputStream();
    writer = new DataOutputStream(bytes);
    body = null;
    reader = null;
  }

  protected void writeBody(DataOutputStream out)
    throws IOException
  {
    byte[] data = getBody();
    // The body is prefixed by its length as a 4-byte int: a 3-byte body takes 7 bytes in all.
    out.writeInt(data.length);
    out.write(data);
  }

  protected void readBody(DataInputStream in)
    throws IOException
  {
    // The bytes are read in full, and then the message is in read mode at position 0, so a
    // received message is readable without reset().
    body = new byte[in.readInt()];
    in.readFully(body);
    reader = new DataInputStream(new ByteArrayInputStream(body));
  }
}
