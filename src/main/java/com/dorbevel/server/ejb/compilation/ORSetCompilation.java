package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.CollectionORMapping;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;

/**
 * Generates the O/R set of a Set field. A set of plain values is an ORSet; it marks its owner's
 * field dirty when it changes and is then written back as a whole. The set of a relation is an
 * ORCollection (which refuses duplicates) declared a java.util.Set with the equality of sets, as
 * relationship code treats Collection and Set fields alike (see
 * ORCompilation.appendInitializeObject).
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

  /**
   * An ORSet has no pending additions to merge into the loaded entries.
   */
  public void appendGetObjectsEndInterceptor()
  {
    if(mapping.peer != null)
      super.appendGetObjectsEndInterceptor();
  }

  public void compile()
    throws CompilationException
  {
    try
    {
      appendImports();

      if(mapping.peer != null)
      {
        appendClassStart("ORCollection implements java.util.Set");
        appendGetObjectsMethod();
        appendPersistMethod();
        addDeleteEntriesMethod();
        appendIsValueImmutable();
        appendInitializeObject();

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
        return;
      }

      boolean entities = javax.ejb.EJBObject.class.isAssignableFrom(mapping.getValueField().getType()) || javax.ejb.EJBLocalObject.class.isAssignableFrom(mapping.getValueField().getType());

      appendClassStart("ORSet");
      appendGetObjectsMethod();

      source.append("public void persist(DataSourceConnection connection) throws java.sql.SQLException\n{\n" +
                    "this.checkScope();\n" +
                    "if(!dirty || objects == null) return;\n");
      appendDefinePrimaryKey();
      source.append("PreparedStatement statement = connection.getCustomStatement(\"");
      source.append(getNonPrimaryKeyTable().getPreparedDeleteStatement(false), true);
      source.append("\");\n");
      getNonPrimaryKeyTable().appendPreparedSet(source, false, "statement", mapping.getPrimaryKey().getType(), new TableIteration(), "__thePrimaryKey", mapping.getPrimaryKey(), "context", true);
      source.append("statement.executeUpdate();\n" +
                    "for(int i = 0; i < objects.length; i++)\n" +
                    "if(objects[i] instanceof ChangedValue && ((ChangedValue)objects[i]).newValue != null) objects[i] = ((ChangedValue)objects[i]).newValue;\n" +
                    "clearRemoved();\n");
      appendInsertObjects();
      source.append("dirty = false;\n" +
                    "}\n\n");

      appendIsValueImmutable();

      source.append("public void notifyAddedObject(Object object)\n{\n" +
                    "this.checkScope();\n" +
                    (entities ? "com.dorbevel.server.ejb.EJBUtils.confirmAlive(object);\n" : "") +
                    getMarkOwnerDirtySource(orField) +
                    "}\n\n" +
                    "public void notifyRemovedObject(Object object)\n{\n" +
                    getMarkOwnerDirtySource(orField) +
                    "}\n" +
                    "}\n");
    }
    catch(IllegalArgumentException e)
    {
      throw new CompilationException("Error in set-mapping '" + orField.getName() + "': " + e.getMessage());
    }
  }
}
