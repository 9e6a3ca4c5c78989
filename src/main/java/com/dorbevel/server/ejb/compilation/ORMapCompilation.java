/*
 * Writes the source of an ORMap subclass for one Map field. Its constructor captures the entity
 * context, the context's key and the current transaction. getObjects queries the field's table and
 * collects alternating map keys and values. persist deletes the owner's rows and reinserts every
 * entry with a non-null value, and clear, put and remove mark the owner's field dirty. compile
 * reads mapTable, which createTable sets, so createTable has to have run first.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.MapORMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates the ORMap of a java.util.Map field, stored as rows of (owner key, map key, value) in
 * a table of its own. A changed map marks its owner's field dirty and is written back as a whole.
 */
public class ORMapCompilation extends ORCompilation
{
  /**
   * The Map mapping of orField, cast in init; it supplies the owner key, map key and value fields.
   */
  protected MapORMapping mapMapping;
  /**
   * A view with the owner key plus the map key and value fields; every statement compile writes is
   * built from it.
   */
  protected TableView mapTable;

  public ORMapCompilation(ORCompilation slave, boolean local)
  {
    super(slave);

    this.local = local;
  }

  public boolean init()
    throws CompilationException
  {
    // A field whose mapping is not a MapORMapping throws ClassCastException here.
    mapMapping = (MapORMapping)orField.getORMapping();

    return init("ORMap");
  }

  /**
   * The view of all three parts, which the map is read, written and created through.
   */
  protected void createTable()
    throws CompilationException
  {
    List fields = new ArrayList();
    fields.add(mapMapping.getMapKeyField());
    fields.add(mapMapping.getValueField());

    mapTable = new TableView(getNonPrimaryKeyTable().getTable(), mapMapping.getPrimaryKey(), fields, false, compilation);

    try
    {
      // A failed environment setup comes out as a CompilationException carrying only the message.
      mapTable.setEnvironment(compilation.getContainer(), compilation.getSchema());
    }
    catch(InstantiationException e)
    {
      throw new CompilationException(e.getMessage());
    }

    compilation.createTable(mapTable);
  }

  public void compile()
    throws CompilationException
  {
    String valueType = valueTypeName;

    appendImports();
    // The generated _transaction keeps the transaction current when the map is constructed.
    source.append("public class " + getName() + " extends ORMap\n{\n\n" +
                  "private ApplicationServerTransaction _transaction = null;\n\n" +
                  "public " + getName() + "(DorbevelEntityContext context)\n{\n" +
                  "this.context = context;\n" +
                  "this.primaryKey = context.getPrimaryKey();\n" +
                  "_transaction = ThreadState.getCurrentState().transaction;\n" +
                  "}\n\n");

    appendGetObjectsStart();
    source.append("Flag statementCached = new Flag(false);\n PreparedStatement statement = connection.getCustomStatement(statementCached,\"");
    source.append(mapTable.getPreparedSelectStatement(true, "statement"), true);
    appendDefinePrimaryKey();
    // Binds the owner's key as the select's parameter.
    mapTable.appendPreparedSet(source, false, "statement", mapMapping.getPrimaryKey().getType(), new TableIteration(), "__thePrimaryKey", mapMapping.getPrimaryKey(), "context", true);
    source.append("ResultSet set = statement.executeQuery();\n" +
                  "while(set.next())\n{\n" +
                  "Object mapKey = null;\n" +
                  valueType + " mapValue = null;\n");

    TableIteration iteration = new TableIteration();
    EntityBeanCompilation.appendJDBCGetterMethod(local, "mapKey", source, false, "set", mapMapping.getMapKeyField(), iteration, compilation, "context", this);
    EntityBeanCompilation.appendJDBCGetterMethod(local, "mapValue", source, false, "set", mapMapping.getValueField(), iteration, compilation, "context", this);
    // Key and value are added in turn, so found holds key0, value0, key1, value1, and persist
    // later reads them pairwise as objects[i] and objects[i + 1].
    source.append("found.add(mapKey);\n" +
                  "found.add(mapValue);\n");
    appendGetObjectsEnd();

    source.append("public void persist(DataSourceConnection connection) throws java.sql.SQLException\n{\n" +
                  "if(!dirty || objects == null) return;\n");
    appendDefinePrimaryKey();
    source.append("PreparedStatement deleteStatement = connection.getCustomStatement(\"");
    // The rows are replaced as a whole: first every row of the owner key is deleted, then each
    // remaining entry is inserted.
    source.append(mapTable.getPreparedDeleteStatement(true), true);
    source.append("\");\n");
    mapTable.appendPreparedSet(source, false, "deleteStatement", mapMapping.getPrimaryKey().getType(), new TableIteration(), "__thePrimaryKey", mapMapping.getPrimaryKey(), "context", true);
    source.append("deleteStatement.executeUpdate();\n" +
                  "PreparedStatement insertStatement = connection.getCustomStatement(\"");
    source.append(mapTable.getPreparedInsertStatement(true), true);
    // A ChangedValue slot is swapped for its newValue, which is also written back into objects; a
    // null value skips the entry, so objects {k1, v1, k2, ChangedValue with null} inserts only the
    // k1 row.
    source.append("\");\n" +
                  "for(int i = 0; i < objects.length; i += 2)\n{\n" +
                  "Object value = objects[i + 1] instanceof ChangedValue ? ((ChangedValue)objects[i + 1]).newValue : objects[i + 1];\n" +
                  "if(value == null) continue;\n" +
                  "objects[i + 1] = value;\n" +
                  "Object mapKey = objects[i];\n" +
                  valueType + " mapValue = (" + valueType + ")value;\n");

    // The map key, the value and the owner key are bound in that order through one new iteration.
    iteration = new TableIteration();
    mapTable.appendPreparedSet(source, false, "insertStatement", mapMapping.getMapKeyField().getType(), iteration, "mapKey", mapMapping.getMapKeyField(), "context", true);
    mapTable.appendPreparedSet(source, false, "insertStatement", mapMapping.getValueField().getType(), iteration, "mapValue", mapMapping.getValueField(), "context", true);
    mapTable.appendPreparedSet(source, false, "insertStatement", mapMapping.getPrimaryKey().getType(), iteration, "__thePrimaryKey", mapMapping.getPrimaryKey(), "context", true);

    // The generated clear loads the entries first when none are loaded, because persist returns at
    // once on a null objects array and would then not delete the stored rows. __setDirty ignores
    // the name and sets only this map's flag.
    source.append("insertStatement.executeUpdate();\n" +
                  "}\n" +
                  "clearRemoved();\n" +
                  "dirty = false;\n" +
                  "}\n\n" +
                  "public void clear()\n{\n" +
                  "if(objects == null) objects = getObjects();\n" +
                  "super.clear();\n" +
                  ORSetCompilation.getMarkOwnerDirtySource(orField) +
                  "}\n\n" +
                  "public Object put(Object key, Object value)\n{\n" +
                  "Object previous = super.put(key, value);\n" +
                  ORSetCompilation.getMarkOwnerDirtySource(orField) +
                  "return previous;\n" +
                  "}\n\n" +
                  "public Object remove(Object key)\n{\n" +
                  "Object previous = super.remove(key);\n" +
                  ORSetCompilation.getMarkOwnerDirtySource(orField) +
                  "return previous;\n" +
                  "}\n\n" +
                  "public void __setDirty(String name)\n{\n" +
                  "dirty = true;\n" +
                  "}\n\n");

    appendIsValueImmutable();
    source.append("}\n");
  }
}
