/*
 * Generates the home-side source for one create method of a stateful session bean. The constructor
 * checks the home method first. It must declare CreateException, must declare RemoteException
 * unless local, and must return exactly the bean's local or remote interface. compile writes the
 * newCreate factory once per bean compilation, then a wrapped body. The body builds a
 * StatefulSessionContext and instantiates the bean class, then calls setSessionContext while the
 * home's inSetContext flag is raised. It wraps the context in the generated object class, calls
 * the matching bean method with the arguments and registers the instance. Failures are recorded in
 * methodException.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class CreateStatefulSessionBeanMethodCompilation
  extends    BeanMethodCompilation
{
  /*
   * Members
   */
   
  StatefulSessionHomeCompilation home;

  /*
   * Constructor
   */

  public
  CreateStatefulSessionBeanMethodCompilation (StatefulSessionHomeCompilation home,
                                              Method                         method,
                                              Method                         beanMethod,
                                              boolean local)
    throws CompilationException
  {
    super (home, home.beanCompilation.descriptor, method, true, false, null, local);
    
    this.home = home;
    this.beanMethod = beanMethod;
    synced = false;

    exceptions = method.getExceptionTypes();

    boolean foundRemote = false;
    boolean foundCreate = false;
    
    for (int i = 0; i < exceptions.length; i++)
    {
      // The check passes when the declared exception is RemoteException or any supertype of it, so
      // a method declaring throws Exception passes both this check and the CreateException one.
      if (exceptions[i].isAssignableFrom
        (remoteExceptionClass == null ?
          (remoteExceptionClass = classForName ("java.rmi.RemoteException")) :
          remoteExceptionClass))
      {
        foundRemote = true;
      }
          
      if (exceptions[i].isAssignableFrom
        (createExceptionClass == null ?
          (createExceptionClass = classForName ("javax.ejb.CreateException")) :
          createExceptionClass))
      {
        foundCreate = true;
      }
    }
    
    // Local home methods may omit RemoteException; remote ones may not.
    if (!foundRemote && !local)
    {
      throw new CompilationException ("Method " + method + " in class " +
                                      method.getDeclaringClass ().getName () +
                                      " must throw java.rmi.RemoteException");
    }

    if (!foundCreate)
    {
      throw new CompilationException ("Method " + method + " in class " +
                                      method.getDeclaringClass ().getName () +
                                      " must throw javax.ejb.CreateException");
    }
      
    // An exact class match is required, so a method returning a subtype of the interface is
    // rejected.
    if (method.getReturnType() != (local ? 
      home.beanCompilation.descriptor.getLocal() :
      home.beanCompilation.descriptor.getRemote()))
    {
      throw new CompilationException 
        ("Method " + method + " doesnt return a " + 
            (local ? 
             home.beanCompilation.descriptor.getLocalName() : 
             home.beanCompilation.descriptor.getRemoteName()));
   }
  }

  /*
   *  Code creation methods
   */

  public void compile() throws CompilationException
  {
    // The flag lives on the shared bean compilation, so only the first create method compiled for
    // the bean emits newCreate; a second copy would duplicate the method in the generated class.
    if (!home.beanCompilation.doneNewCreate)
    {
      home.beanCompilation.doneNewCreate = true;

      source.append
        ("public synchronized AbstractEJBObject newCreate (AbstractEJBContext _ctx, com.dorbevel.security.User _user) {\n");

      source.append("  return new " + home.beanCompilation.getName()
        + "((StatefulSessionContext)_ctx, _user, this);\n");

      source.append("}\n");
    }
    addMethodWrapperStart();

    addTransactionWrapperStart(true);

    source.append("StatefulSessionContext context = new StatefulSessionContext();\n");
    if(local)
      source.append("context.localHome = this;\n");
    else
      source.append("context.remoteHome = this;\n");

    source.append ("context.object = new " +
        home.beanCompilation.descriptor.getEJBClassName () + "();\n");

    // For local homes, any exception from setSessionContext is rethrown as EJBException by the
    // catch added below; remote homes let it propagate.
    if(local)
      source.append ("try\n{\n");

    if(local)
      source.append("context.localHome.inSetContext = true;\n");
    else
      source.append("context.remoteHome.inSetContext = true;\n");

    // The finally resets inSetContext even when setSessionContext throws.
    source.append ("try\n{\ncontext.object.setSessionContext(context);\n}\nfinally\n{\n");

    if(local)
      source.append("context.localHome.inSetContext = false;\n");
    else
      source.append("context.remoteHome.inSetContext = false;\n");

    source.append ("}\n");

    if(local)
      source.append("}\ncatch(Exception e)\n{\n" + 
                    "throw new javax.ejb.EJBException(\"Error in setSessionContext(...)\", e);\n}\n");

    // The generated code uses the variables response and thread, which must be in scope inside the
    // method wrapper.
    source.append("response = new " +
        home.beanCompilation.getName () +
      "(context, thread.getUser(), this);\n");

    source.append ("try\n{\n");
    
    // DMS instrumentation for the client view.
    addClientInvocationDmsStart();

    source.append ("((" + descriptor.getEJBClassName () + ")context.object)." + beanMethod.getName () + "(");

    // Arguments are passed as argument0, argument1 and so on; two parameters produce argument0,
    // argument1.
    for (int i = 0; i < args.length; i++)
    {
      if (i > 0)
        source.append (", ");
        
      source.append ("argument");
      source.append (i);
    }

    source.append (");\n");
    
    addClientInvocationDmsEnd();

    // Reached only when the bean's create method returned normally, so a failed create is never
    // registered.
    source.append("response.addToInstances();\n");
    // CreateException neither rolls back the transaction nor is logged; every throwable, including
    // CreateException, is kept in methodException for the wrapper end code.
    source.append("}\ncatch(Throwable t)\n{\n" + 
                  "if(!(t instanceof javax.ejb.CreateException))\n{\n" +
                  BeanMethodCompilation.getRollbackTransaction("\"Error while creating session: \" + t", "t") +
                  "log(t);\n" +
                  "}\n\n" +
                  "methodException = t;\n}\n\n");

    addTransactionWrapperEnd (true);

    addMethodWrapperEnd ();
  }

  public String getResponseTypeName ()
  {
    return home.beanCompilation.getName ();
  }
  
  
  protected void appendReturnResponse ()
  {
    // When the home is remote but the bean compilation is local, the remote view of the object is
    // returned instead of the object itself.
    if (!local && home.beanCompilation.local)
      source.append ("return response.__getRemoteObject();\n");
    else
      super.appendReturnResponse ();
  }
  

  /*
   * Static methods
   */

  static Class classForName (String className)
  {
    try
    {
      return Class.forName (className);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError (cnfe.getMessage ());
    }
  }

  /**
  * The class cache for remoteExceptionClass.
  */
  static Class remoteExceptionClass;

  /**
  * The class cache for createExceptionClass.
  */
  static Class createExceptionClass;
}
