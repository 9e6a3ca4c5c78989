/*
 * Writes the Java source of a FinderCache subclass with one field per finder parameter, set by its
 * constructor, and with equals and hashCode built over those fields, so entries built from equal
 * argument lists are equal. compile makes one pass over the parameter types, filling five
 * fragments, and then joins them into the class. compileMethod adds nothing, and cleanSource drops
 * the built source.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * Generates the cache entry of a finder with a cache-timeout: a FinderCache that holds the finder
 * arguments and is equal to another entry with equal arguments, so it serves as its own key.
 */
public class FinderCacheCompilation extends ClassCompilation
{
  /**
   * Only the parameter types of this finder are read; they decide the fields, the constructor and
   * the comparisons.
   */
  protected Method method;

  public FinderCacheCompilation(Method method, String name)
  {
    super(name, method.getDeclaringClass());

    this.method = method;
  }

  public void compile()
    throws CompilationException
  {
    Class[] types = method.getParameterTypes();
    StringBuffer fields = new StringBuffer();
    StringBuffer parameters = new StringBuffer();
    StringBuffer assignments = new StringBuffer();
    // Starts as "true" so each argument can append " && ..."; a finder with no parameters gets
    // "return true;", so all its entries are equal.
    StringBuffer equals = new StringBuffer("true");
    // With no parameters nothing is appended and the generated hashCode returns 0.
    StringBuffer hash = new StringBuffer();

    for(int i = 0; i < types.length; i++)
    {
      String type = ClassUtils.getSourceNotation(types[i], 0);
      // Field and constructor parameter i share the name argumentI, e.g. argument0 and argument1
      // for a two-argument finder.
      String name = "argument" + i;

      fields.append(type + " " + name + ";\n");
      // The comma goes before every parameter but the first, giving e.g. "int argument0, String
      // argument1".
      parameters.append(i > 0 ? ", " : "").append(type + " " + name);
      assignments.append("this." + name + " = " + name + ";\n");

      // Primitives compare with == and hash through the valueOf of the type
      // ClassUtils.getWrapperType returns.
      if(types[i].isPrimitive())
      {
        equals.append(" && " + name + " == other." + name);
        hash.append("hash = 31 * hash + " + ClassUtils.getWrapperType(types[i]).getName() + ".valueOf(" + name + ").hashCode();\n");
      }
      else if(types[i].isArray())
      {
        // Each array is wrapped in a one-element Object[], so deepEquals and deepHashCode compare
        // contents, primitive arrays included, instead of array identity; two null arrays compare
        // equal.
        equals.append(" && java.util.Arrays.deepEquals(new Object[] {" + name + "}, new Object[] {other." + name + "})");
        hash.append("hash = 31 * hash + java.util.Arrays.deepHashCode(new Object[] {" + name + "});\n");
      }
      else
      {
        // Objects.equals and Objects.hashCode accept null on either side.
        equals.append(" && java.util.Objects.equals(" + name + ", other." + name + ")");
        hash.append("hash = 31 * hash + java.util.Objects.hashCode(" + name + ");\n");
      }
    }

    // The generated equals rejects anything not of this generated class, then ANDs the
    // per-argument tests; hashCode starts at 0 and folds in each argument with the factor 31.
    source.append("public class " + getName() + " extends com.dorbevel.server.ejb.FinderCache\n{\n" +
                  fields +
                  "\npublic " + getName() + "(" + parameters + ")\n{\n" + assignments + "}\n\n" +
                  "public boolean equals(Object object)\n{\n" +
                  "if(!(object instanceof " + getName() + ")) return false;\n" +
                  getName() + " other = (" + getName() + ")object;\n" +
                  "return " + equals + ";\n" +
                  "}\n\n" +
                  "public int hashCode()\n{\n" +
                  "int hash = 0;\n" +
                  hash +
                  "return hash;\n" +
                  "}\n" +
                  "}\n");
  }

  public MethodCompilation compileMethod(Method method)
  {
    return null;
  }

  public void cleanSource()
  {
    resetSource();
  }
}
