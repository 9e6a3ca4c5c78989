/*
 * Generates the source of an ORCollection class that stores a collection-valued field as rows
 * pairing each value with the owner's primary key. init reads the collection mapping, and compile,
 * allowed only once, then emits the class pieces in a fixed order. The generated persist walks the
 * objects array: a ChangedValue with no new value deletes the old value's rows, and one with no
 * old value inserts the new one. Pending added objects are inserted only when objects is null. For
 * the bi-directional one-to-many slave side, persist emits no SQL and only folds changes into
 * memory.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.CollectionORMapping;

import java.util.Iterator;

public class ORCollectionCompilation extends ORCompilation
{
  /**
   * Set by init, which therefore has to run before compile or createTable.
   */
  protected CollectionORMapping mapping;

  private boolean compiled;

  /**
   * Without the flag, the collection compilation is local.
   */
  public ORCollectionCompilation(ORCompilation compilation)
  {
    super(compilation);

    this.local = true;
  }

  public ORCollectionCompilation(ORCompilation compilation, boolean local)
  {
    super(compilation);

    this.local = local;
  }
  
  public ORCollectionCompilation()
  {
  }
  
  public boolean init() throws CompilationException {
    // Throws ClassCastException if the field's mapping is not a collection mapping.
    mapping = (CollectionORMapping)orField.getORMapping();
    
    return super.init("ORCollection");
  }
  
  protected void createTable() throws CompilationException
  {
    // Slave sides of many-to-many and bi-directional one-to-many mappings create no table here.
    if(!mapping.isManyToManySlave() && !mapping.isOneToManyBiSlave())
      compilation.createTable(getNonPrimaryKeyTable());
  }

  /**
   * Merges values still pending in added into the found results and clears added, so a read sees
   * objects not yet persisted.
   */
  public void appendGetObjectsEndInterceptor()
  {
    source.append("if(this.added != null)\n" +
      "{\n" +
      "found.addAll(java.util.Arrays.asList(this.added));\n" +
      "added = null;\n" +
      "}\n");
  }

  public void compile() throws CompilationException
  {
    // A second compile would append a second class to the same buffer, so it is rejected.
    if(compiled)
      throw new InternalError("Already compiled");

    compiled = true;

    try
    {
      appendImports();
      appendClassStart("ORCollection");

      appendGetObjectsMethod();

      appendPersistMethod();

      addDeleteEntriesMethod();
    
      appendIsValueImmutable();
    
      appendInitializeObject();
    
      source.append("}\n"); // class

    }
    catch(IllegalArgumentException e)
    {
      // Mapping problems reported as IllegalArgumentException during generation become a
      // CompilationException naming the field.
      throw new CompilationException("Error in collection-mapping '" + orField.getName() + "': " + e.getMessage());
    }
  }

  public void appendPersistMethod() throws CompilationException
  {
    source.append("public void persist(DataSourceConnection connection) throws java.sql.SQLException\n" +
      "{\n" +
      "this.checkScope();\n");
      
      // Slave side: each ChangedValue with a non-null new value is replaced by that value,
      // removals are dropped by clearRemoved, and the generated method returns without any SQL.
      // The generator also returns here so no further method text is appended.
      if(mapping.isOneToManyBiSlave())
      {
        source.append("if(this.objects != null)\n" +
          "{\n" + 
          "int length = objects.length;\n" + 
          "for(int i = 0; i < objects.length; i++)\n" + 
          "{\n" +
          "if(!(objects[i] instanceof ChangedValue))\n" +
          "continue;\n\n" + 
          
          "ChangedValue change = (ChangedValue)objects[i];\n" +
          valueTypeName + " value = (" + valueTypeName + ")change.newValue;\n" + 
          
          "\n" +
          
          "if(value != null)\n" + 
          "{\n" +
          "objects[i] = value;\n" +
          "}\n" + 
          "}\n" + 
          "clearRemoved();\n" + 
          "}\n" +
          
          "dirty = false;\n" +
          "return;\n" +
          "}\n\n");
            
        return;
      }
      
      source.append("try\n{\n");

      source.append("if(this.objects != null)\n" +
        "{\n");

      // Must precede the statement bindings below, which read the owner key as __thePrimaryKey.
      appendDefinePrimaryKey();

      source.append(
        "PreparedStatement deleteStatement = connection.getCustomStatement(\"");
      source.append(nonPrimaryKeyTable.getPreparedDeleteStatement(false, true), true);
      source.append("\");\n");

      source.append(
        "PreparedStatement insertStatement = connection.getCustomStatement(\"");
      source.append(nonPrimaryKeyTable.getPreparedInsertStatement(false), true);
      source.append("\");\n");

      source.append("int length = objects.length;\n" +
        "for(int i = 0; i < objects.length; i++)\n{\n" +
        "if(!(objects[i] instanceof ChangedValue))\n" +
        "continue;\n\n" +

        "ChangedValue change = (ChangedValue)objects[i];\n");

      source.append(valueTypeName + " value = (" + valueTypeName + ")change.newValue;\n");

      // A null new value means the entry was removed, so the old value is what gets deleted.
      source.append("\n" +
        "if(value == null)\n" +
        "{\n" +
        "value = (" + valueTypeName +")change.oldValue;\n");

      // Do deletion

      TableIteration deleteIteration = new TableIteration();

      // Binds every primary-key column of the key table except the owner key, then binds the owner
      // key last. Each statement gets its own TableIteration, so its binding sequence starts
      // fresh.
      Iterator iterator = getPrimaryKeysTable().getPrimaryKey().getPropertyFields().iterator();
      while(iterator.hasNext())
      {
        Object field = iterator.next();
            if(field != mapping.getPrimaryKey())
              getPrimaryKeysTable().appendPreparedSet(source, false, "deleteStatement", mapping.getValueField().getType(), deleteIteration, "value", mapping.getValueField(), "context", true);
      }

      getPrimaryKeysTable().appendPreparedSet(source, false, "deleteStatement", mapping.getPrimaryKey().getType(), deleteIteration, "__thePrimaryKey", mapping.getPrimaryKey(), "context", true);

      // The delete removes every row holding this value, so surplus rows are re-inserted to delete
      // just one occurrence. Example: a value stored 3 times gives deleteResult 3; the loop runs
      // for 2 and 1, re-inserting 2 rows.
      source.append(
        "int deleteResult = deleteStatement.executeUpdate();\n\n" +
        "if(deleteResult > 1)\n" +
        "{\n" +
        "while(--deleteResult > 0)\n{\n");

      TableIteration insertIteration = new TableIteration();

      getNonPrimaryKeyTable().appendPreparedSet(source, false, "insertStatement", mapping.getValueField().getType(), insertIteration, "value", mapping.getValueField(), "context", true);

      getNonPrimaryKeyTable().appendPreparedSet(source, false, "insertStatement", mapping.getPrimaryKey().getType(), insertIteration, "__thePrimaryKey", mapping.getPrimaryKey(), "context", true);

      // The removed slot stays a ChangedValue, so clearRemoved drops it. An added value's
      // ChangedValue is replaced by its plain value once the database matches it.
      source.append(
        "insertStatement.executeUpdate();\n" +
        "}\n" +
        "}\n" +
        "}\n" +
        "else if(change.oldValue == null)\n" +
        "{\n");

      insertIteration = new TableIteration();

      getNonPrimaryKeyTable().appendPreparedSet(source, false, "insertStatement", mapping.getValueField().getType(), insertIteration, "value", mapping.getValueField(), "context", true);

      getNonPrimaryKeyTable().appendPreparedSet(source, false, "insertStatement", mapping.getPrimaryKey().getType(), insertIteration, "__thePrimaryKey", mapping.getPrimaryKey(), "context", true);

      source.append(
        "insertStatement.executeUpdate();\n" +
        "objects[i] = value;\n" +
        "}\n" +
        "}\n" +
        "clearRemoved();\n" +
        "}\n");

      // Do insertion
      source.append(
        "else if(this.added != null)\n" +
        "{\n" +
        "Object[] objects = (Object[])this.added;\n");

      appendDefinePrimaryKey();

      appendInsertObjects();

      // The finally clears dirty and added even when a catch from getCatches handles an
      // SQLException.
      source.append(
        "}\n" + // end if
        "}\n" +
        getCatches() +
        "finally\n" +
        "{\n" +
        "dirty = false;\n" +
        "added = null;\n" +
        "}\n" +
        "}\n" +
        "\n"); // end method

  }
}
