/*
 * Generates Java source for a class named "PersistenceManager" that implements
 * ContainerManagedObject. compile writes, in order: imports, a dirty bit-mask field, the entity
 * context field and a debug helper. It then appends the output of processFields and createSource,
 * a __setDirty dispatcher, a setEntityContext override, an accessor for the context and the
 * remaining methods. The generated ejbStore and ejbLoad only call the superclass method and then
 * return. Class objects for Collection, Set and EntityContext are looked up on first use and
 * cached in static fields.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;

import java.lang.reflect.Method;
import java.util.Iterator;

public class PersistenceManagerCompilation extends CMPObjectCompilation
{
  EntityBeanCompilation compilation;

  public PersistenceManagerCompilation(EntityBeanCompilation compilation)
    throws CompilationException
  {
    super("PersistenceManager", compilation.compilation, compilation.descriptor, compilation.descriptor.getEJBClass(), compilation.getSchema () );

    this.compilation = compilation;
  }

  public void compile() throws CompilationException
  {
    addDmsImports ();

    source.append("import java.sql.*;\n");
    source.append("import javax.ejb.*;\n");
    source.append("import javax.sql.*;\n");
    source.append("import com.dorbevel.server.ejb.*;\n");
    source.append("\n");
    source.append("public class ");
    source.append(getName ());
    source.append(" extends ");
    source.append(interfaceClass.getName());
    source.append(" implements ContainerManagedObject\n");
    source.append("{\n");
    source.append("int __dirty;\n");
    source.append("DorbevelEntityContext __context;\n");
    // Debug output of the generated class is switched on by the system property
    // PersistenceManagerDebug.
    source.append("private boolean persistenceManagerDebug = Boolean.getBoolean(\"PersistenceManagerDebug\");\n\n");
    source.append("private void debug(String msg)\n");
    source.append("{\n");
    source.append("if (persistenceManagerDebug) System.out.println(msg);\n");
    source.append("}\n");
    source.append("\n");


    // The generated class computes its serialVersionUID from the class name when it loads.
    source.append("static final long serialVersionUID = ApplicationServer.computeSerialVersionUID(\"" + getName () + "\");\n");

    // A no-argument constructor declaring RemoteException is written only when the home
    // compilation sets this flag.
    if(compilation.home.constructorHasRemoteException)
    {
      source.append("public ");
      source.append(getName ());
      source.append("() throws java.rmi.RemoteException\n");
      source.append("{\n");
      source.append("}\n");
      source.append("\n");
    }

    processFields();

    source.append(createSource);
    appendClearDirty (source);

    source.append("\npublic void __setDirty(String referer)\n{\n");

    // For container-managed beans, writes an if/else chain that maps each field name to its bit;
    // every branch ends in "else", so the "return;" after the loop closes the chain.
    if(compilation.descriptor.isContainerManaged())
    {
      int currentFieldBit = 1;
      Iterator iterator = table.getFields().iterator();

      while(iterator.hasNext())
      {
        ContainerManagedField field = (ContainerManagedField)iterator.next();

        // Synthetic fields are skipped unless their type is exactly Collection or Set, and skipped
        // fields use up no bit.
        if(field.isSynthetic() && field.getType() != (collectionClass == null ? (collectionClass = classForName("java.util.Collection")) : collectionClass) && field.getType() != (setClass == null ? (setClass = classForName("java.util.Set")) : setClass))
          continue;

        // The generated code compares names with ==, so a branch matches only when referer is the
        // same string instance, such as the same interned literal.
        source.append("if(referer == \"" + field.getName() + "\") this.__dirty |= " + currentFieldBit +";\n");
        source.append("else\n");

        // The first field gets bit 1, and each following field gets its bit from bumpDirtyBit.
        currentFieldBit = bumpDirtyBit(currentFieldBit);
      }
    }

    source.append("return;\n");
    source.append("}\n\n");

    source.append("public void setEntityContext(EntityContext context)");

    try
    {
      // Copies the throws clause of the class's setEntityContext; if that method is not found, no
      // throws clause is written.
      Method method =
            interfaceClass.getMethod("setEntityContext",
            (entityContextClass == null ? (entityContextClass = classForName("javax.ejb.EntityContext")) : entityContextClass));
      Class[] types = method.getExceptionTypes();

      if(types.length > 0)
        source.append(" throws ");

      for(int i=0; i<types.length; i++)
      {
        if(i > 0)
          source.append(", ");

        source.append(types[i].getName());
      }
    }
    catch(NoSuchMethodException e)
    {
    }

    source.append ("\n{\n");
    // The context is stored as DorbevelEntityContext before the superclass's setEntityContext
    // runs, and __getContext returns it.
    source.append ("this.__context = (DorbevelEntityContext)context;\n");
    source.append ("super.setEntityContext(context);\n");
    source.append ("}\n");


    source.append ("\npublic DorbevelEntityContext __getContext()\n{\n");
    source.append ("return this.__context;\n");
    source.append ("}\n");

    appendMethods ();


    source.append("}");
  }

  public void appendEJBStoreMethod ()
  {
    // The generated ejbStore calls the superclass method and then returns whether or not dirty is
    // set.
    source.append ("\npublic void ejbStore()\n{\n");
    source.append ("super.ejbStore();\n");
    source.append ("if(!dirty)\n");
    source.append ("return;\n");
    source.append ("\n}\n");
  }

  public void appendEJBLoadMethod()
  {
    source.append ("\npublic void ejbLoad()\n{\n");
    source.append ("super.ejbLoad();\n");
    source.append ("if(!dirty)\n");
    source.append ("return;\n");
    source.append ("\n}\n");
  }

  public String getDirtyFieldPath ()
  {
     return "dirty";
  }


  /**
   * Local access is possible only when the descriptor declares a local interface.
   */
  protected boolean canHaveLocalAccess ()
  {
    return compilation.descriptor.getLocal() != null;
  }

  public String getDisplayName ()
  {
    return "entity bean " + compilation.descriptor.getEJBClassName ();
  }

  // lazily resolved class references

  static Class collectionClass = null;
  static Class setClass = null;
  static Class entityContextClass = null;

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError, so callers need no catch.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
