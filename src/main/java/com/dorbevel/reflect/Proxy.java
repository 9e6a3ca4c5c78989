/*
 * Generates with ASM a final subclass of this class for a set of public interfaces and caches it
 * per class loader and interface list. getProxyClass builds the cache key and calls generate,
 * which collects the methods to forward (hashCode, equals and toString, then each interface's
 * non-static methods, first signature wins). generate then writes a constructor and one forwarding
 * method per entry, defines the class in a fresh ProxyLoader, and stores the Method array in the
 * class's static methods field. Each generated method boxes its arguments and calls proxy$invoke
 * with its Method, then unboxes or casts the result. The methods field is filled before the class
 * is returned, because the bytecode reads it by index.
 */
package com.dorbevel.reflect;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The base of generated proxy classes. A proxy class implements a set of interfaces; each of their
 * methods, and equals, hashCode and toString, calls the InvocationHandler given to the proxy's
 * constructor. Classes are generated with ASM, named __ProxyN, and defined in a child loader of
 * the given loader.
 */
public abstract class Proxy
{
  /**
   * Internal name and descriptors reused throughout the generated bytecode.
   */
  private static final String PROXY = Type.getInternalName(Proxy.class);
  private static final String METHOD = Type.getDescriptor(Method.class);
  private static final String HANDLER = Type.getDescriptor(InvocationHandler.class);

  /** ClassLoader -> interface names -> WeakReference to the proxy class */
  private static final Map classes = new WeakHashMap();
  /**
   * Numbers the generated class names; only changed inside the synchronized getProxyClass.
   */
  private static int counter;

  protected InvocationHandler handler;

  protected Proxy(InvocationHandler handler)
  {
    // Rejected here so no proxy exists whose generated methods would call a null handler.
    if (handler == null)
      throw new NullPointerException("handler");
    this.handler = handler;
  }

  public final InvocationHandler getInvocationHandler()
  {
    return handler;
  }

  /**
   * The proxy class implementing the interfaces (all public), with a public constructor taking an
   * InvocationHandler. The same loader and interfaces give the same class.
   */
  public static synchronized Class getProxyClass(ClassLoader loader, Class[] interfaces)
  {
    StringBuffer key = new StringBuffer();
    for (int i = 0; i < interfaces.length; i++)
    {
      // Each entry must be a public interface; this is checked before anything is cached or
      // generated.
      if (!interfaces[i].isInterface() || !Modifier.isPublic(interfaces[i].getModifiers()))
        throw new IllegalArgumentException(interfaces[i].getName() + " is not a public interface");
      // The key is the names in the given order, so interfaces A then B give "A,B," and B then A
      // give another class.
      key.append(interfaces[i].getName()).append(',');
    }

    // The outer map holds loaders weakly, so an entry can disappear once its loader is
    // unreachable.
    Map known = (Map) classes.get(loader);
    if (known == null)
      classes.put(loader, known = new HashMap());
    WeakReference reference = (WeakReference) known.get(key.toString());
    // The class is held weakly too; if it has been collected, a new one is generated under a new
    // name.
    Class result = reference == null ? null : (Class) reference.get();
    if (result == null)
    {
      result = generate(loader, interfaces, "__Proxy" + counter++);
      known.put(key.toString(), new WeakReference(result));
    }
    return result;
  }

