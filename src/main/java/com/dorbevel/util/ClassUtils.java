package com.dorbevel.util;

/**
 * Class lookups, and the Java source snippets the EJB wrapper generators need for a type.
 */
public class ClassUtils
{
  public static final Class[] CLASS_NOARGS = new Class[0];

  private static final Class[] PRIMITIVES = {boolean.class, char.class, byte.class, short.class, int.class, long.class, float.class, double.class, void.class};
  private static final Class[] WRAPPERS = {Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Void.class};
  private static final String[] CODES = {"Z", "C", "B", "S", "I", "J", "F", "D", "V"};
  private static final String[] DEFAULTS = {"false", "'\\0'", "(byte)0", "(short)0", "0", "0L", "0.0F", "0.0", ""};

  private static int primitiveIndex(Class c)
  {
    for (int i=0; i<PRIMITIVES.length; i++)
      if (PRIMITIVES[i] == c)
        return i;
    return -1;
  }

  private static int wrapperIndex(Class c)
  {
    for (int i=0; i<WRAPPERS.length; i++)
      if (WRAPPERS[i] == c)
        return i;
    return -1;
  }

  /**
   * Like Class.forName, but also takes primitive names ("int"); array names are given in
   * Class.getName() form ("[I", "[Ljava.lang.String;").
   */
  public static Class findClass(String name, ClassLoader loader)
    throws ClassNotFoundException
  {
    for (int i=0; i<PRIMITIVES.length; i++)
      if (PRIMITIVES[i].getName().equals(name))
        return PRIMITIVES[i];
    return Class.forName(name, false, loader == null ? ClassUtils.class.getClassLoader() : loader);
  }

  /**
   * A new instance made with the public no-argument constructor, or null if the class cannot be
   * loaded or instantiated.
   */
  public static Object getInstance(String className, ClassLoader loader)
  {
    try
    {
      return findClass(className, loader).getConstructor(CLASS_NOARGS).newInstance();
    }
    catch (Exception e)
    {
      return null;
    }
    catch (LinkageError e)
    {
      return null;
    }
  }

  /**
   * The primitive type of a wrapper class (Integer gives int); any other class is returned as is.
   */
  public static Class getPrimitiveType(Class c)
  {
    int index = wrapperIndex(c);
    return index < 0 ? c : PRIMITIVES[index];
  }

  /**
   * The wrapper class of a primitive type (int gives Integer); any other class is returned as is.
   */
  public static Class getWrapperType(Class c)
  {
    int index = primitiveIndex(c);
    return index < 0 ? c : WRAPPERS[index];
  }

  public static boolean equalsIgnorePrimitive(Class c1, Class c2)
  {
    return getPrimitiveType(c1) == getPrimitiveType(c2);
  }

  /**
   * The type as written in Java source: "int", "java.util.Map.Entry", "byte[][]". The array
   * dimensions are changed by dimensionDelta, so -1 gives the element type of a one-dimensional
   * array, as in "new Foo[n]".
   */
  public static String getSourceNotation(Class c, int dimensionDelta)
  {
    int dimensions = dimensionDelta;
    while (c.isArray())
    {
      c = c.getComponentType();
      dimensions++;
    }

    String name = c.getCanonicalName();
    StringBuffer result = new StringBuffer(name == null ? c.getName().replace('$', '.') : name);
    for (int i=0; i<dimensions; i++)
      result.append("[]");
    return result.toString();
  }

  /**
   * The source of the value a variable of the type starts with: "0", "false", "null", ...
   */
  public static String getDefaultValue(Class c)
  {
    int index = primitiveIndex(c);
    return index < 0 ? "null" : DEFAULTS[index];
  }

  /**
   * Source that turns the expression of type from into a value of type to: unchanged when
   * assignable, boxed with valueOf, unboxed with xxxValue(), or cast.
   */
  public static String getConvertSource(String expression, Class from, Class to)
  {
    if (from == to)
      return expression;

    if (to.isPrimitive())
    {
      if (from.isPrimitive())
        return "((" + to.getName() + ")" + expression + ")";

      String wrapper = getWrapperType(to).getName();
      String unbox = "." + to.getName() + "Value()";
      boolean numeric = to != boolean.class && to != char.class;
      if (from == getWrapperType(to) || (numeric && Number.class.isAssignableFrom(from)))
        return expression + unbox;
      return "((" + wrapper + ")" + expression + ")" + unbox;
    }

    if (from.isPrimitive())
    {
      Class target = getPrimitiveType(to);
      if (target.isPrimitive() && target != from)
        return to.getName() + ".valueOf((" + target.getName() + ")" + expression + ")";
      return getWrapperType(from).getName() + ".valueOf(" + expression + ")";
    }

    if (to.isAssignableFrom(from))
      return expression;
    return "((" + getSourceNotation(to, 0) + ")" + expression + ")";
  }

  /**
   * The method descriptor of the class-file format, e.g. "(I[Ljava/lang/String;)V".
   */
  public static String getCodedArguments(Class[] arguments, Class returnType)
  {
    StringBuffer result = new StringBuffer("(");
    for (int i=0; i<arguments.length; i++)
      appendCode(result, arguments[i]);
    result.append(')');
    appendCode(result, returnType);
    return result.toString();
  }

  private static void appendCode(StringBuffer result, Class c)
  {
    while (c.isArray())
    {
      result.append('[');
      c = c.getComponentType();
    }
    int index = primitiveIndex(c);
    if (index >= 0)
      result.append(CODES[index]);
    else
      result.append('L').append(c.getName().replace('.', '/')).append(';');
  }

  /**
   * Source writing the variable to an ObjectOutputStream: "out.writeInt(x)" or "out.writeObject(x)".
   */
  public static String getWriteStream(String variable, Class type, String stream)
  {
    return stream + ".write" + getStreamType(type) + "(" + variable + ")";
  }

  /**
   * Source reading the variable from an ObjectInputStream: "x = in.readInt()" or
   * "x = (Foo)in.readObject()".
   */
  public static String getReadStream(String variable, Class type, String stream)
  {
    String cast = type.isPrimitive() ? "" : "(" + getSourceNotation(type, 0) + ")";
    return variable + " = " + cast + stream + ".read" + getStreamType(type) + "()";
  }

  private static String getStreamType(Class type)
  {
    if (!type.isPrimitive())
      return "Object";
    String name = type.getName();
    return Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }
}
