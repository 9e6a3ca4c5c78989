/*
 * Generates the Java source of a dependent object's class. The constructor loads the dependent
 * class through the EJB class loader and hands it to the CMP object base, and compile writes the
 * class body into the inherited source buffer. The generated class keeps a __parent link and a
 * __dirty flag. Marking it dirty passes up the parent chain, and clearing it descends into each
 * field that is itself a dependent.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.Dependent;

import java.util.Iterator;

/**
 * Generates the class of a dependent object: it implements the abstract accessors of the
 * dependent class over fields, and reports changes to the object that holds it (its __parent),
 * which stores it with its own state.
 */
public class DependentCompilation extends CMPObjectCompilation
{
  public Dependent dependent;

  public DependentCompilation(Compilation compilation, Dependent dependent, DatabaseSchema schema)
    throws CompilationException
  {
    super("Dependent", compilation, dependent, loadClass(compilation, dependent), schema);

    this.dependent = dependent;
  }

  private static Class loadClass(Compilation compilation, Dependent dependent)
    throws CompilationException
  {
    try
    {
      // The class is loaded with initialize set to false, so its static initializers do not run
      // while compiling.
      return Class.forName(dependent.getClassName(), false, compilation.ejbPackage.getEJBClassLoader());
    }
    catch(ClassNotFoundException e)
    {
      throw new CompilationException("dependent-class " + dependent.getClassName() + " of dependent " + dependent.getName() + " not found");
    }
  }

  public void compile()
    throws CompilationException
  {
    addDmsImports();

    source.append("import java.sql.*;\nimport javax.ejb.*;\nimport javax.sql.*;\nimport com.dorbevel.server.ejb.*;\n\n");
    source.append("public class " + getName() + " extends " + interfaceClass.getName() + "\n{\n" +
                  "ContainerManagedObject __parent;\n" +
                  "boolean __dirty;\n");

    processFields();

    // The early return limits propagation to the first change after a clear, so a run of edits
    // tells the parent only once until __clearDirty runs.
    source.append("\npublic void __setDirty(Object referer)\n{\n" +
                  "if(this.__dirty) return;\n" +
                  "this.__dirty = true;\n" +
                  "if(__parent != null) __parent.__setDirty(this);\n" +
                  "}\n\n" +
                  "public void __clearDirty()\n{\n" +
                  "this.__dirty = false;\n");

    // Clearing descends into nested dependents so that their next change reaches this object
    // again; fields without a dependent are skipped.
    for(Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)iterator.next();

      if(field.getDependent() != null)
        source.append("if(" + field.getName() + " != null) " + field.getName() + ".__clearDirty();\n");
    }

    source.append("}\n}\n");
  }
}