  private static Class generate(ClassLoader parent, Class[] interfaces, String name)
  {
    ProxyLoader loader = new ProxyLoader(parent);
    // Registers Proxy and InvocationHandler so the generated class links against these exact
    // classes rather than whatever the parent loader would find.
    loader.add(Proxy.class);
    loader.add(InvocationHandler.class);
    List methods = new ArrayList();
    Map signatures = new HashMap();
    try
    {
      methods.add(Object.class.getMethod("hashCode"));
      methods.add(Object.class.getMethod("equals", Object.class));
      methods.add(Object.class.getMethod("toString"));
    }
    catch (NoSuchMethodException e)
    {
      throw new InternalError(e.toString());
    }
    // Reserves the signature of Proxy's final getInvocationHandler, so an interface method with
    // the same name and descriptor is skipped instead of generated over it.
    signatures.put("getInvocationHandler()" + HANDLER, null);
    // The three Object methods take indexes 0 to 2, and an interface redeclaring one of them
    // reuses that entry.
    for (int i = 0; i < methods.size(); i++)
      signatures.put(((Method) methods.get(i)).getName() + Type.getMethodDescriptor((Method) methods.get(i)), null);

    String[] names = new String[interfaces.length];
    for (int i = 0; i < interfaces.length; i++)
    {
      names[i] = Type.getInternalName(interfaces[i]);
      loader.add(interfaces[i]);
      Method[] declared = interfaces[i].getMethods();
      for (int j = 0; j < declared.length; j++)
      {
        String signature = declared[j].getName() + Type.getMethodDescriptor(declared[j]);
        // Static interface methods are not forwarded; a signature met again (same name and
        // descriptor in two interfaces) is generated once, from the first Method found, whose
        // exception list then applies.
        if (Modifier.isStatic(declared[j].getModifiers()) || signatures.containsKey(signature))
          continue;
        signatures.put(signature, null);
        methods.add(declared[j]);
      }
    }

    // COMPUTE_MAXS makes ASM compute stack and local sizes; the visitMaxs(0, 0) calls below only
    // trigger that computation.
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, name, null, PROXY, names);
    // Public and static so generate can fill it reflectively once the class is defined.
    writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "methods", "[" + METHOD, null, null).visitEnd();

    // The constructor only passes the handler on to Proxy's constructor.
    MethodVisitor code = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(" + HANDLER + ")V", null, null);
    code.visitCode();
    code.visitVarInsn(Opcodes.ALOAD, 0);
    code.visitVarInsn(Opcodes.ALOAD, 1);
    code.visitMethodInsn(Opcodes.INVOKESPECIAL, PROXY, "<init>", "(" + HANDLER + ")V", false);
    code.visitInsn(Opcodes.RETURN);
    code.visitMaxs(0, 0);
    code.visitEnd();

    for (int i = 0; i < methods.size(); i++)
      writeMethod(writer, name, i, (Method) methods.get(i), loader);
    writer.visitEnd();

    Class result = loader.define(name, writer.toByteArray());
    try
    {
      // The array order matches the indexes writeMethod wrote into each method's bytecode.
      result.getField("methods").set(null, methods.toArray(new Method[methods.size()]));
    }
    catch (ReflectiveOperationException e)
    {
      throw new InternalError(e.toString());
    }
    return result;
  }

  /** A method passing its arguments, boxed in an Object[], to proxy$invoke with methods[index]. */
  private static void writeMethod(ClassWriter writer, String name, int index, Method method, ProxyLoader loader)
  {
    Class[] exceptions = method.getExceptionTypes();
    String[] exceptionNames = new String[exceptions.length];
    for (int i = 0; i < exceptions.length; i++)
      exceptionNames[i] = Type.getInternalName(exceptions[i]);
    Class[] parameters = method.getParameterTypes();
    // Registers the return and parameter types so the names in the descriptor resolve to these
    // same Class objects.
    loader.add(method.getReturnType());
    for (int i = 0; i < parameters.length; i++)
      loader.add(parameters[i]);

    MethodVisitor code = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, method.getName(),
                                            Type.getMethodDescriptor(method), null, exceptionNames);
    code.visitCode();
    // Builds the call's stack: this, methods[index], then the argument array, or null when there
    // are no parameters.
    code.visitVarInsn(Opcodes.ALOAD, 0);
    code.visitFieldInsn(Opcodes.GETSTATIC, name, "methods", "[" + METHOD);
    code.visitLdcInsn(Integer.valueOf(index));
    code.visitInsn(Opcodes.AALOAD);
    if (parameters.length == 0)
      code.visitInsn(Opcodes.ACONST_NULL);
    else
    {
      code.visitLdcInsn(Integer.valueOf(parameters.length));
      code.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
      // slot starts at 1, after this, and advances by the type's size, since long and double take
      // two slots; (int, long, String) loads slots 1, 2 and 4.
      for (int i = 0, slot = 1; i < parameters.length; i++)
      {
        Type type = Type.getType(parameters[i]);
        code.visitInsn(Opcodes.DUP);
        code.visitLdcInsn(Integer.valueOf(i));
        // The load opcode for the type, e.g. LLOAD for long and ALOAD for references.
        code.visitVarInsn(type.getOpcode(Opcodes.ILOAD), slot);
        if (parameters[i].isPrimitive())
        {
          // Primitives are boxed through the wrapper's static valueOf, e.g. Integer.valueOf(int).
          Type box = Type.getType(box(parameters[i]));
          code.visitMethodInsn(Opcodes.INVOKESTATIC, box.getInternalName(), "valueOf",
                               Type.getMethodDescriptor(box, type), false);
        }
        code.visitInsn(Opcodes.AASTORE);
        slot += type.getSize();
      }
    }
    code.visitMethodInsn(Opcodes.INVOKEVIRTUAL, PROXY, "proxy$invoke",
                         "(" + METHOD + "[Ljava/lang/Object;)Ljava/lang/Object;", false);

    Class result = method.getReturnType();
    Type type = Type.getType(result);
    // For void methods the handler's result is discarded.
    if (result == void.class)
    {
      code.visitInsn(Opcodes.POP);
      code.visitInsn(Opcodes.RETURN);
    }
    else if (result.isPrimitive())
    {
      String box = Type.getInternalName(box(result));
      // Primitive results are cast to the wrapper and unwrapped with the matching method, e.g.
      // intValue; a null from the handler then throws NullPointerException.
      code.visitTypeInsn(Opcodes.CHECKCAST, box);
      code.visitMethodInsn(Opcodes.INVOKEVIRTUAL, box, result.getName() + "Value", "()" + type.getDescriptor(), false);
      code.visitInsn(type.getOpcode(Opcodes.IRETURN));
    }
    else
    {
      // Object results need no cast; others are checked against the declared return type, so a
      // handler result of the wrong class throws ClassCastException.
      if (result != Object.class)
        code.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
      code.visitInsn(Opcodes.ARETURN);
    }
    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  private static Class box(Class primitive)
  {
    if (primitive == int.class) return Integer.class;
    if (primitive == long.class) return Long.class;
    if (primitive == boolean.class) return Boolean.class;
    if (primitive == byte.class) return Byte.class;
    if (primitive == short.class) return Short.class;
    if (primitive == char.class) return Character.class;
    if (primitive == float.class) return Float.class;
    // Double is the fall-through; void never gets here, because box is only called for parameter
    // types and non-void primitive return types.
    return Double.class;
  }

  /**
   * Called by the generated methods. A checked exception the method does not declare comes out
   * as an UndeclaredThrowableException.
   */
  protected final Object proxy$invoke(Method method, Object[] args) throws Throwable
  {
    try
    {
      return handler.invoke(this, method, args);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Error e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      // A checked exception is rethrown only if it is an instance of a type the method declares:
      // an IOException passes from a method declaring IOException and is wrapped from one
      // declaring none.
      Class[] declared = method.getExceptionTypes();
      for (int i = 0; i < declared.length; i++)
        if (declared[i].isInstance(t))
          throw t;
      throw new UndeclaredThrowableException(t);
    }
  }

  /**
   * Defines a proxy class. The classes its methods name resolve to the very classes the
   * interfaces use; other names go to the parent.
   */
  private static class ProxyLoader extends ClassLoader
  {
    /**
     * Class name to Class for every type registered with add.
     */
    private Map known = new HashMap();

    ProxyLoader(ClassLoader parent)
    {
      super(parent);
    }

    void add(Class type)
    {
      // An array registers its element type, the class its descriptor names.
      while (type.isArray())
        type = type.getComponentType();
      if (!type.isPrimitive())
        known.put(type.getName(), type);
    }

    Class define(String name, byte[] data)
    {
      return defineClass(name, data, 0, data.length);
    }

    /**
     * Registered names win over the parent, so the proxy sees the same classes its interfaces use
     * even where the parent would resolve a name differently.
     */
    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
      Class type = (Class) known.get(name);
      return type != null ? type : super.loadClass(name, resolve);
    }
  }
}
