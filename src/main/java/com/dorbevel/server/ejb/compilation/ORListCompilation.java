package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.CollectionORMapping;

/**
 * Generates the ORList of a List (or array or Vector) cmp-field stored in its own table. A changed
 * list is written back as a whole: its rows are deleted and its entries inserted.
 */
public class ORListCompilation extends ORCollectionCompilation
{
  public ORListCompilation(ORCompilation slave, boolean local)
  {
    super(slave, local);
  }

  public boolean init()
    throws CompilationException
  {
    mapping = (CollectionORMapping)orField.getORMapping();

    return init("ORList");
  }

  /**
   * A list has no pending additions to merge into the loaded entries.
   */
  public void appendGetObjectsEndInterceptor()
  {
  }

  public void compile()
    throws CompilationException
  {
    try
    {
      appendImports();
      appendClassStart("ORList");
      appendGetObjectsMethod();

      source.append("public void persist(DataSourceConnection connection) throws java.sql.SQLException\n{\n" +
                    "this.checkScope();\n" +
                    "if(!dirty) return;\n");
      appendDefinePrimaryKey();
      source.append("PreparedStatement statement = connection.getCustomStatement(\"");
      source.append(getNonPrimaryKeyTable().getPreparedDeleteStatement(false), true);
      source.append("\");\n");
      getNonPrimaryKeyTable().appendPreparedSet(source, false, "statement", mapping.getPrimaryKey().getType(), new TableIteration(), "__thePrimaryKey", mapping.getPrimaryKey(), "context", true);
      source.append("statement.executeUpdate();\n" +
                    "Object[] objects = getElements().toArray();\n");
      appendInsertObjects();
      source.append("dirty = false;\n" +
                    "}\n\n");

      appendIsValueImmutable();
      source.append("protected void markOwnerDirty()\n{\n" + ORSetCompilation.getMarkOwnerDirtySource(orField) + "}\n" +
                    "}\n");
    }
    catch(IllegalArgumentException e)
    {
      throw new CompilationException("Error in list-mapping '" + orField.getName() + "': " + e.getMessage());
    }
  }
}
