package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.CollectionORMapping;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;

/**
 * Generates the O/R collection of a Set field. It is an ORCollection, which refuses duplicates,
 * declared a java.util.Set with the equality of sets, so relationship code can treat Collection
 * and Set fields alike (see ORCompilation.appendInitializeObject). A set of plain values marks
 * its owner's field dirty when it changes.
 */
public class ORSetCompilation extends ORCollectionCompilation
{
  public ORSetCompilation(ORCompilation slave, boolean local)
  {
    super(slave, local);
  }

  public boolean init()
    throws CompilationException
  {
    mapping = (CollectionORMapping)orField.getORMapping();

    return init("ORSet");
  }

  /**
   * Source marking the field dirty in the persistence manager that owns the collection, so a
   * changed collection of plain values is stored with its owner.
   */
  static String getMarkOwnerDirtySource(ContainerManagedField field)
  {
    return "if(context != null && context.object instanceof ContainerManagedObject) ((ContainerManagedObject)context.object).__setDirty(\"" + field.getName() + "\");\n";
  }

  public void compile()
    throws CompilationException
  {
    try
    {
      appendImports();
      appendClassStart("ORCollection implements java.util.Set");
      appendGetObjectsMethod();
      appendPersistMethod();
      addDeleteEntriesMethod();
      appendIsValueImmutable();

      if(mapping.peer != null)
        appendInitializeObject();
      else
      {
        boolean entities = javax.ejb.EJBObject.class.isAssignableFrom(mapping.getValueField().getType()) || javax.ejb.EJBLocalObject.class.isAssignableFrom(mapping.getValueField().getType());

        source.append("public void notifyAddedObject(Object object)\n{\n" +
                      "this.checkScope();\n" +
                      (entities ? "com.dorbevel.server.ejb.EJBUtils.confirmAlive(object);\n" : "") +
                      getMarkOwnerDirtySource(orField) +
                      "}\n\n" +
                      "public void notifyRemovedObject(Object object)\n{\n" +
                      getMarkOwnerDirtySource(orField) +
                      "}\n\n");
      }

      source.append("public boolean equals(Object other)\n{\n" +
                    "return other == this || other instanceof java.util.Set && ((java.util.Set)other).size() == size() && containsAll((java.util.Set)other);\n" +
                    "}\n\n" +
                    "public int hashCode()\n{\n" +
                    "int hash = 0;\n" +
                    "for(Iterator iterator = iterator(); iterator.hasNext(); )\n" +
                    "hash += iterator.next().hashCode();\n" +
                    "return hash;\n" +
                    "}\n" +
                    "}\n");
    }
    catch(IllegalArgumentException e)
    {
      throw new CompilationException("Error in set-mapping '" + orField.getName() + "': " + e.getMessage());
    }
  }
}
