/*
 * Generates the Java source of the wrapper class for one stateful session bean view and registers
 * it in the compilation's class list. The business methods are compiled first, and their output is
 * written later by appendMethods. The home is compiled only after this class has been registered,
 * and it refers to this class by name. The bean class's modifiers are checked next. The remote
 * wrapper and remote home, when present, are compiled last.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Generates the wrapper of one view (local or remote) of a stateful session bean: one wrapper per
 * session, holding the bean, with the session synchronization and passivation callbacks
 * inherited from the stateless generator. It drives the generation of its home.
 */
public class StatefulSessionBeanCompilation extends StatelessSessionBeanCompilation
{
  /**
   * Set by the constructor; compile() runs its compile after this class is registered, so the
   * generated home's getWrapperInstance can name this wrapper class.
   */
  public StatefulSessionHomeCompilation home;

  public StatefulSessionBeanCompilation(Compilation compilation, SessionBeanDescriptor descriptor, boolean local)
    throws CompilationException
  {
    super(compilation, descriptor, local);
    // Replaces the stateless home the superclass set up, also as the descriptor's home wrapper.
    this.home = new StatefulSessionHomeCompilation(this);
  }

  public void compile()
    throws CompilationException
  {
    // Must run before any source is appended, because appendMethods near the end writes what these
    // method compilations produced.
    compileMethods();

    addDmsImports();

    if (remoteWrapper != null)
      remoteWrapper.compileMethods();

    String beanClass = descriptor.getEJBClassName();

    source.append("import javax.ejb.*;\nimport com.dorbevel.server.ejb.*;\nimport com.dorbevel.server.*;\nimport javax.transaction.*;\n\n");
    // The base class follows the view: a local view extends LocalStatefulSessionEJBObject, and a
    // remote one extends RemoteStatefulSessionEJBObject.
    source.append("public class " + className + " extends com.dorbevel.server.ejb." + (local ? "Local" : "Remote") + "StatefulSessionEJBObject implements " + interfaceClass.getName() + "\n{\n");

    ClassCompilation.addStaticInit(source);
    // The bean is held under its own class type, so the generated business methods can call it
    // directly; setObject below casts any SessionBean into this field.
    source.append(beanClass + " object;\n\n");
    source.append("static final long serialVersionUID = ApplicationServer.computeSerialVersionUID(\"" + className + "\");\n\n");

    // Two constructors are generated, one without and one with a session id and checksum, and both
    // end with the same body from appendConstructorEnd.
    source.append("public " + className + "(StatefulSessionContext context, com.dorbevel.security.User user, StatefulSessionEJBHome home)\n" +
                  "{\n" +
                  "super(context, user, home);\n");
    appendConstructorEnd(beanClass);
    source.append("public " + className + "(StatefulSessionContext context, long id, long checksum, com.dorbevel.security.User user, StatefulSessionEJBHome home)\n" +
                  "{\n" +
                  "super(context, id, checksum, user, home);\n");
    appendConstructorEnd(beanClass);

    source.append("public void setObject(SessionBean bean)\n{\nthis.object = (" + beanClass + ")bean;\n}\n\n");

    if (remoteWrapper != null)
    {
      // Each wrapper instance creates its remote wrapper lazily, on the first call, and reuses it
      // afterwards.
      source.append(remoteWrapper.getName() + " __remoteWrapper;\n\n" +
                    remoteWrapper.getName() + " __getRemoteObject()\n" +
                    "{\n" +
                    "if(this.__remoteWrapper == null)\n" +
                    "\tthis.__remoteWrapper = new " + remoteWrapper.getName() + "(this);\n" +
                    "return __remoteWrapper;\n" +
                    "}\n\n");
    }

    // The generated endTransaction leaves its outer try open: its finally frees the wrapper for
    // the next transaction.
    appendEndTransactionMethod();
    // The three closing braces end the synchronized block, the finally and the method. Under the
    // wrapper's lock, the transaction is cleared, and the next waiting caller is notified only
    // when no call is current.
    source.append("finally\n{\n" +
                  "synchronized(this)\n{\n" +
                  "this.transaction = null;\n" +
                  "if(currentCaller == null) notifyNextCaller();\n" +
                  "}\n}\n}\n\n");
    appendAfterBeginMethod();
    appendBeforeCompletionMethod();
    appendPassivateMethod();
    appendRemoveSessionObjectMethod();

    appendMethods();

    source.append("}\n");

    // Registered before home.compile(), so this class precedes its home in compilation.classes.
    this.compilation.classes.add(this);

    home.compile();

    // These checks run after this class and its home have been generated and registered, so a
    // failure here aborts after both are already in the class list.
    if (Modifier.isAbstract(descriptor.getEJBClass().getModifiers()))
      throw new CompilationException("Bean class " + beanClass + " must not be declared abstract");
    if (Modifier.isFinal(descriptor.getEJBClass().getModifiers()))
      throw new CompilationException("Bean class " + beanClass + " must not be declared final");
    if (!Modifier.isPublic(descriptor.getEJBClass().getModifiers()))
      throw new CompilationException("Bean class " + beanClass + " must be declared public");

    if (remoteWrapper != null)
    {
      remoteWrapper.compile();
      remoteHomeWrapper.compile();
    }
  }

  private void appendConstructorEnd(String beanClass)
  {
    // Closes both generated constructors. It takes the bean from context.object, sets beanName
    // from the descriptor and calls registerWithPOA.
    source.append("this.object = (" + beanClass + ")context.object;\n" +
                  "beanName = \"" + descriptor.getName() + "\";\n" +
                  "registerWithPOA();\n" +
                  "}\n\n");
  }

  /**
   * Methods declared by EJBObject or EJBLocalObject are implemented by the wrapper's base class.
   */
  public MethodCompilation compileMethod(final Method method, boolean local)
    throws CompilationException
  {
    Class base = local ? classForName("javax.ejb.EJBLocalObject") : classForName("javax.ejb.EJBObject");
    // A method inherited from the base interface gets no generated wrapper; null is returned
    // instead.
    if (method.getDeclaringClass() == base)
      return null;

    // Each other method gets its own method compilation, which is compiled immediately.
    MethodCompilation methodOperations = new StatefulSessionBeanMethodCompilation(this, method, local);
    methodOperations.compile();
    return methodOperations;
  }
}
