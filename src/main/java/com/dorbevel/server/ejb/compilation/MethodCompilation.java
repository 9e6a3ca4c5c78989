/*
 * Base for generating the source of one method of a generated class from its reflective Method.
 * The constructor caches the parameter and exception types. appendMethodWrapperStart writes the
 * signature into source, naming parameters argument0, argument1 and so on, and returns a compact
 * name-and-types string. Subclasses implement compile to fill the body, and reset clears all three
 * buffers so an instance can generate again.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

public abstract class MethodCompilation
{
  protected ClassCompilation declaringClass;

  protected java.lang.reflect.Method method;
  protected ByteString source = new ByteString(256);
  /**
   * The static function and declaration buffers are public, so other code can replace them; reset
   * therefore tolerates null for these two.
   */
  public ByteString staticFuncSource = new ByteString(256);
  public ByteString staticDeclSource = new ByteString(256);

  protected Class[] args;
  protected Class[] exceptions;

  // Counter handing out unique ids to generated methods.
  private static int currentID;

  /**
   * Returns the current value and then increments it, starting at 0. The counter is static, so ids
   * are unique across all method compilations in the process.
   */
  public static int getNextID()
  {
    return currentID++;
  }

  public void reset()
  {
    source.reset();
    if (staticFuncSource != null)
      staticFuncSource.reset();
    if (staticDeclSource != null)
      staticDeclSource.reset();
  }

  public MethodCompilation(ClassCompilation declaringClass, Method method)
  {
    this.declaringClass = declaringClass;
    this.method = method;

    this.args = method.getParameterTypes();
    this.exceptions = method.getExceptionTypes();
  }

  public ByteString getSource()
  {
    return source;
  }

  public abstract void compile() throws CompilationException;

  /**
   * Writes only the modifiers, return type, name, parameters and throws clause, without an opening
   * brace. For a method find(String) with one exception it emits "public <type> find(<String>
   * argument0) throws <exception>". It returns "find(<String>)", with types joined by commas and
   * no spaces.
   */
  public String appendMethodWrapperStart(boolean synced)
  {
    StringBuffer sbDms = new StringBuffer();
    source.append("\npublic " + ((synced) ? "synchronized " : ""));

    source.append(ClassUtils.getSourceNotation(method.getReturnType(), 0));

    source.append(' ');
    source.append(getMethodName());
    sbDms.append(getMethodName() + "(");
    source.append('(');

    for (int i = 0; i < args.length; i++)
    {
      if (i > 0)
        source.append(", ");

      source.append(ClassUtils.getSourceNotation(args[i], 0));
      source.append(" argument");
      source.append(i);
      if (i != 0)
        sbDms.append(",");
      sbDms.append(ClassUtils.getSourceNotation(args[i], 0));
    }

    if (exceptions.length > 0)
    {
      source.append(") throws ");

      for (int i = 0; i < exceptions.length; i++)
      {
        if (i > 0)

          source.append(", ");

        source.append(exceptions[i].getName());
      }
    }
    else
      source.append(")");

    sbDms.append(")");
    return sbDms.toString();
  }

  public String getMethodName()
  {
    return method.getName();
  }

  /**
   * Passes when a declared exception is the given class or one of its supertypes. For example, a
   * method declaring java.lang.Exception satisfies a check for FinderException.
   */
  public void checkThrows(Class throwsClass) throws CompilationException
  {
    Class[] exceptions = method.getExceptionTypes();

    if (exceptions != null)
      for (int i = 0; i < exceptions.length; i++)
        if (exceptions[i].isAssignableFrom(throwsClass))
          return;

    throw new CompilationException("Method " + method + " must throw " + ClassUtils.getSourceNotation(throwsClass, 0));
  }
}
