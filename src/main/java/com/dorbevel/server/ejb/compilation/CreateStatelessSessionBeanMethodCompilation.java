/*
 * Checks a create method on a stateless session home and generates the Java source that answers it
 * with one shared bean instance. The constructor rejects the method unless it declares the
 * required exceptions and returns the expected interface. compile() emits a synchronized newCreate
 * helper once per bean compilation, then the wrapped create body. Both lazily build
 * singletonInstance on first use. The two exception classes are loaded once and kept in static
 * fields shared by every instance.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class CreateStatelessSessionBeanMethodCompilation extends BeanMethodCompilation
{
  StatelessSessionHomeCompilation home;

  public CreateStatelessSessionBeanMethodCompilation (StatelessSessionHomeCompilation home,
                                                      Method method,
                                                      Method beanMethod,
                                                      boolean local)
       throws CompilationException
  {
    super (home, home.beanCompilation.descriptor, method, true, false, null, local);
    this.home = home;
    this.beanMethod = beanMethod;
    synced = false;

    exceptions = method.getExceptionTypes ();

    boolean remoteSet = false;
    boolean createSet = false;
    for (int i=0;i<exceptions.length;i++)
    {
      // The test asks whether the declared exception is the target class or a supertype of it, so
      // a method declaring only java.lang.Exception sets both remoteSet and createSet.
      if (exceptions[i].isAssignableFrom (remoteExceptionClass == null ? (remoteExceptionClass = loadClass ("java.rmi.RemoteException")) : remoteExceptionClass))
        remoteSet = true;
      if (exceptions[i].isAssignableFrom (createExceptionClass == null ? (createExceptionClass = loadClass ("javax.ejb.CreateException")) : createExceptionClass))
        createSet = true;
    }

    // Local create methods need not declare RemoteException, but every create method must declare
    // CreateException.
    if (!remoteSet && !local)
      throw new CompilationException ("Method " + method + " in class " + method.getDeclaringClass ().getName () + " must throw java.rmi.RemoteException");

    if (!createSet)
      throw new CompilationException ("Method " + method + " in class " + method.getDeclaringClass ().getName () + " must throw javax.ejb.CreateException");

    // The return type must be the very Class object of the local or remote interface; a subtype or
    // supertype fails.
    if (method.getReturnType () != (local ? home.beanCompilation.descriptor.getLocal () : home.beanCompilation.descriptor.getRemote ()))
      throw new CompilationException ("Method " + method + " doesnt return a " + (local ? home.beanCompilation.descriptor.getLocalName () : home.beanCompilation.descriptor.getRemoteName ()));
  }

  public void compile ()
       throws CompilationException
  {
    // doneNewCreate lives on the shared bean compilation, so when a home has several create
    // methods only the first one compiled emits newCreate.
    if (!home.beanCompilation.doneNewCreate)
    {
      home.beanCompilation.doneNewCreate = true;
      source.append ("public synchronized AbstractEJBObject newCreate (" +
                     "AbstractEJBContext _ctx, " +
                     "com.dorbevel.security.User _user) {\n");
      source.append ("if (singletonInstance == null)\n singletonInstance = new " + home.beanCompilation.getName () + "(this);\n");
      source.append ("  return this.singletonInstance;\n");
      source.append ("}\n");
    }

    addMethodWrapperStart ();
    addTransactionWrapperStart (true);
    // The create body uses the same lazy construction as newCreate, so whichever runs first
    // creates the instance that both then return.
    source.append ("if (singletonInstance == null)\n singletonInstance = new " + home.beanCompilation.getName () + "(this);\n");
    source.append ("response = this.singletonInstance;\n");
    addTransactionWrapperEnd (true);
    addMethodWrapperEnd ();
  }

  public String getResponseTypeName ()
  {
    return home.beanCompilation.getName ();
  }

  /**
   * Left empty, so create calls append nothing at this step.
   */
  protected void addClientInvocationDmsEnd ()
  {
  }

  protected void appendReturnResponse ()
  {
    // A remote create on a bean compiled with local support returns the wrapper's remote object
    // instead of the wrapper itself.
    if (!local && home.beanCompilation.local)
    {
      source.append ("return response.__getRemoteObject();\n");
    }
    else super.appendReturnResponse ();
  }

  /**
   * Filled lazily by the ternaries in the constructor. A missing class becomes
   * NoClassDefFoundError, an unchecked Error, rather than a CompilationException.
   */
  static Class remoteExceptionClass;
  static Class createExceptionClass;
  static Class loadClass (String className)
  {
    try
    {
      return Class.forName (className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError (e.getMessage ());
    }
  }
}
