/*
 * Base for generators that write Java source for a bean's EJB object class. The constructor checks
 * that the interface extends javax.ejb.EJBLocalObject or javax.ejb.EJBObject, depending on the
 * local flag. Helpers append DMS instrumentation to the inherited source buffer. The client start
 * and end helpers emit the two halves of one try/finally and must be called in that order around
 * an invocation. Per-class setup is written between marker tags, which ClassCompilation.getSource
 * later moves into the matching placeholders.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.lang.reflect.Method;
import java.util.List;

public abstract class BeanCompilation extends ClassCompilation
{
  /**
   * Set by the stateful create-method compilation so the newCreate factory is written only once
   * per bean class, however many create methods the home has.
   */
  public boolean doneNewCreate = false;
  
  public Compilation compilation;
  protected EJBContainer container;
  public boolean local;

  protected static String afterCompletionDMSVar    = "afterCompletion__1";
  protected static String beforeCompletionDMSVar   = "beforeCompletion__2";
  protected static String afterBeginDMSVar         = "afterBeginCompletion__3";
  protected static String ejbPassivateDMSVar       = "ejbPassivate__4";
  protected static String ejbRemoveDMSVar          = "ejbRemove__5";
  protected static String ejbActivateDMSVar        = "ejbActivate__4";

  /**
   * Overrides ClassCompilation's default of true, so local bean compilations report themselves as
   * not remote.
   */
  public boolean areYouRemote() { return !local; }
  
  
  public
  BeanCompilation (Compilation compilation,
                   String      className,
                   Class       interfaceClass,
                   boolean     local)
    throws CompilationException
  {
    // With the counter on, the generated name is the simple interface name, '_', className and a
    // running id; for example, interface a.b.Cart with className "Bean" and id 3 gives
    // "Cart_Bean3".
    super (className, interfaceClass, true);

    this.compilation = compilation;

    // The container is read from the compilation object, so a null compilation fails here with
    // NullPointerException.
    this.container = compilation.container;
    
    this.local = local;

    // Check interface class
    Class requiredClass;
    if (local)
    {
      // The interface classes are loaded on first use and then reused from the static fields for
      // later compilations.
      if (ejbLocalObjectClass == null)
        ejbLocalObjectClass = requiredClass = classForName
          ("javax.ejb.EJBLocalObject");
      else
        requiredClass = ejbLocalObjectClass;
    }
    else
    {
      if (ejbObjectClass == null)
        ejbObjectClass = requiredClass = classForName ("javax.ejb.EJBObject");
      else
        requiredClass = ejbObjectClass;
    }

    // The interface must be the required class or a subtype of it; a local interface that extends
    // only EJBObject is rejected.
    if (!(requiredClass.isAssignableFrom (interfaceClass)))
    {
      throw new CompilationException
        ("Remote interface " + interfaceClass.getName () +
         " must extend javax.ejb.EJB" + (local ? "Local" : "") + "Object");
    }
  }

  public abstract ExposableBeanDescriptor getDescriptor();


  public String getCallerVariable(List path, String method)
  {
    return compilation.getCallerVariable(path, method);
  }
  

  /**
   * Doubles every backslash so the text can sit inside a generated string literal; for example,
   * C:\app becomes C:\\app. A trailing backslash ends the loop early, and the final append then
   * adds an empty rest.
   */
  public static String escapeBackSlash(String orig)
  {
    int idx1 = 0, idx2 = 0;
    StringBuffer sb = new StringBuffer();
    while((idx1 = orig.indexOf("\\", idx2)) != -1) {
      sb.append(orig.substring(idx2, idx1) + "\\\\");
      idx2 = ++idx1;
      if (idx2 >= orig.length()) break;
    }
    sb.append(orig.substring(idx2));
    return sb.toString();
  }
  

  /**
   * Declares ctoken before the try so the finally emitted by addClientInvocationDmsEnd can stop
   * the same phase event. Noun and phase-event creation sit between static-init tags, so they run
   * once in the class's static block; only start() runs on each call.
   */
  protected void addClientInvocationDmsStart(String varName, String methodName, String booleanStr)
  {
      source.append("// DMS begins\n");
      source.append("long ctoken = 0;\n");
      source.append("try\n{\n");
      source.append("if (ApplicationServer.DMS_GATE) {\n");
      addStaticInitBgnTag(source);
      // Application, jar and bean names are escaped because they land inside generated string
      // literals; beanType is written as is.
      source.append("beanTypeNoun = AbstractEJBHome.getTheBeanTypeNoun(\"" +
                               escapeBackSlash(getDescriptor().jar.getContainer().getApplication().getName())+ "\", \"" +
                               escapeBackSlash(getDescriptor().jar.getName())
                                  + "\", \"" + escapeBackSlash(getDescriptor().getName()) + "\", \""  +
                                  getDescriptor().beanType + "\");\n");
      source.append(varName + "_noun = (NounIntf) ApplicationServer.nounFactory().create(" +
                          "beanTypeNoun, \"" + methodName + "\", " + "\"oc4j_ejb_method\");\n");
      source.append(varName + "_clientPE = (PhaseEventIntf) ApplicationServer.phaseEventFactory().create(" +
                        varName + "_noun, \"client\", \"client\");\n");
      source.append(varName + "_clientPE.deriveMetric(SensorIntf.all);\n");
      source.append("((PhaseEventIntf) ApplicationServer.phaseEventFactory().create(" +
                          varName + "_noun, \"wrapper\", " + "\"wrapper\")).deriveMetric(SensorIntf.all);\n");
      source.append("ApplicationServer.stateFactory().create(" + varName + "_noun," +
                           "  \"trans-attribute\", \"\", \"trans attribute\", \"unspecified\");\n");

      addStaticInitEndTag(source);

      source.append("ctoken = " + varName + "_clientPE.start();\n");
      source.append("}\n");
      source.append("// DMS ends\n");
  }

  /**
   * Closes the try opened by addClientInvocationDmsStart, so it must be emitted later in the same
   * generated method with the same varName.
   */
  protected void addClientInvocationDmsEnd(String varName, String booleanStr)
  {
    source.append("// DMS begins\n");
    source.append("} finally {\n");
    source.append("if (ApplicationServer.DMS_GATE) {\n");
    source.append(varName + "_clientPE.stop(ctoken);\n");
    source.append("}\n");
    source.append("}\n");
    source.append("// DMS ends\n");
  }

  /**
   * The pre-static tags make getSource move these field declarations to the pre-static
   * placeholder, which sits ahead of the static block that assigns them.
   */
  protected void addDmsMethodVarDecl_fromContainer(String varName, boolean haveBoolean)
  {
        addPreStaticInitBgnTag(source);
        source.append("protected static NounIntf " + varName + "_noun = null;\n");
        source.append("protected static PhaseEventIntf " + varName + "_clientPE = null;\n");
        addPreStaticInitEndTag(source);
  }


  /*
   * Abstract methods
   */

  abstract public MethodCompilation compileMethod(Method method,
                                                  boolean isLocalMethod)
    throws CompilationException;

  
  /*
   * Static methods
   */

  static Class classForName (String className)
  {
    // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
    // need not declare it.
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
  * The class cache for ejbLocalObjectClass.
  */
  static Class ejbLocalObjectClass;

  /**
  * The class cache for ejbObjectClass.
  */
  static Class ejbObjectClass;
}
