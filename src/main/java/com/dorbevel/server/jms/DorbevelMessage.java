/*
 * Holds the JMS header fields and properties of a message and moves them to and from a binary
 * stream. write() emits the header fields in a fixed order, then the properties as a count
 * followed by name and tagged-value pairs, then the subclass body. readMessage() takes a type id
 * the caller has already read, builds the matching class and runs read(), which must consume the
 * same fields in the same order. cloneMessage() is that round trip in memory. Typed property
 * getters go through convert() and setters through checkValue(), and the map and stream subclasses
 * use the same helpers for their bodies.
 */
package com.dorbevel.server.jms;

import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * A message of this JMS provider without a body, and the base of the five kinds with one. The
 * type id (1 here, 2 text, 3 bytes, 4 map, 5 object, 6 stream) precedes a message on the wire;
 * write gives the header, the properties and the body, readMessage reads them back.
 */
public class DorbevelMessage
  implements Message
{
  /**
   * The list is ordered from narrowest to widest, and convert() relies on this: a value may only
   * be read as a type that comes later in it.
   */
  private static final List INTEGRAL = Arrays.asList(new Class[] { Byte.class, Short.class, Integer.class, Long.class });

  /** The connection that sent the message and its number there (MessageID). */
  protected long sender;
  /**
   * An id of 0 means no number has been assigned, and getJMSMessageID then returns null unless
   * messageID is set.
   */
  protected int id;
  protected String messageID;
  protected long timestamp;
  protected String correlationID;
  protected Destination replyTo;
  protected Destination destination;
  /**
   * deliveryMode and priority go on the wire as single bytes, so values outside the byte range
   * would not survive a round trip.
   */
  protected int deliveryMode = DeliveryMode.PERSISTENT;
  protected boolean redelivered;
  protected String type;
  protected long expiration;
  protected int priority = Message.DEFAULT_PRIORITY;
  /** name -> Property */
  protected Map properties = new LinkedHashMap();

  /** The server queue the message was last added to; unacknowledged messages go back there. */
  protected ServerQueue originQueue;
  /** The session that received the message, for acknowledge(). */
  protected DorbevelSession session;

  /**
   * A property value of one of the JMS property types, or a ByteString.
   */
  protected static class Value
    extends Property
  {
    /**
     * The value is stored exactly as checkValue or readValue produced it.
     */
    protected Object value;

    protected Value(String name, Object value)
    {
      this.name = name;
      this.value = value;
    }

    public Object getObjectValue()
    {
      return value;
    }

    public String getStringValue()
    {
      return value == null ? null : value.toString();
    }

    public double getDoubleValue()
    {
      // A non-Number goes through its string form, so a String "2.5" gives 2.5, while a Boolean,
      // or a null value, throws from Double.parseDouble.
      return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(getStringValue());
    }
  }

  public static DorbevelMessage readMessage(int typeID, InputStream in, DataInputStream dataIn)
    throws IOException, JMSException
  {
    DorbevelMessage message;
    // The numbers must match the getTypeID() of each class, because the writer sends getTypeID()
    // and this switch maps it back.
    switch (typeID)
    {
      case 1: message = new DorbevelMessage(); break;
      case 2: message = new DorbevelTextMessage(); break;
      case 3: message = new DorbevelBytesMessage(); break;
      case 4: message = new DorbevelMapMessage(); break;
      case 5: message = new DorbevelObjectMessage(); break;
      case 6: message = new DorbevelStreamMessage(); break;
      default: throw new JMSException("Unknown message type " + typeID);
    }
    message.read(dataIn);
    return message;
  }

  public int getTypeID()
  {
    return 1;
  }

  public void write(OutputStream out, DataOutputStream dataOut)
    throws IOException
  {
    // Each field here has a counterpart in read() at the same position; adding, removing or
    // reordering one in only one of the two methods shifts every later field.
    dataOut.writeLong(sender);
    dataOut.writeInt(id);
    dataOut.writeLong(timestamp);
    writeString(dataOut, correlationID);
    writeDestination(dataOut, replyTo);
    writeDestination(dataOut, destination);
    dataOut.writeByte(deliveryMode);
    dataOut.writeBoolean(redelivered);
    writeString(dataOut, type);
    dataOut.writeLong(expiration);
    dataOut.writeByte(priority);
    // Properties go out as an int count and then name and value pairs; the Property subclass is
    // not recorded, so on reading they all come back as Value.
    dataOut.writeInt(properties.size());
    for (Iterator i = properties.values().iterator(); i.hasNext(); )
    {
      Property property = (Property) i.next();
      writeString(dataOut, property.name);
      writeValue(dataOut, property.getObjectValue());
    }
    // messageID, originQueue and session are not written, so they are lost in any copy made by
    // reading this stream.
    writeBody(dataOut);
  }

  protected void read(DataInputStream in)
    throws IOException, JMSException
  {
    sender = in.readLong();
    id = in.readInt();
    timestamp = in.readLong();
    correlationID = readString(in);
    replyTo = readDestination(in);
    destination = readDestination(in);
    deliveryMode = in.readByte();
    redelivered = in.readBoolean();
    type = readString(in);
    expiration = in.readLong();
    priority = in.readByte();
    // Properties are added to the map the message already has; on a message built by readMessage
    // that map starts empty.
    for (int n = in.readInt(); n > 0; n--)
    {
      String name = readString(in);
      properties.put(name, new Value(name, readValue(in)));
    }
    readBody(in);
  }

  protected void writeBody(DataOutputStream out)
    throws IOException
  {
  }

  protected void readBody(DataInputStream in)
    throws IOException, JMSException
  {
  }

  /**
   * A copy of the message as it would arrive at a receiver.
   */
  public DorbevelMessage cloneMessage()
    throws JMSException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      write(bytes, new DataOutputStream(bytes));
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      // The type id is passed directly rather than read from the stream, since write() does not
      // emit it.
      DorbevelMessage copy = readMessage(getTypeID(), in, in);
      // An explicitly set messageID is not part of write(), so it is copied over by hand to keep
      // the copy's JMSMessageID equal to the original's.
      copy.messageID = messageID;
      return copy;
    }
    catch (IOException e)
    {
      throw JMSConnection.failure("Error copying a message", e);
    }
  }

  // the values of properties, map and stream messages /////////////////////////////////////////

  protected static void writeString(DataOutputStream out, String s)
    throws IOException
  {
    if (s == null)
    {
      // A length of -1 marks null, so null and the empty string stay distinct: "" is written as a
      // length of 0.
      out.writeInt(-1);
      return;
    }
    // The length counts UTF-8 bytes, not chars: "é" is written as a length of 2 followed by 2
    // bytes.
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  protected static String readString(DataInputStream in)
    throws IOException
  {
    int length = in.readInt();
    if (length < 0)
      return null;
    byte[] bytes = new byte[length];
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  protected static void writeDestination(DataOutputStream out, Destination destination)
    throws IOException
  {
    try
    {
      if (destination instanceof Queue)
      {
        // The tag tells readDestination which class to rebuild: 1 queue, 2 topic, 0 for null or
        // any other Destination.
        out.writeByte(1);
        writeString(out, ((Queue) destination).getQueueName());
      }
      else if (destination instanceof Topic)
      {
        out.writeByte(2);
        writeString(out, ((Topic) destination).getTopicName());
      }
      else
        out.writeByte(0);
    }
    catch (JMSException e)
    {
      // IOException is thrown because the stream methods declare only that, and the JMS message
      // text is kept.
      throw new IOException("Unnamed destination: " + e.getMessage());
    }
  }

  protected static Destination readDestination(DataInputStream in)
    throws IOException
  {
    switch (in.readByte())
    {
      // The destination is rebuilt from its name alone, as this provider's own queue or topic
      // class; tag 0 or an unknown tag gives null.
      case 1: return new DorbevelQueue(readString(in));
      case 2: return new DorbevelTopic(readString(in));
      default: return null;
    }
  }

  protected static void writeValue(DataOutputStream out, Object value)
    throws IOException
  {
    // Each value starts with a one-byte tag that readValue switches on; a changed tag number must
    // be changed in both methods.
    if (value == null)
      out.writeByte(0);
    else if (value instanceof Boolean)
    {
      out.writeByte(1);
      out.writeBoolean(((Boolean) value).booleanValue());
    }
    else if (value instanceof Byte)
    {
      out.writeByte(2);
      out.writeByte(((Byte) value).byteValue());
    }
    else if (value instanceof Short)
    {
      out.writeByte(3);
      out.writeShort(((Short) value).shortValue());
    }
    else if (value instanceof Character)
    {
      out.writeByte(4);
      out.writeChar(((Character) value).charValue());
    }
    else if (value instanceof Integer)
    {
      out.writeByte(5);
      out.writeInt(((Integer) value).intValue());
    }
    else if (value instanceof Long)
    {
      out.writeByte(6);
      out.writeLong(((Long) value).longValue());
    }
    else if (value instanceof Float)
    {
      out.writeByte(7);
      out.writeFloat(((Float) value).floatValue());
    }
    else if (value instanceof Double)
    {
      out.writeByte(8);
      out.writeDouble(((Double) value).doubleValue());
    }
    else if (value instanceof byte[])
    {
      // byte[] and ByteString share one layout, an int length and then the bytes, and differ only
      // in the tag.
      out.writeByte(10);
      out.writeInt(((byte[]) value).length);
      out.write((byte[]) value);
    }
    else if (value instanceof ByteString)
    {
      out.writeByte(11);
      ByteString s = (ByteString) value;
      out.writeInt(s.length);
      out.write(s.data, s.offset, s.length);
    }
    else
    {
      // Strings fall through to here as tag 9, and so does any other object, through toString(),
      // so such an object is read back as a String rather than as its own class.
      out.writeByte(9);
      writeString(out, value.toString());
    }
  }

  protected static Object readValue(DataInputStream in)
    throws IOException
  {
    switch (in.readByte())
    {
      case 0: return null;
      case 1: return Boolean.valueOf(in.readBoolean());
      case 2: return Byte.valueOf(in.readByte());
      case 3: return Short.valueOf(in.readShort());
      case 4: return Character.valueOf(in.readChar());
      case 5: return Integer.valueOf(in.readInt());
      case 6: return Long.valueOf(in.readLong());
      case 7: return Float.valueOf(in.readFloat());
      case 8: return Double.valueOf(in.readDouble());
      case 9: return readString(in);
      case 10: return readBytes(in);
      // Tag 11 wraps a newly read array, so a ByteString that covered part of a larger array comes
      // back covering a whole array of its own length.
      case 11: return new ByteString(readBytes(in));
      default: throw new IOException("Unknown value type in message");
    }
  }

  private static byte[] readBytes(DataInputStream in)
    throws IOException
  {
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    return bytes;
  }

  /**
   * The value as the JMS conversion rules read it as type (a wrapper class, String or byte[]).
   */
  protected static Object convert(Object value, Class type)
    throws JMSException
  {
    // A ByteString is turned into a String first, so it follows the same rules as a String.
    if (value instanceof ByteString)
      value = value.toString();
    if (value != null && type.isInstance(value))
      return value;
    // Everything except byte[] can be read as a String; a null value stays null.
    if (type == String.class && !(value instanceof byte[]))
      return value == null ? null : value.toString();
    // Strings are parsed with the wrapper's valueOf: "true" gives true and "abc" read as Integer
    // throws NumberFormatException; a null gives false for Boolean and throws for the numeric
    // types.
    if (value == null || value instanceof String)
    {
      String s = (String) value;
      if (type == Boolean.class)
        return Boolean.valueOf(s);
      if (type == Byte.class)
        return Byte.valueOf(s);
      if (type == Short.class)
        return Short.valueOf(s);
      if (type == Integer.class)
        return Integer.valueOf(s);
      if (type == Long.class)
        return Long.valueOf(s);
      if (type == Float.class)
        return Float.valueOf(s);
      if (type == Double.class)
        return Double.valueOf(s);
      if (value == null && type == Character.class)
        throw new NullPointerException("No value");
      // A null read as byte[] returns null, while a String read as Character or byte[] falls
      // through to the MessageFormatException.
      if (value == null)
        return null;
    }
    else
    {
      // Widening follows INTEGRAL order: a Byte 7 read as Long has from 0 and to 3 and gives Long
      // 7, while an Integer read as Short has to 1 below from 2 and fails; Boolean and Character
      // have from -1 and never widen.
      int from = INTEGRAL.indexOf(value.getClass());
      int to = INTEGRAL.indexOf(type);
      long l = value instanceof Number ? ((Number) value).longValue() : 0;
      if (from >= 0 && to > from)
        return to == 1 ? (Object) Short.valueOf((short) l) : to == 2 ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
      if (value instanceof Float && type == Double.class)
        return Double.valueOf(((Float) value).doubleValue());
    }
    // value is never null here, because every null path has already returned or thrown above.
    throw new MessageFormatException("A " + value.getClass().getName() + " cannot be read as " + type.getName());
  }

  /**
   * Accepts the value types of properties (primitive wrappers and String), and ByteStrings.
   */
  protected static Object checkValue(Object value, boolean bytesAllowed)
    throws JMSException
  {
    // Only the four integral wrappers, Float and Double pass as Numbers, so other Number classes
    // are rejected; Character and byte[] pass only when bytesAllowed is set, which is the case for
    // map and stream bodies but not for properties.
    if (value == null || value instanceof Boolean || value instanceof Number && (INTEGRAL.contains(value.getClass())
        || value instanceof Float || value instanceof Double) || value instanceof String || value instanceof ByteString
        || bytesAllowed && (value instanceof Character || value instanceof byte[]))
      return value;
    throw new MessageFormatException("Values of type " + value.getClass().getName() + " are not allowed");
  }

  // properties ///////////////////////////////////////////////////////////////////////////////

  protected Object getPropertyValue(String name)
  {
    Property property = (Property) properties.get(name);
    // A missing property reads as null, which convert() then applies its null rules to, for
    // example false from getBooleanProperty.
    return property == null ? null : property.getObjectValue();
  }

  protected void setPropertyValue(String name, Object value)
    throws JMSException
  {
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException("Empty property name");
    // Properties never accept Character or byte[] values, and the same object is stored without a
    // copy.
    properties.put(name, new Value(name, checkValue(value, false)));
  }

  public void setByteStringProperty(String name, ByteString value)
    throws JMSException
  {
    setPropertyValue(name, value);
  }

  public ByteString getByteStringProperty(String name)
    throws JMSException
  {
    Object value = getPropertyValue(name);
    // Any other value is first converted to its String form, so an Integer 5 gives a ByteString of
    // "5"; a missing property gives null.
    return value == null || value instanceof ByteString ? (ByteString) value : new ByteString((String) convert(value, String.class));
  }

  public void clearProperties() { properties.clear(); }
  public boolean propertyExists(String name) { return properties.containsKey(name); }
  public Enumeration getPropertyNames() { return Collections.enumeration(new ArrayList(properties.keySet())); }
  public boolean getBooleanProperty(String name) throws JMSException { return ((Boolean) convert(getPropertyValue(name), Boolean.class)).booleanValue(); }
  public byte getByteProperty(String name) throws JMSException { return ((Byte) convert(getPropertyValue(name), Byte.class)).byteValue(); }
  public short getShortProperty(String name) throws JMSException { return ((Short) convert(getPropertyValue(name), Short.class)).shortValue(); }
  public int getIntProperty(String name) throws JMSException { return ((Integer) convert(getPropertyValue(name), Integer.class)).intValue(); }
  public long getLongProperty(String name) throws JMSException { return ((Long) convert(getPropertyValue(name), Long.class)).longValue(); }
  public float getFloatProperty(String name) throws JMSException { return ((Float) convert(getPropertyValue(name), Float.class)).floatValue(); }
  public double getDoubleProperty(String name) throws JMSException { return ((Double) convert(getPropertyValue(name), Double.class)).doubleValue(); }
  public String getStringProperty(String name) throws JMSException { return (String) convert(getPropertyValue(name), String.class); }

  public Object getObjectProperty(String name)
  {
    Object value = getPropertyValue(name);
    // Callers of the JMS API see a ByteString property as a plain String.
    return value instanceof ByteString ? value.toString() : value;
  }

  public void setBooleanProperty(String name, boolean value) throws JMSException { setPropertyValue(name, Boolean.valueOf(value)); }
  public void setByteProperty(String name, byte value) throws JMSException { setPropertyValue(name, Byte.valueOf(value)); }
  public void setShortProperty(String name, short value) throws JMSException { setPropertyValue(name, Short.valueOf(value)); }
  public void setIntProperty(String name, int value) throws JMSException { setPropertyValue(name, Integer.valueOf(value)); }
  public void setLongProperty(String name, long value) throws JMSException { setPropertyValue(name, Long.valueOf(value)); }
  public void setFloatProperty(String name, float value) throws JMSException { setPropertyValue(name, Float.valueOf(value)); }
  public void setDoubleProperty(String name, double value) throws JMSException { setPropertyValue(name, Double.valueOf(value)); }
  public void setStringProperty(String name, String value) throws JMSException { setPropertyValue(name, value); }
  public void setObjectProperty(String name, Object value) throws JMSException { setPropertyValue(name, value); }

  // header ///////////////////////////////////////////////////////////////////////////////////

  public String getJMSMessageID()
  {
    // An explicitly set id wins; otherwise one is built from the sending connection and the
    // message's number there.
    return messageID != null ? messageID : id == 0 ? null : new MessageID(sender, id).toString();
  }

  public void setJMSMessageID(String messageID) { this.messageID = messageID; }
  public long getJMSTimestamp() { return timestamp; }
  public void setJMSTimestamp(long timestamp) { this.timestamp = timestamp; }
  public String getJMSCorrelationID() { return correlationID; }
  public void setJMSCorrelationID(String correlationID) { this.correlationID = correlationID; }

  public byte[] getJMSCorrelationIDAsBytes()
  {
    // ISO-8859-1 maps each byte 0 to 255 to one char and back, so byte ids round-trip unchanged;
    // chars above 255 in an id set as a String become '?' here.
    return correlationID == null ? null : correlationID.getBytes(StandardCharsets.ISO_8859_1);
  }

  public void setJMSCorrelationIDAsBytes(byte[] correlationID)
  {
    this.correlationID = correlationID == null ? null : new String(correlationID, StandardCharsets.ISO_8859_1);
  }

  public Destination getJMSReplyTo() { return replyTo; }
  public void setJMSReplyTo(Destination replyTo) { this.replyTo = replyTo; }
  public Destination getJMSDestination() { return destination; }
  public void setJMSDestination(Destination destination) { this.destination = destination; }
  public int getJMSDeliveryMode() { return deliveryMode; }
  public void setJMSDeliveryMode(int deliveryMode) { this.deliveryMode = deliveryMode; }
  public boolean getJMSRedelivered() { return redelivered; }
  public void setJMSRedelivered(boolean redelivered) { this.redelivered = redelivered; }
  public String getJMSType() { return type; }
  public void setJMSType(String type) { this.type = type; }
  public long getJMSExpiration() { return expiration; }
  public void setJMSExpiration(long expiration) { this.expiration = expiration; }
  public int getJMSPriority() { return priority; }
  public void setJMSPriority(int priority) { this.priority = priority; }

  /**
   * Acknowledges every message the receiving session consumed (CLIENT_ACKNOWLEDGE).
   */
  public void acknowledge()
    throws JMSException
  {
    // Only a message that has a receiving session acknowledges anything; for one that does not,
    // such as a message being sent, the call does nothing.
    if (session != null)
      session.acknowledge();
  }

  public void clearBody()
    throws JMSException
  {
  }

  public String toString()
  {
    // Before an id is assigned, the message id part reads "null".
    return getClass().getName() + " " + getJMSMessageID();
  }
}
