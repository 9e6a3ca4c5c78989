/*
 * Generates the Java source for a container-side wrapper around one bean method and appends it to
 * the shared `source` buffer. The constructor resolves the matching bean implementation method and
 * checks it, then fixes the transaction type code and the allowed role names. compile() then emits
 * five pieces in a fixed order: method wrapper start, transaction wrapper start, the call into the
 * bean instance, transaction wrapper end and method wrapper end. Each start piece opens blocks,
 * try statements and generated variables (thread, methodException, response, transaction, created,
 * txRetries, redoTX) that later pieces use and close, so the order and pairing must be kept. Many
 * protected hooks return empty text here and change the output only where a subclass overrides
 * them.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerTransaction;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// wrapper for bean instance

public abstract class BeanMethodCompilation
  extends MethodCompilation {
	/**
	 * Passed to appendMethodWrapperStart, so setSynchronized only has an effect if it is called
	 * before addMethodWrapperStart runs.
	 */
	protected boolean synced = true;

	/**
	 * When non-null, getInvocationTarget returns this expression instead of the default receiver.
	 */
	protected String    incovationTarget;
  protected BeanDescriptor descriptor;
  /**
   * Integer code from the descriptor. The transaction wrapper handles codes 1 to 6, and
   * getIsUserTransactionExpression throws InternalError for any other value.
   */
  protected int            transactionType;
  /**
   * Not read or written anywhere in the code shown here.
   */
  protected Collection     invokers;
  protected boolean        homeMethod;
  protected boolean        entityMethod;
  protected Method         beanMethod;
  /**
   * Declared exceptions of the bean implementation method. Stays null when the constructor gets no
   * bean method name.
   */
  protected Class[]        beanExceptions;
  /**
   * A null value means no role check is generated; the constructor decides between the default
   * list, null and the descriptor's list.
   */
  protected List           allowedRoleNames;
  protected boolean        local;

  //Dms counter
	protected static Integer dmsSyncObj = new Integer(1);
	/**
	 * Each addMethodWrapperStart takes the next value, which keeps generated static field names
	 * unique. For example, the first wrapper for a method foo uses foo___100 and the next wrapper
	 * for any method uses 101.
	 */
	protected static int dmsMethodGlobalCounter = 100;
	protected        int  dmsCounter;
	/**
	 * Holds the wrapper name returned by appendMethodWrapperStart and is used as the method noun
	 * name in the generated static initializer.
	 */
	protected        StringBuffer dmsMethodName;
	/**
	 * Prefix for every generated static field of this wrapper. It is set in addMethodWrapperStart
	 * before any of those fields are emitted.
	 */
	protected        String dmsMethodVar;

	/**
	 * Names one extra static phase event field, declared only when the wrapper variable name
	 * starts with "create".
	 */
	protected static String postCreatePESuffix = "__PostCreatePE";




  /**
   * Fails with CompilationException when the bean method is missing or invalid, or when a
   * remote-only bean's interface method does not declare RemoteException.
   */
  public BeanMethodCompilation(ClassCompilation declaringClass, BeanDescriptor descriptor, Method method, boolean homeMethod, boolean entityMethod, String beanMethodName, boolean local)
  throws CompilationException {
      super(declaringClass, method);

      this.descriptor = descriptor;
      this.local = local;
      // The transaction type depends on both the home flag and the local flag, so the same
      // interface method can get different codes through different views.
      this.transactionType = descriptor.getTransactionType(method, homeMethod, local);
      this.homeMethod  = homeMethod;
      this.entityMethod  = entityMethod;

      beanMethod = getBeanMethod(beanMethodName);
      if(beanMethod != null)
	  this.beanExceptions = beanMethod.getExceptionTypes();
      {
	  // The test is whether a declared exception is RemoteException or a supertype of it. For
	  // example, declaring only java.io.IOException passes, because RemoteException extends
	  // IOException.
	  boolean containsRemoteException = false;
	  for(int i = 0; i < this.exceptions.length; i++)
	  {
	      if(exceptions[i].isAssignableFrom(
		  remoteExceptionClass == null ?
			  (remoteExceptionClass = classForName("java.rmi.RemoteException")) :
			  remoteExceptionClass))
	      {
		  containsRemoteException = true;
		  break;
	      }
	  }
	  // Beans with a local home need not declare java.rmi.RemoteException.
	  if(!containsRemoteException &&
	      ((ExposableBeanDescriptor) this.descriptor).getLocalHome() == null)
	  {
	      throw new CompilationException(method.getDeclaringClass().getName() + "."
			 + method.getName() + "() must explicitly throw java.rmi.RemoteException");
	  }
      }

      // Three outcomes: null gives the compilation-wide default list; the shared
      // Collections.EMPTY_LIST instance, compared by identity, gives null and so no role check;
      // any other list is used as returned.
      this.allowedRoleNames = descriptor.getSecurityRoles(this.method, homeMethod, local);
      if(allowedRoleNames == null)
      {

        // The default list is created once per compilation with the single entry "<<default>>" and
        // shared by all its methods.
        if(getCompilation().compilation.defaultAllowedRoleNames == null)
        {
            getCompilation().compilation.defaultAllowedRoleNames = new ArrayList();
            getCompilation().compilation.defaultAllowedRoleNames.add("<<default>>");
        }
        allowedRoleNames = getCompilation().compilation.defaultAllowedRoleNames;
      }
      else if(allowedRoleNames == Collections.EMPTY_LIST)
      {
        allowedRoleNames = null;
      }
  }

  /**
   * declaringClass is either the bean compilation itself or a home compilation that refers to it.
   * Any other type fails the cast.
   */
  public BeanCompilation getCompilation() {
    if (declaringClass instanceof BeanCompilation) {
      return (BeanCompilation) declaringClass;
    }
    return ( (HomeCompilation) declaringClass).beanCompilation;
  }

  /**
   * A null name returns null without any checks, which leaves beanMethod and beanExceptions unset.
   */
  protected Method getBeanMethod(String methodName)
  throws CompilationException
  {
      if(methodName == null)
	  return null;

      Method beanMethod;

      try
      {
	  // Class.getMethod matches the exact parameter types of the interface method and searches
	  // only public methods, inherited ones included.
	  beanMethod = descriptor.getEJBClass().getMethod(methodName,
				      method.getParameterTypes());
	  // The field is assigned before checkReturnType so that its error message can name the bean
	  // method's class.
	  this.beanMethod = beanMethod;
          // The return types must be the identical Class. For example, an interface returning
          // Object with a bean returning String is rejected.
          checkReturnType(method.getReturnType(), beanMethod.getReturnType());

	  if(Modifier.isFinal(beanMethod.getModifiers()))
	      throw new CompilationException("Method " + beanMethod
					     + " can not be declared final");

          // Abstract methods are only allowed as CMP 2.0 property accessors
	  if(Modifier.isAbstract(beanMethod.getModifiers())) {
              // verify if this is really a CMP 2.0 bean, with abstract accessors
              boolean isValid = false;
              // An abstract method is accepted only if the descriptor is a CMP 2.0 entity
              // descriptor and reports the method as a property accessor. Any introspection
              // failure becomes a CompilationException.
              if ((descriptor instanceof EntityBeanDescriptor) && ((EntityBeanDescriptor) descriptor).isCMP2_0()) {
                  EntityBeanDescriptor entityDescriptor = (EntityBeanDescriptor) descriptor;
                  try {
                      isValid = entityDescriptor.isPropertyMethod(beanMethod);
                  }
                  catch (IntrospectionException e) {
                      throw new CompilationException("Error introspecting entity bean "+descriptor.getEJBClassName()+": "+e);
                  }
              }

              if (!isValid) {
                  throw new CompilationException("Method " + beanMethod
                                                 + " can not be declared abstract for EJB '"+descriptor.getName()+"'");
              }
          }
	  if(Modifier.isStatic(beanMethod.getModifiers()))
	      throw new CompilationException("Method " + beanMethod
					     + " can not be declared static");
	  if(!Modifier.isPublic(beanMethod.getModifiers()))
	      throw new CompilationException("Method " + beanMethod
					     + " must be declared public");
	  if(ApplicationServer.DEBUG)
	    System.err.println("Exception types for "+method.getName()+": "+Arrays.asList(exceptions));
      }
      catch(NoSuchMethodException e)
      {
	  // The message shows the expected signature, built from the interface return type and the
	  // bean class name, to help locate the missing method.
	  throw new BeanMethodNotFoundException("Bean implementation of " + method
						+ " (bean method signature should be public "+
						ClassUtils.getSourceNotation(method.getReturnType(), 0) + " "
						+ descriptor.getEJBClassName() + "." + methodName + "(...)) not found",
						method);
      }

      return beanMethod;
  }

  protected void checkReturnType(Class outerReturnType, Class innerReturnType)
    throws CompilationException
  {
    // Identity comparison, so primitive and wrapper types or subclasses never match.
    if(outerReturnType != innerReturnType)
    {
	// beanMethod is still null when this is called before getBeanMethod has assigned it, so a
	// shorter message is used that cannot name a bean class.
	if (beanMethod == null)
	    throw new CompilationException("Unmatched return-type for " + method);

	throw new CompilationException("Method "
				       + beanMethod.getDeclaringClass()
				       + "." + beanMethod.getName()
				       + "(...)"
				       + " does not return "
				       + ClassUtils.getSourceNotation(method.getReturnType(), 0)
				       + " as specified by the remote interface "
				       + method.getDeclaringClass().getName());
    }
  }

  public void compile()
  throws CompilationException {
    // The pieces must stay in this order. Each later piece closes braces and uses variables that
    // an earlier piece opened or declared.
    addMethodWrapperStart();
    addTransactionWrapperStart(true);
    addEJBInvocation();
    addTransactionWrapperEnd(true);
    addMethodWrapperEnd();
  }

  public String getResponseTypeName() {
    return ClassUtils.getSourceNotation(method.getReturnType(), 0);
  }

 /**
  * Must run after dmsMethodVar is set, because every generated static field name starts with it.
  * The fields are placed between the pre-static-init tags.
  */
 protected void addDmsMethodVarDecl() {
   ClassCompilation.addPreStaticInitBgnTag(source);
   source.append("protected static NounIntf " + dmsMethodVar + "_noun = null;\n");
   source.append("protected static PhaseEventIntf " + dmsMethodVar + "_wrapperPE = null;\n");
   source.append("protected static PhaseEventIntf " + dmsMethodVar + "_clientPE = null;\n");
   if (dmsMethodVar.startsWith("create"))
   {
     // create another PE for post-create operation
     source.append("protected static PhaseEventIntf " + dmsMethodVar + postCreatePESuffix + " = null;\n");
   }
   ClassCompilation.addPreStaticInitEndTag(source);
 }

 /**
  * Opens a generated try statement whose finally is emitted by addMethodWrapperDmsEnd. It also
  * declares wtoken and ctoken, which are used later by the client invocation pieces.
  */
 protected void addMethodWrapperDmsStart() {
   String _dmsMethodName = dmsMethodName.toString();
   source.append("// DMS begins\n");
   source.append("long wtoken = 0;\n");
   source.append("long ctoken = 0;\n");
   source.append("try {\n");
   source.append("if (ApplicationServer.DMS_GATE) {\n");
   // The code between the static-init tags sets up the nouns, phase events and state that the
   // static fields declared in addDmsMethodVarDecl refer to.
   ClassCompilation.addStaticInitBgnTag(source);
   // The application, jar and bean names go into string literals in the generated source, so their
   // backslashes are escaped first.
   source.append("beanTypeNoun = AbstractEJBHome.getTheBeanTypeNoun(\"" +
              BeanCompilation.escapeBackSlash(descriptor.jar.getContainer().getApplication().getName()) + "\", \"" +
              BeanCompilation.escapeBackSlash(descriptor.jar.getName()) + "\", \"" +
              BeanCompilation.escapeBackSlash(descriptor.getName()) + "\", \"" +
              descriptor.beanType + "\");\n");
   source.append(dmsMethodVar + "_noun = com.dorbevel.server.ejb.deployment.MethodDescriptor.getTheMethodNoun" +
              "(beanTypeNoun, \"" + dmsMethodName + "\");\n");
   source.append(dmsMethodVar + "_wrapperPE = (PhaseEventIntf) ApplicationServer.phaseEventFactory().create(" + dmsMethodVar + "_noun, \"wrapper\", \"wrapper\");\n");
   source.append(dmsMethodVar + "_clientPE = (PhaseEventIntf) ApplicationServer.phaseEventFactory().create(" + dmsMethodVar + "_noun, \"client\", \"client\");\n");
   source.append(dmsMethodVar + "_wrapperPE.deriveMetric(SensorIntf.all);\n");
   source.append(dmsMethodVar + "_clientPE.deriveMetric(SensorIntf.all);\n");

   //Create the transaction type state
   source.append("ApplicationServer.stateFactory().create(" + dmsMethodVar + "_noun, \"trans-attribute\", \"\", \"trans attribute\", \"" + ContainerTransaction.getTransactionName(transactionType) + "\");\n");

   ClassCompilation.addStaticInitEndTag(source);
   // The token returned by start() is kept so that the matching stop in the wrapper end can pass
   // it back.
   source.append("wtoken = " + dmsMethodVar + "_wrapperPE.start();\n");
   source.append("}\n");
   source.append("// DMS ends\n");
 }

 protected void addMethodWrapperDmsEnd() {
   source.append("// DMS begins\n");
   source.append("} finally {\n");
   source.append("if (ApplicationServer.DMS_GATE) {\n");
   source.append(dmsMethodVar + "_wrapperPE.stop(wtoken);\n");
   source.append("}\n");
   source.append("}\n");
   source.append("// DMS ends\n");
 }

  /**
   * For non-home methods, the instance's transaction is saved before the bean call and restored in
   * the finally that addClientInvocationDmsEnd emits.
   */
  protected void addClientInvocationDmsStart() {
      {
	  if(!homeMethod)
	      source.append("ApplicationServerTransaction savedTxBeforeCallingClient = this.transaction;\n");
      }
    source.append("// DMS begins\n");
    source.append("try {\n");
    source.append("if (ApplicationServer.DMS_GATE) {\n");
    // ctoken was declared by addMethodWrapperDmsStart, so that piece must already have been
    // emitted.
    source.append("ctoken = " + dmsMethodVar + "_clientPE.start();\n");
    source.append("}\n");
    source.append("// DMS ends\n");
  }

  protected void addClientInvocationDmsEnd() {
    source.append("// DMS begins\n");
    source.append("} finally {\n");

      // The restore sits inside the finally, so it also runs when the bean call throws.
      if(!homeMethod)
	  source.append("this.transaction = savedTxBeforeCallingClient;\n");

    source.append("if (ApplicationServer.DMS_GATE) {\n");
    source.append(dmsMethodVar + "_clientPE.stop(ctoken);\n");
    source.append("}\n");
    source.append("}\n");
    source.append("// DMS ends\n");
  }

  /**
   * Emits the opening of the wrapper method. In order, it covers static declarations, the tracking
   * start, argument copying, the role check, the exclude-list, declarations of methodException and
   * response, and the run-as user switch.
   */
  public void addMethodWrapperStart() {
    String trialCallersVarPart = null;
    String trialCallersVar = null;
    String callersVar = null;
    // Synchronized because the counter is static and can be advanced by compilations on several
    // threads.
    synchronized (dmsSyncObj) {
      dmsCounter = dmsMethodGlobalCounter++;
    }
    dmsMethodVar = method.getName() + "___" + dmsCounter;
    addDmsMethodVarDecl();

    if(allowedRoleNames != null)
    {
      trialCallersVarPart = "__ROLE" + MethodCompilation.getNextID();
      trialCallersVar = declaringClass.getName() + "." + trialCallersVarPart;
      callersVar = homeMethod ? ( (HomeCompilation) declaringClass).beanCompilation.getCallerVariable(allowedRoleNames, trialCallersVar) :
          ( (BeanCompilation) declaringClass).getCallerVariable(allowedRoleNames, trialCallersVar);
      // The identity comparison is true only when getCallerVariable returns the very name passed
      // in. Only then is a static RuntimeSecurityRole field declared under that name; any other
      // returned name is used without a declaration here.
      if(callersVar == trialCallersVar)
      {
	source.append("static RuntimeSecurityRole "+trialCallersVarPart+";\n");
      }
    }
    // The returned name is kept for the noun in the static initializer. The brace emitted next
    // opens the body that addMethodWrapperEnd closes.
    dmsMethodName = new StringBuffer(appendMethodWrapperStart(synced));
    source.append("\n{\n");
    addMethodWrapperDmsStart();
    source.append("ThreadState thread = ThreadState.getCurrentState();\n");
    source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In the wrapper bean method  " + method.getName() + "\");\n");
    {
      // Copying applies only to remote calls. The scan stops at the first argument that is not a
      // primitive, a String or one of the listed types. For example, (int, String) emits no copy
      // code, while (int, java.util.Date) copies every argument.
      boolean needsCopyByValue = descriptor.isCopyByValue() && !isLocal();
      if(needsCopyByValue)
      {
        needsCopyByValue = false;
        for(int c = 0; c < args.length; c++)
        {
          Class argClass = args[c];
          if(ClassUtils.getPrimitiveType(argClass).isPrimitive())
             continue;
          if(argClass == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass))
             continue;
          if((ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass).isAssignableFrom(argClass))
             continue;
          if((entityContextClass == null ? (entityContextClass = classForName("javax.ejb.EntityContext")) : entityContextClass).isAssignableFrom(argClass))
             continue;
          if((ejbHomeClass == null ? (ejbHomeClass = classForName("javax.ejb.EJBHome")) : ejbHomeClass).isAssignableFrom(argClass))
             continue;
          if((userTransactionClass == null ? (userTransactionClass = classForName("javax.transaction.UserTransaction")) : userTransactionClass).isAssignableFrom(argClass))
             continue;
	  if((localeClass == null ? (localeClass = classForName("java.util.Locale")) : localeClass).isAssignableFrom(argClass))
	      continue;
	  if((bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")) : bigIntegerClass).isAssignableFrom(argClass))
	      continue;
	  if((initialContextClass == null ? (initialContextClass = classForName("javax.naming.InitialContext")) : initialContextClass).isAssignableFrom(argClass))
	      continue;

          needsCopyByValue = true;
          break;
        }

        if(needsCopyByValue)
        {
          // The runtime guard reads thread.contextContainer before the transaction wrapper
          // replaces it with this home.
          source.append("if(thread.contextContainer != null)\n{\n");
          for(int c = 0; c < args.length; c++)
          {
            // appendCopy skips argument types that need no copy, so only the argument types it
            // handles produce a line.
            appendCopy(source, args[c], "argument" + c, "");
          }
          source.append("}\n");
        }
      }
    }
    if(allowedRoleNames != null)
    {
      // The callers object is looked up lazily on the first call and then cached in the static
      // field. For example, roles admin and user emit new String[] {"admin", "user"}.
      source.append("if(" + callersVar + " == null) " + callersVar + " = " + getHomeReference() + ".getCallers(new String[] {");
      Iterator names = allowedRoleNames.iterator();
      boolean first = true;
      while(names.hasNext())
      {
        if(first)
          source.append("\"");
        else
          source.append(", \"");
        first = false;
        source.append(names.next().toString());
        source.append("\"");
      }
      source.append("});\n");
      // A denied caller gets AccessLocalException through a local view and the remote exception
      // type otherwise.
      source.append("if(!" + callersVar + ".impliesAll() && !" + callersVar + ".impliesUser(thread.getUser(), null))\n"
          + "throw new " + (isLocal() ? "javax.ejb.AccessLocalException" : "com.dorbevel.server.rmi.OrionRemoteException")
          + "(thread.getUser().getName() + \" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).\");\n");
    }

    // The int passed to implies is 1 for a remote method, 2 for a remote home method, 3 for a
    // local method and 4 for a local home method. Each matching entry emits a throw.
    for (int i = 0; i < descriptor.jar.getExcludeListMethods().size(); i++)
    {
      if (((MethodDescriptor) descriptor.jar.getExcludeListMethods().get(i)).
          implies(descriptor.getName(), method, ( (local) ? ( (homeMethod) ? 4 : 3) : (homeMethod) ? 2 : 1)) > 0) {
        // Wrapping the throw in an if keeps the statements after it reachable, because Java
        // rejects statements after an unconditional throw as unreachable code.
        source.append("\nif ( 1 == 1 ) {\n");
        source.append("throw new javax.ejb.EJBException(\"Method in exclude-list\");\n}");
      }


    }

    // Every later generated block records its failure in methodException instead of throwing, and
    // addMethodWrapperEnd decides what is rethrown. The response starts at the return type's
    // default value.
    source.append("\nThrowable methodException = null;\n\n");
    if(method.getReturnType() != void.class) {
        source.append(getResponseTypeName());
        source.append(" response = ");
        source.append(ClassUtils.getDefaultValue(method.getReturnType()));
        source.append(";\n\n");
    }

    // Switches the thread to the run-as user and opens a try. addMethodWrapperEnd tests the same
    // condition and emits the finally that restores previousUser, so the two must stay in step.
    if(descriptor.getSecurityIdentity() != null && descriptor.getSecurityIdentity().getSpecifiedIdentity() != null)
    {
	source.append(
	    "com.dorbevel.security.User previousUser = thread.getUser();\n\n" +
	    "com.dorbevel.server.ThreadState.getCurrentState().user = " + getHomeReference() + ".getRunAsUser(previousUser, this);\n" +
	    "\n" +
	    "com.dorbevel.server.ThreadState.getCurrentState().shieldedUser = true;\n" +
	    "\n" +
	    "try\n{\n");
    }
    else
    {
	source.append("com.dorbevel.server.ThreadState.getCurrentState().shieldedUser = false;\n\n");
    }
  }

  /**
   * Class objects cached on first use by the lazy null checks in the copy and conversion code.
   */
  static Class stringClass;
  static Class ejbObjectClass;
  static Class entityContextClass;
  static Class ejbHomeClass;
  static Class userTransactionClass;
  static Class localeClass;
  static Class bigIntegerClass;
  static Class initialContextClass;

  /**
   * Emits nothing for types that need no copy. java.util.Date, java.sql.Date and
   * java.sql.Timestamp must match exactly and are copied through getTime(). Every other type is
   * cloned through EJBUtils with the home reference. For example, argument2 of type java.util.Date
   * gives argument2 = argument2 == null ? null : new java.util.Date(argument2.getTime()); and
   * preStr, such as an if guard, goes in front of it.
   */
  public void appendCopy(ByteString source, Class type, String argumentName, String preStr) {
    if(ClassUtils.getPrimitiveType(type).isPrimitive())
        return;
      if(type == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass))
         return;
      if((ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass).isAssignableFrom(type))
         return;
      if((entityContextClass == null ? (entityContextClass = classForName("javax.ejb.EntityContext")) : entityContextClass).isAssignableFrom(type))
         return;
      if((ejbHomeClass == null ? (ejbHomeClass = classForName("javax.ejb.EJBHome")) : ejbHomeClass).isAssignableFrom(type))
         return;
      if((ejbLocalObjectClass == null ? (ejbLocalObjectClass = classForName("javax.ejb.EJBLocalObject")) : ejbLocalObjectClass).isAssignableFrom(type))
         return;
      if((ejbLocalHomeClass == null ? (ejbLocalHomeClass = classForName("javax.ejb.EJBLocalHome")) : ejbLocalHomeClass).isAssignableFrom(type))
         return;
      if((userTransactionClass == null ? (userTransactionClass = classForName("javax.transaction.UserTransaction")) : userTransactionClass).isAssignableFrom(type))
         return;
      if((localeClass == null ? (localeClass = classForName("java.util.Locale")) : localeClass).isAssignableFrom(type))
	  return;
      if((bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")) : bigIntegerClass).isAssignableFrom(type))
	  return;
      if((initialContextClass == null ? (initialContextClass = classForName("javax.naming.InitialContext")) : initialContextClass).isAssignableFrom(type))
	  return;
      if((utilDateClass == null ? (utilDateClass = classForName("java.util.Date")) : utilDateClass) == type)
	  source.append(preStr + argumentName + " = " + argumentName + " == null ? null : new java.util.Date(" +
			argumentName + ".getTime());\n");
      else if((sqlDateClass == null ? (sqlDateClass = classForName("java.sql.Date")) : sqlDateClass) == type)
	  source.append(preStr + argumentName + " = " + argumentName + " == null ? null : new java.sql.Date(" +
			argumentName + ".getTime());\n");
      else if((sqlTimestampClass == null ? (sqlTimestampClass = classForName("java.sql.Timestamp")) : sqlTimestampClass) == type)
	  source.append(preStr + argumentName + " = " + argumentName + " == null ? null : new java.sql.Timestamp(" +
			argumentName + ".getTime());\n");
      else
	  source.append(preStr + argumentName + " = " + argumentName + " == null ? null : (" +
			ClassUtils.getSourceNotation(type, 0) + ")EJBUtils.clone" + (local ? "Local" : "") + "Object(" +
			argumentName + ", " + getHomeReference() + ");\n");
  }

  /**
   * Rethrows methodException by testing the interface's declared exceptions in their declared
   * order, so the first match wins and also gets the succeeded-end source. Anything else gets the
   * failed-end source and is rethrown as a RuntimeException, or otherwise cast to Error.
   */
  public void addMethodWrapperEnd() {
    source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"methodException=\" + methodException);\n");
    source.append("if(methodException != null)\n{\n");
    for(int i = 0; i < exceptions.length; i++)
    {
      source.append("if(methodException instanceof "
	  + exceptions[i].getName() + ")\n"
	  + "{\n"
	  + "\tif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing methodException as "+exceptions[i].getName()+"\");\n"
	  + getSucceededExecutionEndSource()
	  + "throw (" + exceptions[i].getName() + ")methodException;\n"
	  + "}\n");
    }
    source.append(
	    getFailedExecutionEndSource()
	    + "if(methodException instanceof RuntimeException)\n"
	    + "{\n"
	    + "\tif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing methodException as RuntimeException\");\n"
	    + "\tthrow (RuntimeException)methodException;\n"
	    + "}\n"
	    + "else\n"
	    + "{\n"
	    + "\tif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing methodException as Error\");\n"
	    + "\tthrow (Error)methodException;\n"
	    + "}\n"
	    +"}\n"
	    );
      // Emitted outside the methodException block, so it runs on the normal path. The run-as
      // finally that follows closes the try opened at the end of addMethodWrapperStart.
      source.append(getSucceededExecutionEndSource());

      if(descriptor.getSecurityIdentity() != null && descriptor.getSecurityIdentity().getSpecifiedIdentity() != null)
        source.append("}\nfinally\n{\ncom.dorbevel.server.ThreadState.getCurrentState().user = previousUser;\n}\n\n");

    // Response conversion and the return are emitted only for non-void methods, because response
    // is declared only for them.
    if(method.getReturnType() != void.class)
    {
        appendResponseConverters();
        source.append("\n");
        appendReturnResponse();
    }

    // Closes the tracking try, then closes the method body opened in addMethodWrapperStart.
    addMethodWrapperDmsEnd();
    source.append("}\n\n");
  }

    /**
     * Subclasses can replace the return statement.
     */
    protected void appendReturnResponse() {
      source.append("return response;\n");
    }

    /**
     * Uses the same skip list as argument copying. The response is copied only for remote
     * copy-by-value calls, under a runtime contextContainer guard passed as preStr.
     */
    public void appendResponseConverters()
    {
      if (descriptor.isCopyByValue() && !isLocal())
      {
        Class returnType = method.getReturnType();
        if(!ClassUtils.getPrimitiveType(returnType).isPrimitive())
        {
          if(returnType != (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass))
          {
            if(!(ejbObjectClass == null ? (ejbObjectClass = classForName("javax.ejb.EJBObject")) : ejbObjectClass).isAssignableFrom(returnType))
            {
              if(!(entityContextClass == null ? (entityContextClass = classForName("javax.ejb.EntityContext")) : entityContextClass).isAssignableFrom(returnType))
              {
                if(!(ejbHomeClass == null ? (ejbHomeClass = classForName("javax.ejb.EJBHome")) : ejbHomeClass).isAssignableFrom(returnType))
                {
                  if(!(userTransactionClass == null ? (userTransactionClass = classForName("javax.transaction.UserTransaction")) : userTransactionClass).isAssignableFrom(returnType))
                  {
		    if(!(localeClass == null ? (localeClass = classForName("java.util.Locale")) : localeClass).isAssignableFrom(returnType))
		    {
			if(!(bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")) : bigIntegerClass).isAssignableFrom(returnType))
			{
			    if(!(initialContextClass == null ? (initialContextClass = classForName("javax.naming.InitialContext")) : initialContextClass).isAssignableFrom(returnType))
				appendCopy(source, returnType, "response", "if(thread.contextContainer != null)\n");
			}
		    }
                  }
                }
              }
            }
          }
        }
      }
    }

    /**
     * Controls whether startCall and endCall are emitted for non-home methods. Both wrapper pieces
     * check it, so the two calls stay paired.
     */
    protected boolean getInvokeStartCall()
    {
	return true;
    }

    /**
     * With alwayExists false, everything is wrapped in a thread.transaction null check. When the
     * register hook returns text, that text runs if registerBean returns true or the bean is lazy,
     * but only for entity methods. A RollbackException here is caught with an empty body, whereas
     * appendRegisterToTransactionSource turns it into methodException.
     */
    public void writeRegisterToTransaction(boolean alwayExists)
    {
	String registerTransactionSource = getRegisterTransactionSource();
	if(!alwayExists)
	    source.append("if(thread.transaction != null)\n{\n");
	source.append("try\n{\n");
	if(registerTransactionSource.length() > 0)
	    source.append("if(");
	source.append("thread.transaction.registerBean(this)");
	if(registerTransactionSource.length() > 0)
	{
	    source.append(" || this.isLazy() )\n{\n");
            if (entityMethod)
                source.append(getRegisterTransactionSource());
            source.append("}\n");
	}
	else
	{
	    source.append(";\n");
	}
	source.append("this.transaction = thread.transaction;\n}\ncatch(javax.transaction.RollbackException e)\n{\n}\n");
	if(!alwayExists)
	    source.append("}\n");
    }

  /**
   * Opens a do loop for code 1, or for code 6 when retries are configured.
   * addTransactionWrapperEnd closes it under the same condition. Each pass resets methodException,
   * so only the last attempt's failure remains.
   */
  public void addTransactionWrapperStart(boolean waitForTX)
  {
    if((descriptor.getMaxTXRetries() > 0 && transactionType == 6) || transactionType == 1)
    {
      source.append("int txRetries = 0;\n");
      source.append("boolean redoTX;\n");
      source.append("do\n{\nif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In the while loop for redoTx \\n\");\nredoTX = false;\nmethodException = null;\n\n");
    }

    // isReentrantCall is declared here and passed to endCall in the finally, so both pieces must
    // see the same flags.
    if(!homeMethod && waitForTX && getInvokeStartCall())
    {
        source.append("boolean overrideReentrant = false;\n");
	source.append("boolean isReentrantCall = startCall" + (isLocal() ? "Local" : "") + "(thread, " + descriptor.getCallTimeout() + "l, overrideReentrant);\n");
        source.append("debug(\"calling startCall...DONE\");\n");
    }

    // The previous container is saved before the assignment and restored in the generated finally.
    source.append("com.dorbevel.server.ContextContainer previousContainer = thread.contextContainer;\n"
	    + "thread.contextContainer = " + getHomeReference() + ";\n"
  	    + "\n");

    // Declared before the try so that the finally in addTransactionWrapperEnd can read them.
    if(containerManagedTransactions())
    {
      source.append("ApplicationServerTransaction transaction = null;\n");
      source.append("ApplicationServerTransaction suspendedTransaction = null;\n");
      source.append("boolean created = false;\n");
    }
    source.append("try\n{\n");


      if(containerManagedTransactions())
      {

        // Code 2 suspends any current transaction and runs with thread.transaction set to null.
        // The finally restores it.
        if(transactionType == 2)
        {
          source.append("suspendedTransaction = thread.transaction;\n"
		  + "if (suspendedTransaction != null)\nthread.transaction.setStatusSuspended();\nif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\" suspended, so called thread.setStatusSuspended\");\n"
                  + "thread.transaction = null;\n");
          addStartTransactionMiddle();
        }
        else if(transactionType == 1)
        {
          // Code 1 joins the thread's transaction or creates one, and created records which of the
          // two happened. The break is legal only because code 1 always opens the retry loop.
          source.append("if(thread.transaction == null)\n{\n"
              + "try\n{\n"
              + "thread.transaction = ");
          if(homeMethod)
            source.append("this");
          else
            source.append("this.getMyHome()");

          source.append(".getTransactionManager().createTransaction(thread);\n"
                        + "created = true;\n"
                        + "}\n"
                        + "catch(javax.transaction.SystemException e)\n"
                        + "{\n"
                        + "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error creating transaction\", e);\n"
                        + "}\n"
                        + "catch(javax.transaction.NotSupportedException e)\n"
                        + "{\n"
                        + "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error creating transaction\", e);\n"
                        + "}\n"
                        + "}\n"
                        + "\n"
                        + "if(methodException != null) break;\n"
                        + "transaction = thread.transaction;\n"
                        + "\n");
          addStartTransactionMiddle();
          if(!homeMethod && waitForTX)
	    appendRegisterToTransactionSource(getRegisterTransactionSource());
        }
        else if(transactionType == 3)
        {
          // Code 3 fails before the bean call when no transaction is present. The local and remote
          // views raise different exceptions.
          source.append("transaction = thread.transaction;\n"
              + (local ? "if(transaction == null) com.dorbevel.server.ejb.EJBUtils.throwTransactionRequiredLocalException();\n"
		  : "if(transaction == null)  throw new javax.transaction.TransactionRequiredException();\n"));
          addStartTransactionMiddle();
          if(!homeMethod)
	      writeRegisterToTransaction(true);
        }
        else if(transactionType == 4)
        {
          // Code 4 uses the thread's transaction if there is one. The bean is registered only
          // under a null guard.
          source.append("transaction = thread.transaction;\n");
          addStartTransactionMiddle();
          if(!homeMethod)
	      writeRegisterToTransaction(false);
        }
        else if(transactionType == 6)
        {
          // Code 6 always suspends the current transaction and creates a new one. A creation
          // failure is stored in methodException, and thread.transaction is set even if it is
          // null.
          source.append("suspendedTransaction = thread.transaction;\n"
		  + "if (suspendedTransaction != null)\nthread.transaction.setStatusSuspended();\nif(com.dorbevel.server.ApplicationServer.DEBUG) debug(\" suspended, so called thread.setStatusSuspended\");\n"
                  + "transaction = null;\n"
                  + "try\n{\n"
                  + "transaction = " + getHomeReference() + ".getTransactionManager().createTransaction(thread);\n"
                  + "created = true;\n"
                  + "}\n"
                  + "catch(javax.transaction.SystemException e)\n"
                  + "{\n"
                  + "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error creating transaction\", e);\n"
                  + "}\n"
                  + "catch(javax.transaction.NotSupportedException e)\n"
                  + "{\n"
                  + "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error creating transaction\", e);\n"
                  + "}\n"
                  + "\n");
          source.append("thread.transaction = transaction;\n");
          addStartTransactionMiddle();
          if(!homeMethod)
	      writeRegisterToTransaction(true);
        }

        if(transactionType == 5)
        {
          // Code 5 throws when any transaction is present on the thread.
          source.append("if(thread.transaction != null)\n\tthrow new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"EntityBean method with attribute 'Never' set as TransactionLevel invoked in a global transaction-context\");\n");
          addStartTransactionMiddle();
        }
      }
      else
      {
        addStartTransactionMiddle();
      }
  }

  /**
   * Hook that places extra code after the transaction setup in every branch.
   */
  protected void addStartTransactionMiddle() {}

  /**
   * Closes the try opened in addTransactionWrapperStart with a finally. Codes 1 and 6 complete the
   * transaction only when this wrapper created it, and code 6 then puts the suspended transaction
   * back. Codes 3, 4 and 5 need no cleanup.
   */
  public void addTransactionWrapperEnd(boolean waitForTX)
  {
    source.append("}\nfinally\n{\n");


    if(containerManagedTransactions())
    {
      if(transactionType == 2)
      {
        source.append("if(suspendedTransaction != null)\n\tthread.transaction = suspendedTransaction;\n");
      }
      else if(transactionType == 1)
      {
        source.append("if(created)\n{\n");
        addCompleteGlobalTransaction(waitForTX);
        source.append("}\n");
      }
      else if(transactionType == 4)
      {
      }
      else if(transactionType == 6)
      {
        source.append("if(created)\n{\n");
        addCompleteGlobalTransaction(waitForTX);
        source.append("thread.transaction = suspendedTransaction;\n");
        source.append("}\n");
      }
      else if(transactionType == 3)
      {
      }
      else if(transactionType == 5)
      {
      }
    }
    // The container is restored after the transaction completes and before endCall.
    addPreResetContainer();
    source.append("thread.contextContainer = previousContainer;\n");
    addPostCallSource(source);
    if(!homeMethod && waitForTX && getInvokeStartCall())
    {
	source.append("endCall" + (isLocal() ? "Local" : "") + "(isReentrantCall);\n");
    }

    source.append("}\n");

    // Must use the same condition as the loop opening in addTransactionWrapperStart, or the
    // generated braces would not match.
    if((descriptor.getMaxTXRetries() > 0 && transactionType == 6) || transactionType == 1)
    {
      source.append("}\n");
      source.append("while(redoTX);\n\n");
    }
  }


    protected void addPreResetContainer()
    {
    }
    protected void addPostCallSource(ByteString source)
    {
    }

  /**
   * Ends the thread's transaction and checks for a rollback message. A rollback, a missing
   * transaction or an exception from end() each set methodException and may set redoTX. With a
   * maximum of 3, txRetries counts 0, 1 and 2 as retries and stops at 3, so the method runs at
   * most four times.
   */
  public void addCompleteGlobalTransaction(boolean waitForTX)
  {
    source.append("try\n{\n"
             + "ApplicationServerTransaction endTransaction = thread.transaction;\n"
             + "if(endTransaction != null)\n"
             + "{\n"
             + "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Calling transaction.end()\");\n"
             + "endTransaction.end();\n");
    // For non-home methods of stateful session beans, a rollback message is ignored when the
    // instance was invalidated.
    if((descriptor instanceof SessionBeanDescriptor)
        && (((SessionBeanDescriptor) descriptor).isStateful())
        && !homeMethod)
    {
        source.append("if(!invalidated && endTransaction.getRollbackMessage() != null)\n");
    }
    else
    {
        source.append("if(endTransaction.getRollbackMessage() != null)\n");
    }

    source.append("{\n"
             + "debug(\"getRollbackMessage() != null\");\n");
    if(descriptor.getMaxTXRetries() > 0)
      source.append("if(txRetries++ < " + descriptor.getMaxTXRetries() + ")\n{\n"
          + "debug(\"IN getRollbackMessage != null:: setting redoTx to TRUE\");\n"
          + "redoTX = true;\n}\n"
          + "else\n"
          + "debug(\"IN getRollbackMessage != null:: txRetries GT descriptor.getMaxTXRetries()\");\n");

    source.append(
           "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Transaction was rolled back: \" + endTransaction.getRollbackMessage(), com.dorbevel.server.ejb.EJBUtils.makeException(endTransaction.getFirstThrowable()));\n"
             + "}\n"
             + "}\n"
             + "else\n"
             + "{\n"
             + "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"User interference with CMP transaction (illegal termination of transaction)\");\n");
    if(descriptor.getMaxTXRetries() > 0)
      source.append("if(txRetries++ < " + descriptor.getMaxTXRetries() + ") redoTX = true;\n");
    source.append("}\n"
             + "}\n"
             + "catch(Exception e)\n"
             + "{\n");
    if(homeMethod)
      source.append("log(e);\n");
    else
      source.append("getMyHome().log(e);\n");
    source.append("methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Transaction was rolled back: \" + e);\n");

    if(descriptor.getMaxTXRetries() > 0)
    {
      source.append("if(txRetries++ < " + descriptor.getMaxTXRetries() + ")\n"
          + "{\n");
      // An InterruptedException during the wait leaves redoTX false, so that attempt is not
      // retried.
      if(descriptor.getTXRetryWait() > 0)
      {
        long retryWait = descriptor.getTXRetryWait();
        source.append("try\n{\n"
            + "Thread.sleep(" + retryWait + ");\n"
            + "redoTX = true;\n"
            + "}\n"
            + "catch(InterruptedException e)\n"
            + "{\n"
            + "}\n");
      }
      else
      {
        source.append("redoTX = true;\n");
      }
      source.append("}\n");
    }
    source.append("}\n"
             + "finally\n"
             + "{\n");

    // Only code 1 clears the thread's transaction here; code 6 restores the suspended one in its
    // caller.
    if(transactionType == 1)
      source.append("thread.transaction = null;\n");

    // this.transaction is cleared under the instance lock.
    if(!homeMethod && waitForTX)
         source.append("synchronized(this)\n{\n"
                 + "this.transaction = null;\n"
                 + "}\n");


    source.append("}\n\n");
  }

  public void addCompleteLocalTransaction()
  {
  }

  /**
   * Defaults to the variable name response and allows saveState.
   */
  protected void addEJBInvocation()
  throws CompilationException
  {
    addEJBInvocation("response");
  }

  protected void addEJBInvocation(boolean canHaveSaveState)
  throws CompilationException
  {
    addEJBInvocation("response", canHaveSaveState);
  }


  public void addEJBInvocation(String responseVariable)
  throws CompilationException
  {
      addEJBInvocation(responseVariable, true);
  }

  /**
   * Emits a try with the bean call, converting each argumentN from the interface parameter type to
   * the bean's parameter type. For example, the result is response = object.foo(argument0,
   * argument1); The catch clauses come after the try closes: application exceptions first, then
   * extra catches, then Throwable.
   */
  public void addEJBInvocation(String responseVariable, boolean canHaveSaveState)
  throws CompilationException {
    source.append("try\n{\n");

    addClientInvocationDmsStart();

    Class[] converterTypes = beanMethod.getParameterTypes();

    if(method.getReturnType() != void.class) {
      source.append(responseVariable + " = ");
    }
    else {
      // For a void method, no assignment prefix is written before the call.
      source.append("");
    }
    source.append(getInvocationTarget() + ".");
    source.append(beanMethod.getName() + "(");

    for(int c = 0; c < args.length; c++) {
      if(c > 0) {
        source.append(", ");
      }

      source.append(ClassUtils.getConvertSource("argument" + c,
                                                args[c],
                                                converterTypes[c]));
    }
    source.append(");\n");


    addClientInvocationDmsEnd();

    // Entity beans that do not delay updates until commit save their state right after the call.
    // For local views, the RemoteException conversion is wrapped around saveState.
    if ((descriptor instanceof EntityBeanDescriptor) &&
        (canHaveSaveState) && !((EntityBeanDescriptor) descriptor).getDelayUpdatesUntilCommit())
    {
      source.append("// Don't Delay Updates Until Commit\n");
      if (local)
        source.append(ClassCompilation.convertRemoteException("saveState(thread.transaction)"));
      else
        source.append("saveState(thread.transaction);");
    }

    appendPostEJBInvocation();
    source.append("}\n");


    List applicationExceptions = gatherApplicationExceptions();
    appendCatchApplicationExceptions(applicationExceptions);
    appendExtraCatches(applicationExceptions);
    appendThrowable(applicationExceptions);
  }

    public String getMethodErrorActionSource()
    {
        return "";
    }

  /**
   * Logs the exception, marks the transaction rollback-only and sets methodException. It runs the
   * error action only while txRetries is below the configured maximum.
   */
  protected void appendCatchRemoteException()
  {
    source.append("catch(java.rmi.RemoteException remoteExc)\n{\n" +
		   getLogAndRollbackCode("remoteExc", true));
    source.append("if(txRetries < " + descriptor.getMaxTXRetries() + ")\n{\n");
    source.append(getMethodErrorActionSource());
    source.append("}\n}\n");
  }

  public void appendThrowable(List applicationExceptions)
  throws CompilationException
  {
    // No catch is added when the application exceptions already include Throwable, because Java
    // rejects a second catch for a type that is already caught.
    if(applicationExceptions == null)
      return;
    if(applicationExceptions.contains(throwableClass == null ? (throwableClass = classForName("java.lang.Throwable")) : throwableClass))
      return;

    source.append("catch(Throwable e)\n{\n" +
		  getLogAndRollbackCode("e", true));
    source.append(getMethodErrorActionSource());
    source.append("}\n");
  }

  protected void appendExtraCatches(List applicationExceptions)
  throws CompilationException
  {
  }

  public boolean canThrow(Class exceptionClass)
  {
    // Checks against the bean method's exceptions and always allows runtime exceptions and errors.
    return canThrow(exceptionClass, false, true);
  }

  /**
   * strictCheck compares against the interface's exceptions, otherwise against the bean method's.
   * exceptionClass only has to be a supertype of one of them. With othersAlways, RuntimeException and
   * Error subtypes always count as throwable.
   */
  public boolean canThrow(Class exceptionClass, boolean strictCheck, boolean othersAlways)
  {

      // A bean exception list that is null means only the othersAlways rule can return true. For
      // example, asking about IOException when FileNotFoundException is declared gives true, and
      // the reverse gives false.
      Class[] exceptions = strictCheck ? this.exceptions : this.beanExceptions;

      if(othersAlways && ((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(exceptionClass)
	  || (errorClass == null ? (errorClass = classForName("java.lang.Error")) : errorClass).isAssignableFrom(exceptionClass))
	 )
	  return true;

      if(exceptions != null)
      {
	  for(int j = 0; j < exceptions.length; j++)
	  {
	      if(exceptionClass.isAssignableFrom(exceptions[j]))
		  return true;
	  }
      }
      else
      {
	  return false;
      }

      return false;
  }

  /**
   * For variable e in a remote non-home wrapper with code 1, the output is the rollback-only line,
   * this.getMyHome().log(e); and methodException = EJBUtils.getUserException(e, !created);
   */
  public String getLogAndRollbackCode(String variable, boolean setMethodException)
  {
    return getRollbackTransaction(variable + ".toString()", variable)
      + getHomeReference() + ".log(" + variable + ");\n"
      + (setMethodException ? ("methodException = "
				 + getMethodExceptionConstructor(variable) + ";\n") : "");
  }

  public static String getRollbackTransaction(String message, String throwable)
  {
    return getRollbackTransaction(message, throwable, "thread.transaction");
  }

  public static String getRollbackTransaction(String message,
					      String throwable,
					      String transaction)
  {
    return getRollbackTransaction(message, throwable, transaction, null);
  }

  /**
   * objectVar is put directly in front of setRollbackOnly, so a caller that passes a receiver must
   * include the trailing dot itself.
   */
  public static String getRollbackTransaction(String message,
					      String throwable,
					      String transaction,
					      String objectVar)
  {
    StringBuffer rollback = new StringBuffer();
    rollback.append("if(").append(transaction).append(" != null) ");
    if (objectVar != null)
    {
      rollback.append(objectVar);
    }
    rollback.append("setRollbackOnly(")
    .append(transaction).append(", ")
    .append(message).append(", ")
    .append(throwable).append(");\n");
    return rollback.toString();
  }

  /**
   * Builds a call to EJBUtils.getUserException, or getLocalUserException for local views, with the
   * runtime user-transaction expression as its second argument.
   */
  public String getMethodExceptionConstructor(String variable)
  {
    return "EJBUtils.get" + (local ? "Local" : "")
	+ "UserException("
	+ variable
	+ ", " + getIsUserTransactionExpression()
	+ ")";
  }

  /**
   * Returns a source expression that is evaluated inside the wrapper. For code 1 it is true only
   * when an existing transaction was joined rather than created. For code 4 it is true when any
   * transaction is present, and for code 3 it is always true.
   */
  public String getIsUserTransactionExpression()
  {
    switch(transactionType)
    {
    case 1:
      return "!created";
    case 2:
      return "false";
    case 3:
      return "true";
    case 4:
      return "thread.transaction != null";
    case 5:
      return "false";
    case 6:
      return "false";
    default:
      throw new InternalError("Unknown transaction type: " + transactionType);
    }

  }


  /**
   * Returning false skips the transaction variables and every transaction-type branch, leaving
   * only the middle hook and the container swap.
   */
  public boolean containerManagedTransactions()
  {
    return true;
  }

  /**
   * Stateless non-home wrappers reach the home through a field, home wrappers are the home
   * themselves, and all others call getMyHome().
   */
  public String getHomeReference()
  {
      if(this instanceof StatelessSessionBeanMethodCompilation && !homeMethod)
	  return "this.home";
      else
	  if(homeMethod)
	      return "this";
	  return "this.getMyHome()";
  }

  /**
   * Home wrappers call through context.object; instance wrappers call through object.
   */
  public String getInvocationTarget()
  {
    if(incovationTarget != null)
      return incovationTarget;

    if(homeMethod)
      return "context.object";
    else
      return "object";
  }


  public void setInvocationTarget(String invocationTarget)
  {
    this.incovationTarget = invocationTarget;
  }

	public void setSynchronized(boolean synced) {
		this.synced = synced;
	}

  /**
   * True when p is one of the interface's declared exceptions or a supertype of one.
   */
  public boolean checkIfThrows(Class p)
  {
    for(int c = 0; c < exceptions.length; c++)
    {
      if(p.isAssignableFrom(exceptions[c]))
        return true;
    }
    return false;
  }

  /**
   * The three hooks return empty text here. An empty register source makes registration a plain
   * registerBean call without the lazy branch.
   */
  public String getSucceededExecutionEndSource()
  {
      return "";
  }
  public String getFailedExecutionEndSource()
  {
      return "";
  }
  public String getRegisterTransactionSource()
  {
      return "";
  }

  /**
   * False for codes 5 and 2, the two branches that run the bean call with no transaction on the
   * thread.
   */
  public boolean canBeTransaction()
  {
    return transactionType != 5 && transactionType != 2;
  }

  public boolean isLocal()
  {
    return local;
  }

  public String getMethodName()
  {
      // A remote wrapper of a local bean compilation gets a prefix, so getName becomes
      // __REMOTE__getName; every other wrapper keeps the interface method name.
      if(!isLocal() && ((declaringClass instanceof BeanCompilation) ? ((BeanCompilation)declaringClass).local : ((HomeCompilation)declaringClass).beanCompilation.local))
      {
	  return "__REMOTE__"+method.getName();
      }
      else
      {
	  return method.getName();
      }
  }

    protected void appendPostEJBInvocation()
    {}

    public void appendApplicationExceptionHandling()
    {
    }

    /**
     * Called for code 1 once thread.transaction is set. Unlike writeRegisterToTransaction, it has
     * no null guard, does not check entityMethod, and turns a RollbackException into
     * methodException.
     */
    public void appendRegisterToTransactionSource(String entityEnd)
    {
        source.append("try\n{\n");
        if(entityEnd.length() > 0)
            source.append("if(");
        source.append("thread.transaction.registerBean(this)");
        if(entityEnd.length() > 0)
        {
            source.append(" || this.isLazy()");
            source.append(")\n{\n" + entityEnd + "}\n");
        }
        else
        {
            source.append(";\n");
        }
        source.append("this.transaction = thread.transaction;\n"
                      + "}\n"
                      + "catch(javax.transaction.RollbackException e)\n"
                      + "{\n"
                      + "methodException = EJBUtils.get" + (local ? "Local" : "")
                      + "UserException(e, " + getIsUserTransactionExpression() + ");\n"
                      + "}\n"
                      + "\n");
    }

    /**
     * Class.toString gives "class X" for classes, so the first 6 characters are dropped. For
     * example, class java.io.IOException becomes catch(java.io.IOException e). Only types that
     * canThrow allows get a catch.
     */
    public void appendCatchApplicationExceptions(List applicationExceptions)
    {
        for(int c = 0; c < applicationExceptions.size(); c++)
        {
            if(canThrow((Class)applicationExceptions.get(c)))
            {
		if(applicationExceptions.get(c).toString().startsWith("class "))
                    source.append("catch(" + applicationExceptions.get(c).toString().substring(6) + " e)\n");
		else
                    source.append("catch(" + applicationExceptions.get(c) + " e)\n");
                source.append("{\n"
                              + "\tmethodException = e;\n");
		appendApplicationExceptionHandling();
                source.append("}\n");
            }
        }
    }

    /**
     * Validates the bean exceptions first. It then keeps the interface exceptions that are neither
     * runtime nor remote and drops any whose supertype is already listed. For example, {Exception,
     * IOException} gives [Exception], while {IOException, Exception} keeps both. This keeps the
     * generated catches in an order that Java accepts.
     */
    List gatherApplicationExceptions()
	throws CompilationException {

	checkBeanAndRemoteExceptions();

        List applicationExceptions = new ArrayList();
        for(int c = 0; c < exceptions.length; c++)
        {
            if(!(runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(exceptions[c]) && !(remoteExceptionClass == null ? (remoteExceptionClass = classForName("java.rmi.RemoteException")) : remoteExceptionClass).isAssignableFrom(exceptions[c]))
            {
                boolean add = true;
                for(int i = 0; i < applicationExceptions.size(); i++)
                {
                    if(((Class)applicationExceptions.get(i)).isAssignableFrom(exceptions[c]))
                    {
                        add = false;
                        break;
                    }
                }
                if(add)
                    applicationExceptions.add(exceptions[c]);
            }
        }
	return applicationExceptions;
    }

    /**
     * Every checked exception the bean method declares must equal or extend some exception in the
     * interface. For example, a bean throwing FileNotFoundException passes against an interface
     * declaring IOException.
     */
    void checkBeanAndRemoteExceptions()
	throws CompilationException {

	//check beanExceptions are known
	for(int b = 0; b < beanExceptions.length; b++)
	{
	    if(!(runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(beanExceptions[b]))
	    {
		boolean isAssignable = false;
		for(int r = 0; r < exceptions.length; r++)
		{
		    if(exceptions[r].isAssignableFrom(beanExceptions[b]))
		    {
			isAssignable = true;
			break;
		    }
		}

		if(!isAssignable)
		    throw new CompilationException("Cannot throw "
						   + beanExceptions[b].getName()
						   + " from "
						   + beanMethod.getDeclaringClass()
						   + "."
						   + beanMethod.getName()
						   + "(), it is not an exception specified in the "
						   + (local ? "local" : "remote")
						   + " interface "
						   + method.getDeclaringClass().getName());
	    }
	}
    }





    /**
     * Cached in the same lazy way as the class lookups above.
     */
    static Class remoteExceptionClass;
    static Class runtimeExceptionClass;
    static Class errorClass;
    static Class throwableClass;
    static Class ejbLocalObjectClass;
    static Class ejbLocalHomeClass;
    static Class utilDateClass;
    static Class sqlDateClass;
    static Class sqlTimestampClass;



    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the lazy
     * lookups can be written inside expressions.
     */
    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch(ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
