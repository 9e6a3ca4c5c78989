/*
 * Keeps a MapMessage body as an insertion-ordered map from name to value. Setters validate through
 * DorbevelMessage.checkValue with Character and byte[] allowed. Typed getters pass the stored
 * value through DorbevelMessage.convert, so the JMS conversion rules apply. writeBody and readBody
 * encode the body as a count, then each name and tagged value, using the base class's string and
 * value formats.
 */
package com.dorbevel.server.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

public class DorbevelMapMessage
  extends DorbevelMessage
  implements MapMessage
{
  /**
   * LinkedHashMap keeps first-insertion order, which getMapNames and the wire order follow;
   * setting an existing name again keeps its place.
   */
  protected Map values = new LinkedHashMap();

  public int getTypeID()
  {
    return 4;
  }

  protected Object get(String name, Class type)
    throws JMSException
  {
    // A missing name gives convert a null, which it treats as a null String: getBoolean then
    // returns false, getString and getBytes return null, getChar throws NullPointerException and
    // the numeric getters throw.
    return convert(values.get(name), type);
  }

  protected void set(String name, Object value)
    throws JMSException
  {
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException("Empty name");
    // bytesAllowed is true because map values, unlike properties, may be Character or byte[]; any
    // other class throws MessageFormatException.
    values.put(name, checkValue(value, true));
  }

  public boolean getBoolean(String name) throws JMSException { return ((Boolean) get(name, Boolean.class)).booleanValue(); }
  public byte getByte(String name) throws JMSException { return ((Byte) get(name, Byte.class)).byteValue(); }
  public short getShort(String name) throws JMSException { return ((Short) get(name, Short.class)).shortValue(); }
  public char getChar(String name) throws JMSException { return ((Character) get(name, Character.class)).charValue(); }
  public int getInt(String name) throws JMSException { return ((Integer) get(name, Integer.class)).intValue(); }
  public long getLong(String name) throws JMSException { return ((Long) get(name, Long.class)).longValue(); }
  public float getFloat(String name) throws JMSException { return ((Float) get(name, Float.class)).floatValue(); }
  public double getDouble(String name) throws JMSException { return ((Double) get(name, Double.class)).doubleValue(); }
  public String getString(String name) throws JMSException { return (String) get(name, String.class); }
  public byte[] getBytes(String name) throws JMSException { return (byte[]) get(name, byte[].class); }
  /**
   * The stored object is returned as it is, so a ByteString put in through setObject comes back as
   * a ByteString rather than a String.
   */
  public Object getObject(String name) { return values.get(name); }
  /**
   * The names are copied first, so the enumeration is not affected by later changes to the map.
   */
  public Enumeration getMapNames() { return Collections.enumeration(new ArrayList(values.keySet())); }
  public boolean itemExists(String name) { return values.containsKey(name); }

  public void setBoolean(String name, boolean value) throws JMSException { set(name, Boolean.valueOf(value)); }
  public void setByte(String name, byte value) throws JMSException { set(name, Byte.valueOf(value)); }
  public void setShort(String name, short value) throws JMSException { set(name, Short.valueOf(value)); }
  public void setChar(String name, char value) throws JMSException { set(name, Character.valueOf(value)); }
  public void setInt(String name, int value) throws JMSException { set(name, Integer.valueOf(value)); }
  public void setLong(String name, long value) throws JMSException { set(name, Long.valueOf(value)); }
  public void setFloat(String name, float value) throws JMSException { set(name, Float.valueOf(value)); }
  public void setDouble(String name, double value) throws JMSException { set(name, Double.valueOf(value)); }
  public void setString(String name, String value) throws JMSException { set(name, value); }
  /**
   * The clone keeps later changes to the caller's array out of the message.
   */
  public void setBytes(String name, byte[] value) throws JMSException { set(name, value == null ? null : (byte[]) value.clone()); }

  public void setBytes(String name, byte[] value, int offset, int length)
    throws JMSException
  {
    byte[] bytes = new byte[length];
    // A range outside value throws from System.arraycopy before anything is stored; a null value
    // throws as well.
    System.arraycopy(value, offset, bytes, 0, length);
    set(name, bytes);
  }

  public void setObject(String name, Object value) throws JMSException { set(name, value); }

  public void clearBody()
  {
    values.clear();
  }

  protected void writeBody(DataOutputStream out)
    throws IOException
  {
    // Entries go out as an int count, then for each one its name string and its tagged value, in
    // map order.
    out.writeInt(values.size());
    for (Iterator i = values.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      writeString(out, (String) entry.getKey());
      writeValue(out, entry.getValue());
    }
  }

  protected void readBody(DataInputStream in)
    throws IOException
  {
    // Entries are added to the current map; a message fresh from readMessage starts empty, so it
    // holds exactly the entries that were read.
    for (int n = in.readInt(); n > 0; n--)
      values.put(readString(in), readValue(in));
  }
}
