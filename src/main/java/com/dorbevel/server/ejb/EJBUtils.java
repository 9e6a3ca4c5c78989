/*
 * Static helpers the EJB container uses where beans meet their callers. Null-aware ResultSet
 * readers turn SQL NULL into a null wrapper, and the char helpers store a char as a one-character
 * string. The exception helpers strip nested EJBException wrappers and rewrap the root as a local
 * or remote exception, optionally forcing a transaction-rolled-back type. The clone methods give a
 * caller its own copy of an argument or result. They copy known collections element by element,
 * pass EJBObject and EJBHome references through uncopied, and otherwise round-trip the value
 * through EJBOutputStream and EJBInputStream. The Class objects they compare against are loaded
 * lazily into shared static fields.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.MapContext;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.util.CollectionEnumeration;
import com.oracle.iiop.server.IIOPUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.transaction.TransactionRolledbackException;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public class EJBUtils
{
  /**
   * Each of these fields starts null and is filled by loadClass the first time a clone method
   * compares against it, so later calls skip the lookup.
   */
  static Class mapContextClass;
  static Class orMapClass;
  static Class orSetClass;
  static Class orCollectionClass;
  static Class orListClass;
  static Class arrayListClass;
  static Class collectionEnumerationClass;
  static Class vectorClass;
  static Class hashSetClass;
  static Class hashMapClass;
  static Class ejbObjectClass;
  static Class ejbHomeClass;

  /**
   * JDBC getInt gives 0 for SQL NULL, so wasNull has to be checked right after the read to tell
   * NULL from a stored 0. A NULL column yields null, while a real 0 yields Integer 0; every
   * wrapper reader below follows the same pattern.
   */
  public static Integer getInteger(ResultSet rs, int i)
    throws SQLException
  {
    int v = rs.getInt(i);
    if (rs.wasNull())
      return null;
    return new Integer(v);
  }

  public static Float getFloat(ResultSet rs, int i)
    throws SQLException
  {
    float v = rs.getFloat(i);
    if (rs.wasNull())
      return null;
    return new Float(v);
  }

  public static Long getLong(ResultSet rs, int i)
    throws SQLException
  {
    long v = rs.getLong(i);
    if (rs.wasNull())
      return null;
    return new Long(v);
  }

  public static Double getDouble(ResultSet rs, int i)
    throws SQLException
  {
    double v = rs.getDouble(i);
    if (rs.wasNull())
      return null;
    return new Double(v);
  }

  public static Byte getByte(ResultSet rs, int i)
    throws SQLException
  {
    byte v = rs.getByte(i);
    if (rs.wasNull())
      return null;
    return new Byte(v);
  }

  public static Character getCharacter(ResultSet rs, int i)
    throws SQLException
  {
    // The column is read as text; SQL NULL and an empty string both give null, and "abc" gives
    // 'a'.
    String v = rs.getString(i);

    if (rs.wasNull())
      return null;

    if ((v == null) || (v.length() < 1))
      return null;

    return new Character(v.charAt(0));
  }

  public static Short getShort(ResultSet rs, int i)
    throws SQLException
  {
    short v = rs.getShort(i);
    if (rs.wasNull())
      return null;
    return new Short(v);
  }

  public static Boolean getBoolean(ResultSet rs, int i)
    throws SQLException
  {
    boolean v = rs.getBoolean(i);
    if (rs.wasNull())
      return null;

    // Uses the shared Boolean constants instead of allocating a new wrapper.
    return v ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * The String overloads find the column by its label and otherwise behave exactly like the index
   * versions above.
   */
  public static Integer getInteger(ResultSet rs, String i)
    throws SQLException
  {
    int v = rs.getInt(i);
    if (rs.wasNull())
      return null;
    return new Integer(v);
  }

  public static Float getFloat(ResultSet rs, String i)
    throws SQLException
  {
    float v = rs.getFloat(i);
    if (rs.wasNull())
      return null;
    return new Float(v);
  }

  public static Long getLong(ResultSet rs, String i)
    throws SQLException
  {
    long v = rs.getLong(i);
    if (rs.wasNull())
      return null;
    return new Long(v);
  }

  public static Double getDouble(ResultSet rs, String i)
    throws SQLException
  {
    double v = rs.getDouble(i);
    if (rs.wasNull())
      return null;
    return new Double(v);
  }

  public static Byte getByte(ResultSet rs, String i)
    throws SQLException
  {
    byte v = rs.getByte(i);
    if (rs.wasNull())
      return null;
    return new Byte(v);
  }

  public static Character getCharacter(ResultSet rs, String i)
    throws SQLException
  {
    String v = rs.getString(i);

    if (rs.wasNull())
      return null;

    if ((v == null) || (v.length() < 1))
      return null;

    return new Character(v.charAt(0));
  }

  public static Short getShort(ResultSet rs, String i)
    throws SQLException
  {
    short v = rs.getShort(i);
    if (rs.wasNull())
      return null;
    return new Short(v);
  }

  public static Boolean getBoolean(ResultSet rs, String i)
    throws SQLException
  {
    boolean v = rs.getBoolean(i);
    if (rs.wasNull())
      return null;

    return v ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * The primitive return cannot express NULL, so SQL NULL and an empty string both map to '\000';
   * "Y" gives 'Y'.
   */
  public static char getChar(ResultSet rs, String s)
    throws SQLException
  {
    String v = rs.getString(s);

    if ((v != null) && (v.length() >= 1))
    {
      return v.charAt(0);
    }

    return '\000';
  }

  public static char getChar(ResultSet rs, int i)
    throws SQLException
  {
    String v = rs.getString(i);

    if ((v != null) && (v.length() >= 1))
    {
      return v.charAt(0);
    }

    return '\000';
  }

  /**
   * Stores the char as a one-character string, the form getChar and getCharacter read back; '\000'
   * is stored as a string of length one, not as NULL.
   */
  public static void setChar(PreparedStatement ps, int i, char c)
    throws SQLException
  {
    char[] chars = { c };
    ps.setString(i, new String(chars));
  }

  /**
   * Captures the full printStackTrace text, including any cause chain it prints, into a String;
   * the explicit flush makes sure all of it is in the buffer before it is copied.
   */
  public static String toString(Throwable e)
  {
    CharArrayWriter chars = new CharArrayWriter();
    PrintWriter pw = new PrintWriter(chars, true);
    e.printStackTrace(pw);
    pw.flush();

    return new String(chars.toCharArray());
  }

  /**
   * With the flag set, nested EJBException wrappers are stripped first, and the root is returned
   * if it already is a TransactionRolledbackLocalException; otherwise it is wrapped in one.
   * Without the flag, no unwrapping happens: an EJBException comes back as is, and anything else
   * is wrapped in a new EJBException. In either case the cause is attached only when it is an
   * Exception, so an Error gives a null cause and survives only as text.
   */
  public static EJBException getLocalUserException(Throwable t, boolean restrictToTransactionRolledBack)
  {
    if (restrictToTransactionRolledBack)
    {
      // Follows getCausedByException until a wrapper has none;
      // EJBException(EJBException(SQLException)) ends at the SQLException.
      while (t instanceof EJBException) {
        EJBException t2 = (EJBException)t;                                     if ((!(t instanceof EJBException)) || (t2.getCausedByException() == null)) {
          break;
        }
        t = t2.getCausedByException();
      }
      if ((t instanceof TransactionRolledbackLocalException))
      {
        return (TransactionRolledbackLocalException)t;
      }try
      {
        // The toString of a user exception can itself throw, so the fallback builds the message
        // from the class name alone.
        return new TransactionRolledbackLocalException(t.toString(), 
          (t instanceof Exception) ? (Exception)t : null);
      } catch (Throwable x2) {
        return new TransactionRolledbackLocalException(t.getClass().getName(), 
          (t instanceof Exception) ? (Exception)t : null);
      }
    }
    if ((t instanceof EJBException)) {
      return (EJBException)t;
    }
    return new EJBException(t.toString(), 
      ((t instanceof Exception) ? (Exception)t : null));
  }

  /**
   * Remote counterpart of getLocalUserException, but here nested EJBException wrappers are always
   * stripped first. With the flag set, the result is always a TransactionRolledbackException: an
   * existing one is reused, a local rolled-back exception contributes only its message, and
   * anything else contributes only its text. Without the flag, a RemoteException is returned as is
   * and anything else is wrapped in OrionRemoteException with the root as its cause.
   */
  public static RemoteException getUserException(Throwable t, boolean restrictToTransactionRolledBack)
  {
    while (t instanceof EJBException) {
      EJBException t2 = (EJBException)t;                                     if ((!(t instanceof EJBException)) || (t2.getCausedByException() == null)) {
        break;
      }
      t = t2.getCausedByException();
    }
    if (restrictToTransactionRolledBack)
    {
      if ((t instanceof TransactionRolledbackException))
      {
        return (TransactionRolledbackException)t;
      }if ((t instanceof TransactionRolledbackLocalException))
      {
        return new TransactionRolledbackException(t.getMessage());
      }
      try {
        return new TransactionRolledbackException(t.toString());
      } catch (Throwable x2) {
        return new TransactionRolledbackException(t.getClass().getName());
      }
    }if ((t instanceof RemoteException))
    {
      return (RemoteException)t; } try {
      return new OrionRemoteException(t.toString(), t);
    } catch (Throwable x2) {
      return new OrionRemoteException(t.getClass().getName(), x2);
    }
  }

  /**
   * A null stream gives null instead of an exception; otherwise the work is delegated to
   * IOUtils.getContent.
   */
  public static byte[] getContent(InputStream in) throws IOException {
    if (in == null) return null;
    return IOUtils.getContent(in);
  }

  public static char[] getContent(Reader in) throws IOException
  {
    if (in == null) return null;
    return IOUtils.getContent(in);
  }

  /**
   * Tests run in a fixed order: null, primitive, non-EJB remote object, array, then exact class
   * matches, with serialization as the last resort. The matches use ==, so a subclass never takes
   * a collection branch; a subclass of ArrayList, for example, skips the element-wise copy and is
   * serialized whole.
   */
  public static final Object cloneObject(Object o, AbstractEJBHome ejbhome)
    throws RemoteException
  {
    try
    {
      if (o == null) {
        return null;
      }

      Class clazz = o.getClass();

      if (clazz.isPrimitive()) {
        return o;
      }
      // A remote object (a client's callback, one a bean hands out) is passed by reference, as RMI passes it.
      if (o instanceof java.rmi.Remote && !(o instanceof EJBObject) && !(o instanceof EJBHome)) {
        return o;
      }
      if (clazz.isArray())
      {
        // When IIOP is active, arrays are handed to cloneArrayIIOP and cloneArray is not used.
        if (IIOPUtil.iiop()) {
          return cloneArrayIIOP(o);
        }
        return cloneArray(o, clazz, ejbhome);
      }

      // A MapContext is returned as the same instance, so caller and callee share it.
      if (clazz == (mapContextClass == null ? (mapContextClass = loadClass("com.dorbevel.naming.MapContext")) : mapContextClass))
      {
        return o;
      }

      // The OR collection types are turned into plain HashMap, HashSet or ArrayList shallow
      // copies. The result is detached from the original collection object, but its elements are
      // the same references and are not cloned.
      if (clazz == (orMapClass == null ? (orMapClass = loadClass("com.dorbevel.server.ejb.ORMap")) : orMapClass))
      {
        return new HashMap((Map)o);
      }

      if (clazz == (orSetClass == null ? (orSetClass = loadClass("com.dorbevel.server.ejb.ORSet")) : orSetClass))
      {
        return new HashSet((Set)o);
      }

      if ((clazz == (orCollectionClass == null ? (orCollectionClass = loadClass("com.dorbevel.server.ejb.ORCollection")) : orCollectionClass)) || (clazz == (orListClass == null ? (orListClass = loadClass("com.dorbevel.server.ejb.ORList")) : orListClass)))
      {
        return new ArrayList((Collection)o);
      }

      // An exact ArrayList is deep-copied element by element through cloneOneObjectInstance, so
      // nested collections are copied at each level.
      if (clazz == (arrayListClass == null ? (arrayListClass = loadClass("java.util.ArrayList")) : arrayListClass))
      {
        return cloneArrayList((ArrayList)o, ejbhome);
      }

      if (clazz == (collectionEnumerationClass == null ? (collectionEnumerationClass = loadClass("com.dorbevel.util.CollectionEnumeration")) : collectionEnumerationClass))
      {
        return cloneCollectionEnumeration(clazz, (CollectionEnumeration)o, ejbhome);
      }

      // The system property is read on every call and defaults to "true"; any other value sends
      // Vector instances to serialization instead of the element-wise copy.
      if ((System.getProperty("oracle.vector.deepCopy", "true").equalsIgnoreCase("true")) && (clazz == (vectorClass == null ? (vectorClass = loadClass("java.util.Vector")) : vectorClass)))
      {
        return cloneVector((Vector)o, ejbhome);
      }

      if (clazz == (hashSetClass == null ? (hashSetClass = loadClass("java.util.HashSet")) : hashSetClass))
      {
        return cloneHashSet((HashSet)o, ejbhome);
      }

      if (clazz == (hashMapClass == null ? (hashMapClass = loadClass("java.util.HashMap")) : hashMapClass))
      {
        return cloneHashMap((HashMap)o, 
          ejbhome);
      }
      // Every other class, including subclasses of the collections above, is copied by
      // serialization; any I/O or class-loading failure comes back as OrionRemoteException.
      return cloneSerialize(o, ejbhome);
    } catch (Throwable x) {
      throw x;
    }
  }

  /**
   * Writes the object into an in-memory buffer and reads it back through an EJBInputStream bound
   * to ejbhome, which yields an independent graph. The 128 is only the starting capacity; the
   * buffer grows as needed. IOException and ClassNotFoundException are rethrown as
   * OrionRemoteException, keeping the original as the cause.
   */
  private static final Object cloneSerialize(Object o, AbstractEJBHome ejbhome)
    throws OrionRemoteException
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
      EJBOutputStream ejbos = new EJBOutputStream(baos);
      ejbos.writeObject(o);
      // The stream is closed before the bytes are taken, so any output it still holds reaches baos
      // first.
      ejbos.close();
      byte[] bb = baos.toByteArray();
      EJBInputStream ejbis = new EJBInputStream(new ByteArrayInputStream(bb), ejbhome);

      return ejbis.readObject();
    }
    catch (IOException ex)
    {
      throw new OrionRemoteException("Error (de-)serializing object: " + ex.getMessage(), ex);
    }
    catch (ClassNotFoundException ex)
    {
      throw new OrionRemoteException("Error (de-)serializing object, class not found: " + ex.getMessage(), ex);
    }
  }

  /**
   * Element-level entry used by the collection cloners. Null, EJBObject and EJBHome values pass
   * through unchanged, and everything else goes through cloneObject, which makes nested structures
   * recurse, for example an ArrayList of HashMaps.
   */
  public static final Object cloneOneObjectInstance(Object o, AbstractEJBHome ejbhome)
    throws RemoteException
  {
    if ((o == null) || ((o instanceof EJBObject)) || ((o instanceof EJBHome)) || (o.getClass().isPrimitive()))
    {
      return o;
    }
    return cloneObject(o, ejbhome);
  }

  /**
   * Primitive-element arrays are copied by allocating an array of the same type and length and
   * using arraycopy, so int[3] becomes a new int[3] with the same values. Arrays of objects are
   * serialized as a whole instead.
   */
  private static final Object cloneArray(Object o, Class clazz, AbstractEJBHome ejbhome)
    throws RemoteException
  {
    Object retData = null;

    Class componentType = clazz.getComponentType();

    if (componentType.isPrimitive())
    {
      int len = 0;

      if (componentType == Boolean.TYPE)
      {
        len = ((boolean[])o).length;
        retData = new boolean[len];
      }
      else if (componentType == Character.TYPE)
      {
        len = ((char[])o).length;
        retData = new char[len];
      }
      else if (componentType == Byte.TYPE)
      {
        len = ((byte[])o).length;
        retData = new byte[len];
      }
      else if (componentType == Short.TYPE)
      {
        len = ((short[])o).length;
        retData = new short[len];
      }
      else if (componentType == Integer.TYPE)
      {
        len = ((int[])o).length;
        retData = new int[len];
      }
      else if (componentType == Long.TYPE)
      {
        len = ((long[])o).length;
        retData = new long[len];
      }
      else if (componentType == Float.TYPE)
      {
        len = ((float[])o).length;
        retData = new float[len];
      }
      else if (componentType == Double.TYPE)
      {
        len = ((double[])o).length;
        retData = new double[len];
      }
      else
      {
        return cloneSerialize(o, ejbhome);
      }

      System.arraycopy(o, 0, retData, 0, len);
    }
    else
    {
      retData = cloneSerialize(o, ejbhome);
    }

    return retData;
  }

  private static Object cloneArrayIIOP(Object o)
  {
    Class elementClazz = o.getClass().getComponentType();
    Class[] intfs = elementClazz.getInterfaces();
    for (int i = 0; i < intfs.length; i++) {
      if ((intfs[i] == (ejbObjectClass == null ? (ejbObjectClass = loadClass("javax.ejb.EJBObject")) : ejbObjectClass)) || (intfs[i] == (ejbHomeClass == null ? (ejbHomeClass = loadClass("javax.ejb.EJBHome")) : ejbHomeClass)))
      {
        return o;
      }
    }

    return o;
  }

  /**
   * The new map is presized to the old size, and both key and value are cloned. Cloned keys are
   * rehashed on put, so if two cloned keys come out equal, the later entry replaces the earlier
   * one.
   */
  private static final Object cloneHashMap(HashMap oldMap, AbstractEJBHome ejbhome)
    throws RemoteException
  {
    HashMap newMap = new HashMap(oldMap.size());
    Iterator it = oldMap.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      Object key = cloneOneObjectInstance(entry.getKey(), ejbhome);
      Object val = cloneOneObjectInstance(entry.getValue(), ejbhome);

      newMap.put(key, val);
    }

    return newMap;
  }

  /**
   * Every element is cloned before it is added; elements whose clones are equal collapse into one
   * entry.
   */
  private static final Object cloneHashSet(HashSet oldSet, AbstractEJBHome ejbhome)
    throws RemoteException
  {
    HashSet newSet = new HashSet(oldSet.size());
    Iterator it = oldSet.iterator();

    while (it.hasNext()) {
      Object o = it.next();
      newSet.add(cloneOneObjectInstance(o, ejbhome));
    }

    return newSet;
  }

  /**
   * Keeps element order, since the iterator walks the Vector by index and add appends.
   */
  private static final Object cloneVector(Vector oldSet, AbstractEJBHome ejbhome)
    throws RemoteException
  {
    Vector newSet = new Vector(oldSet.size());
    Iterator it = oldSet.iterator();

    while (it.hasNext()) {
      Object o = it.next();
      newSet.add(cloneOneObjectInstance(o, ejbhome));
    }

    return newSet;
  }

  /**
   * Drains e through nextElement, so the caller's enumeration ends up exhausted. EJB references
   * are kept as they are, other elements are cloned in order, and the copies are wrapped in a new
   * CollectionEnumeration.
   */
  private static final CollectionEnumeration cloneCollectionEnumeration(Class clazz, CollectionEnumeration e, AbstractEJBHome ejbhome)
    throws RemoteException
  {
    ArrayList newList = new ArrayList(e.size());

    while (e.hasMoreElements())
    {
      Object o = e.nextElement();

      if (((o instanceof EJBObject)) || ((o instanceof EJBHome)))
      {
        newList.add(o);
      }
      else
      {
        newList.add(cloneObject(o, ejbhome));
      }
    }

    return new CollectionEnumeration(newList);
  }

  /**
   * Copies by index in a presized list, keeping order and cloning each element through
   * cloneOneObjectInstance.
   */
  private static final Object cloneArrayList(ArrayList oldList, AbstractEJBHome ejbhome)
    throws RemoteException
  {
    int l = oldList.size();
    ArrayList newList = new ArrayList(l);

    for (int i = 0; i < l; i++) {
      Object o = oldList.get(i);
      newList.add(cloneOneObjectInstance(o, ejbhome));
    }

    return newList;
  }

  /**
   * An alternative dispatch based mostly on instanceof. Number, String and MapContext values are
   * returned as they are. OR collections are copied only when they are also
   * ContainerManagedObject. ArrayList, HashSet and HashMap get element-wise copies only when the
   * class matches exactly. Any Enumeration becomes a CollectionEnumeration of copies. There is no
   * special case for primitive arrays, Vector or non-EJB remote objects, so these reach
   * serialization.
   */
  public static final Object cloneObject2(Object o, AbstractEJBHome ejbhome)
    throws RemoteException
  {
    try
    {
      if (o == null) {
        return null;
      }
      if ((o instanceof MapContext)) {
        return o;
      }
      if (((o instanceof Number)) || ((o instanceof String))) {
        return o;
      }
      if ((o instanceof ContainerManagedObject))
      {
        if ((o instanceof ORMap)) {
          return new HashMap((Map)o);
        }
        if ((o instanceof ORSet)) {
          return new HashSet((Set)o);
        }
        if (((o instanceof ORCollection)) || ((o instanceof ORList)))
        {
          return new ArrayList((Collection)o);
        }
      }

      if ((o.getClass().isArray()) && (IIOPUtil.iiop())) {
        cloneArrayIIOP(o);
      }

      // A subclass of ArrayList fails the exact-class test and falls through to the later checks,
      // usually ending in serialization.
      if ((o instanceof ArrayList))
      {
        if (o.getClass() == (arrayListClass == null ? (arrayListClass = loadClass("java.util.ArrayList")) : arrayListClass))
        {
          ArrayList oldList = (ArrayList)o;
          ArrayList newList = new ArrayList();

          int l = oldList.size();

          for (int i = 0; i < l; i++) {
            Object el = oldList.get(i);

            if (((el instanceof EJBObject)) || ((el instanceof EJBHome)))
            {
              newList.add(el);
            }
            else
            {
              newList.add(cloneObject(el, ejbhome));
            }

          }

          return newList;
        }
      }
      // Any Enumeration is consumed by this loop, and the caller gets back a CollectionEnumeration
      // over the copied elements.
      if ((o instanceof Enumeration)) {
        Enumeration e = (Enumeration)o;
        ArrayList newList = new ArrayList();

        while (e.hasMoreElements())
        {
          Object el = e.nextElement();

          if (((el instanceof EJBObject)) || ((el instanceof EJBHome)))
          {
            newList.add(el);
          }
          else
          {
            newList.add(cloneObject(el, ejbhome));
          }

        }

        return new CollectionEnumeration(newList);
      }

      if ((o instanceof HashSet))
      {
        if (o.getClass() == (hashSetClass == null ? (hashSetClass = loadClass("java.util.HashSet")) : hashSetClass))
        {
          HashSet oldSet = (HashSet)o;
          HashSet newSet = new HashSet();

          Iterator it = oldSet.iterator();

          while (it.hasNext())
          {
            Object el = it.next();

            if (((el instanceof EJBObject)) || ((el instanceof EJBHome)))
            {
              newSet.add(el);
            }
            else
            {
              newSet.add(cloneObject(el, ejbhome));
            }

          }

          return newSet;
        }
      }
      if ((o instanceof HashMap))
      {
        if (o.getClass() == (hashMapClass == null ? (hashMapClass = loadClass("java.util.HashMap")) : hashMapClass))
        {
          HashMap oldMap = (HashMap)o;
          HashMap newMap = new HashMap();

          Iterator it = oldMap.entrySet().iterator();

          while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();

            Object key = entry.getKey();
            Object val = entry.getValue();

            // Keys and values are tested separately, so a map from String keys to EJBObject values
            // clones the keys but shares the values.
            if (!((key instanceof EJBObject)) && 
              (!(key instanceof EJBHome)))
              key = cloneObject(key, ejbhome);
            if (!((val instanceof EJBObject)) && 
              (!(val instanceof EJBHome)))
            {
              val = cloneObject(val, ejbhome);
            }

            newMap.put(key, val);
          }

          return newMap;
        }
      }
      // Same round trip as cloneSerialize, using the default buffer size.
      try
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        EJBOutputStream ejbos = new EJBOutputStream(baos);
        ejbos.writeObject(o);
        ejbos.close();
        byte[] bb = baos.toByteArray();
        EJBInputStream ejbis = new EJBInputStream(new ByteArrayInputStream(bb), ejbhome);

        return ejbis.readObject();
      }
      catch (IOException ex)
      {
        throw new OrionRemoteException("Error (de-)serializing object: " + ex.getMessage(), ex);
      }
      catch (ClassNotFoundException ex)
      {
        throw new OrionRemoteException("Error (de-)serializing object, class not found: " + ex.getMessage(), ex);
      }
    }
    catch (Throwable x) {
      throw x;
    }
  }

  /**
   * For local callers, a RemoteException from cloning becomes an EJBException that carries only
   * its message; the original is not attached as the cause.
   */
  public static Object cloneLocalObject(Object o, AbstractEJBHome ejbhome)
  {
    try
    {
      return cloneObject(o, ejbhome);
    }
    catch (RemoteException ex)
    {
      throw new EJBException(ex.getMessage());
    }
  }

  /**
   * Adds otherEJBObject to one side of a many-to-many relationship inside a local call on _this,
   * started by startCallLocal with a limit of 90000 and ended by endCallLocal. When a transaction
   * is active, the bean is registered with it and the transaction is recorded on the bean before
   * the field changes. Because endCallLocal sits in finally, it also runs on the early return for
   * a null field.
   */
  public static void notifyManyToManyAdd(AbstractEJBObject _this, Object field, AbstractEJBObject otherEJBObject)
  {
    ThreadState threadState = ThreadState.getCurrentState();
    boolean run = _this.startCallLocal(threadState, 90000L, true);

    if (threadState.transaction != null) {
      threadState.transaction.registerBeanUnchecked((EntityEJBObject)_this);
      _this.transaction = threadState.transaction;
    }
    try
    {
      if (field == null) {
        return;
      }
      // ORCollection and ORSet get their own add overloads with false flags, a plain Collection
      // uses its standard add, and any other field type is left unchanged.
      if ((field instanceof ORCollection)) {
        ((ORCollection)field).add(otherEJBObject, false, false);
      } else if ((field instanceof ORSet)) {
        ((ORSet)field).add(otherEJBObject, false);
      } else if ((field instanceof Collection))
        ((Collection)field).add(otherEJBObject);
    }
    finally {
      _this.endCallLocal(run);
    }
  }

  /**
   * Remove counterpart of notifyManyToManyAdd; here the transaction registration runs inside the
   * try, so endCallLocal also runs if registration throws.
   */
  public static void notifyManyToManyRemove(EntityEJBObject _this, Object field, Object otherEJBObject)
  {
    ThreadState threadState = ThreadState.getCurrentState();
    boolean run = _this.startCallLocal(threadState, 90000L, true);
    try {
      if (threadState.transaction != null) {
        threadState.transaction.registerBeanUnchecked(_this);
        _this.transaction = threadState.transaction;
      }

      if (field == null) {
        return;
      }
      if ((field instanceof ORCollection)) {
        ((ORCollection)field).remove(otherEJBObject, false, true);
      } else if ((field instanceof ORSet)) {
        ((ORSet)field).remove(otherEJBObject, false);
      } else if ((field instanceof Collection))
        ((Collection)field).remove(otherEJBObject);
    }
    finally {
      _this.endCallLocal(run);
    }
  }

  /**
   * A null collection is ignored. With dropDependent set, each AbstractEJBObject element is
   * removed through __removeIfAlive, and a RemoteException becomes a RemoveException that carries
   * only the message. That exception ends the method before the collection is cleared. Afterwards
   * an ORCollection is cleared with clear(false) and any other collection with clear().
   */
  public static void deleteOR(Collection collection, boolean dropDependent)
    throws RemoveException
  {
    if (collection == null) {
      return;
    }
    if (dropDependent) {
      Iterator i = collection.iterator();

      while (i.hasNext()) {
        Object ejbObject = i.next();
        if ((ejbObject instanceof AbstractEJBObject)) {
          try {
            ((EntityEJBObject)ejbObject).__removeIfAlive();
          } catch (RemoteException e) {
            throw new RemoveException(new StringBuffer().append("Remote error: ").append(e.getMessage()).toString());
          }
        }
      }
    }

    if ((collection instanceof ORCollection))
    {
      ((ORCollection)collection).clear(false);
    } else
    {
      collection.clear();
    }
  }

  /**
   * A null argument gives a RemoteException whose cause is a fresh Exception, so the stack trace
   * shows where makeException was called. The message repeats the prefix followed by that
   * exception's toString. An Exception is returned as is, and any other Throwable is wrapped in a
   * RemoteException, using an empty message when it has none.
   */
  public static Exception makeException(Throwable e) {
    if (e == null) {
      String s = "No Exception - originate from:";
      Exception e2 = new Exception(s);
      s = new StringBuffer().append(s).append(e2.fillInStackTrace()).toString();
      return new RemoteException(s, e2);
    }
    if ((e instanceof Exception)) {
      return (Exception)e;
    }
    String s = e.getMessage();
    if (s == null)
      s = "";
    return new RemoteException(s, e);
  }

  public static void throwTransactionRequiredLocalException()
  {
    throw new TransactionRequiredLocalException();
  }

  /**
   * Only EntityEJBObject instances are checked with __confirmAlive; null and any other object are
   * ignored.
   */
  public static void confirmAlive(Object o)
  {
    if (o == null) return;

    if (!(o instanceof EntityEJBObject))
    {
      return;
    }

    ((EntityEJBObject)o).__confirmAlive();
  }

  /**
   * Always throws; it never returns normally.
   */
  public static void throwNullORCollectionSet() {
    throw new IllegalArgumentException("Illegal attempt to set a collection OR field to null, see the EJB 2.0 specification chapter ...");
  }

  // Removes every occurrence of the value, not just the first one.
  public static void removeAll(Collection collection, Object o)
  {
    while (collection.remove(o));
  }

  /**
   * Always throws IllegalStateException; it never returns normally.
   */
  public static void throwGetPrimaryKeyInEJBCreateException() {
    throw new IllegalStateException("Can not call getPrimaryKey() inside ejbCreate(...) methods, the entity does not have an identity yet, see the EJB 2.0 specification chapter 10.5.4");
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy field lookups
   * in the clone methods need no try block. Class.forName here resolves through the loader that
   * defined EJBUtils.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
