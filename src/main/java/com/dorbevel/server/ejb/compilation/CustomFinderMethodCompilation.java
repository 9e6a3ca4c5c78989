/*
 * Compiles a custom finder method on an entity home into generated Java that runs an SQL query and
 * turns each result row's primary key into a bean wrapper. createSQLQuery builds the statement
 * text from the configured orion query or, failing that, the EJB QL descriptor's SQL.
 * getQueryDecoded rewrites the ?name parameters inside it. addEJBInvocation calls createSQLQuery
 * first, then emits code in order: an optional finder-cache lookup, connection acquisition,
 * parameter binding, row reading, response building, error handling, connection release and a
 * cache store. preparedArgs, preparedStatement and definedColumnTypes carry state from query
 * building to code emission.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.FinderMethod;
import com.dorbevel.server.ejb.deployment.PrimaryKeyContext;
import com.dorbevel.server.http.JSPPageCompilation;
import com.dorbevel.util.ArraySet;
import com.dorbevel.util.CharString;
import com.dorbevel.util.ClassUtils;
import com.sun.ejb.sqlgen.SQLGenerator;
import com.sun.enterprise.deployment.EjbCMPEntityDescriptor;
import com.sun.enterprise.deployment.QueryDescriptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CustomFinderMethodCompilation extends BeanMethodCompilation
{
  protected EntityHomeCompilation compilation;
  protected FinderMethod finder;
  protected EntityBeanDescriptor bean;
  /**
   * Integer indexes of method arguments, one per prepared-statement parameter in order;
   * addEJBInvocation binds argument number preparedArgs[i] to the i-th parameter.
   */
  protected List preparedArgs = new ArrayList ();
  /**
   * Java source text of the SQL, beginning with a double quote; set by createSQLQuery.
   */
  protected String preparedStatement;
  protected String definedColumnTypes;
  protected PersistenceManagerCompilation persistenceManager;

  public CustomFinderMethodCompilation (PersistenceManagerCompilation persistenceManager, EntityHomeCompilation compilation, EntityBeanDescriptor descriptor, Method method, FinderMethod finder, boolean local)
       throws CompilationException
  {
    super (compilation, descriptor, method, true, true, null, local);

    this.persistenceManager = persistenceManager;
    this.compilation = compilation;
    bean = descriptor;
    this.finder = finder;

    synced = false;
  }

  public FinderMethod getFinder ()
  {
    return finder;
  }

  public static boolean enableEJBQL ()
  {
    return true;
  }

  /**
   * Returns a Java expression for the generated code: "true" with exclusive write access,
   * otherwise "transaction != null" if the method can run in a transaction, otherwise "false".
   */
  public String getInTransactionOrExlusiveBoolean ()
  {
    if (compilation.beanCompilation.descriptor.hasExclusiveWriteAccess ())
      return "true";
    if (canBeTransaction ())
      return "transaction != null";
    else
      return "false";
  }

  private final boolean addNonPrimaryKeyColumnsToSelectList = false;

  public void addEJBInvocation ()
       throws CompilationException
  {
    boolean oldMode = compilation.descriptor.getLockingMode () == 4;

    compilation.descriptor.getCallTimeout ();
    compilation.beanCompilation.descriptor.hasExclusiveWriteAccess ();

    // A finder returning the bean's local or remote interface yields one entity; any other return
    // type must be Collection or Enumeration, checked further down.
    boolean singleFinder = getResponseTypeName ().equals (local ? compilation.descriptor.getLocalName () : compilation.descriptor.getRemoteName ());

    // createSQLQuery must run before preparedStatement and definedColumnTypes are read below,
    // since it sets both.
    createSQLQuery ();
    finder.setSQLData (preparedStatement);

    source.append (bean.getPrimaryKeyClassName () + " key = null;\n");

    // First check cache
    String finderCacheVariable = null;
    // Caching applies only with a positive timeout. The generated code builds a cache key from all
    // arguments and consults the cache only outside a transaction. Inside one, comparationCache is
    // null and the query always runs. The "if(response == null) {" opened here is closed in the
    // block that stores into the cache.
    if (finder.getCacheTimeout () > 0)
    {
      finderCacheVariable = compilation.getFinderCacheVariable ();
      FinderCacheCompilation finderCacheCompilation = new FinderCacheCompilation (method, "FinderCache");
      finderCacheCompilation.compile ();
      // The generated cache-key class is registered with the compilation's class list alongside
      // this home.
      compilation.beanCompilation.compilation.classes.add (finderCacheCompilation);
      source.append ("FinderCache comparationCache;\n\n" +
                     "if(thread.transaction == null)\n" +
                     "{\n" +
                     "comparationCache = new " + finderCacheCompilation.getName () + "(");

      Class [] arguments = method.getParameterTypes ();
      // Arguments are passed by position, so a two-parameter finder emits "argument0, argument1".
      for (int i=0;i<arguments.length;i++)
      {
        if (i > 0)
          source.append (", ");

        source.append ("argument" + i);
      }

      source.append (");\n" +
                     "synchronized(" + finderCacheVariable + ")\n" +
                     "{\n" +
                     "com.dorbevel.server.ejb.FinderCache finderCache = (com.dorbevel.server.ejb.FinderCache)" + finderCacheVariable + ".get(comparationCache);\n" +
                     "if(finderCache != null)\n" +
                     "{\n" +
                     "response = (" + method.getReturnType ().getName () + ")finderCache.result;\n" +
                     "finderCache.lastUsed = getCurrentTime();\n" +
                     "}\n" +
                     "}\n" +
                     "}\n" +
                     "else comparationCache = null;\n" +
                     "\n" +
                     "if(response == null)\n" +
                     "{\n");
    }

    if (!singleFinder)
      source.append ("java.util.Collection collection = new ArrayList();\n");

    // Outside a transaction the connection comes from the data source container; inside one it
    // comes from the transaction. The Local variants are used when isLocal() is true.
    source.append ("\n" +
                   "DataSourceConnection connection = thread.transaction == null ? dataSourceContainer.get" + (isLocal () ? "Local" : "") + "Connection() : thread.transaction.get" + (isLocal () ? "Local" : "") + "Connection(this.dataSourceContainer);\n" +
                   "\n" +
                   "try\n" +
                   "{\n");

    // The getCustomStatement( call is left open here; the two appends that follow add
    // preparedStatement and definedColumnTypes after it.
    source.append ("Flag statementCached = new Flag(false);\n java.sql.PreparedStatement statement = connection.getCustomStatement(statementCached,");
    source.append (preparedStatement, true);
    source.append (definedColumnTypes, true);

    Class [] types = method.getParameterTypes ();
    TableIteration tableIterator = new TableIteration ();

    // Each entry binds one "?" in order. With preparedArgs [1, 0], the first placeholder gets
    // argument1 and the second gets argument0. A throwaway field named by the position i is
    // initialised with the argument's type so the table can emit the matching JDBC setter.
    for (int i=0;i<preparedArgs.size ();i++)
    {
      int number = ((Integer)preparedArgs.get (i)).intValue ();

      ContainerManagedField field = new ContainerManagedField (null, compilation.beanCompilation.descriptor, String.valueOf (i));
      try
      {
        field.init (compilation.beanCompilation.container, compilation.beanCompilation.schema, null, types[number]);
      }
      catch (InstantiationException e)
      {
        throw new CompilationException (e.getMessage ());
      }
      persistenceManager.table.appendPreparedSet (source, true, "statement", types[number], tableIterator, "argument" + number, field, "wrapper.context", true) ;
    }

    source.append ("\njava.sql.ResultSet set = statement.executeQuery();\n\n");

    // For a single-entity finder, no row yields ObjectNotFoundException in methodException.
    // Outside a transaction the connection is released, and it is nulled either way so the final
    // release is skipped. Otherwise only the first row is read.
    if (singleFinder)
    {
      source.append ("if(!set.next())\n" +
                     "{\n" +
                     "methodException = new javax.ejb.ObjectNotFoundException();\n");

      if (canBeTransaction ())
        source.append ("if(transaction == null) connection.release();\n");
      else
        source.append ("if(thread.transaction == null) connection.release();\n");

      source.append ("connection = null;\n" +
                     "}\n" +
                     "else\n" +
                     "{\n");
    }
    else
      source.append ("while(set.next())\n{\n");

    TableIteration getterTableIteration = new TableIteration ();

    source.append ("\n");

    // A compound key, with no single key field and no automatic identity, is instantiated and
    // filled property by property from the row. Otherwise the single key column is read into
    // tempKey and converted to the primary key class.
    if (bean.getPrimaryKeyField () == null && !bean.isAutomaticIdentity ())
    {
      source.append ("key = new " + bean.getPrimaryKeyClassName () + "();\n");

      Set set2 = bean.getPrimaryKey ().getPropertyFields ();
      for (Iterator iterator = set2.iterator(); iterator.hasNext();)
      {
        ContainerManagedField field = (ContainerManagedField)iterator.next ();
        EntityBeanCompilation.appendJDBCGetterMethod (local, "key." + field.getName (),
                                                      source, true, "set", field, getterTableIteration, compilation.beanCompilation, local ? "localWrapper.context" : "remoteWrapper.context", !finder.isPartial (), null);
      }
    }
    else
    {
      source.append (ClassUtils.getSourceNotation (bean.getPrimaryKey ().getType (), 0) + " tempKey;\n");

      EntityBeanCompilation.appendJDBCGetterMethod (local, "tempKey", source, true, "set", bean.getPrimaryKey (), getterTableIteration, compilation.beanCompilation, local ? "localWrapper.context" : "remoteWrapper.context", !finder.isPartial (), null);
      source.append ("key = " + ClassUtils.getConvertSource ("tempKey", bean.getPrimaryKey ().getType (), compilation.descriptor.getPrimaryKeyClass ()));
      source.append (";\n");
    }

    // Names the transaction passed to getWrapperByPK in generated code; methods that cannot be
    // transactional pass null.
    String myTx;
    if (canBeTransaction ())
      myTx = "transaction";
    else
      myTx = "null";

    if (!getResponseTypeName ().equals ("java.util.Collection") &&
        !getResponseTypeName ().equals ("java.util.Enumeration"))
      source.append ("response = (" + compilation.beanCompilation.getName () + ")getWrapperByPK(" + myTx + ", key);\n");
    else
      source.append ("collection.add(getWrapperByPK(" + myTx + ", key));\n");

    if (singleFinder)
    {
      // The response is already set, but a second matching row replaces the outcome with a
      // FinderException.
      source.append ("if(set.next()) methodException = new javax.ejb.FinderException(\"Single object finder query matched more than one entity\");\n");
    }

    // Closes either the single-row else block or the while loop over rows.
    source.append ("}\n");

    // Any multi-result return type other than Collection or Enumeration stops compilation.
    if (!singleFinder)
    {
      if (getResponseTypeName ().equals ("java.util.Collection"))
        source.append ("response = collection;\n");
      else if (getResponseTypeName ().equals ("java.util.Enumeration"))
        source.append ("response = new com.dorbevel.util.CollectionEnumeration(collection);\n");
      else
        throw new CompilationException ("Unknown return-type for custom finder method: " + getResponseTypeName ());
    }

    // Closes the generated try block.
    source.append ("}\n");

    // On SQL failure, the handler rolls back, logs, and closes the connection when no transaction
    // owns it. It then nulls the connection so the trailing release is skipped, and reports an
    // EJBException for local calls or a remote exception otherwise.
    source.append ("catch(java.sql.SQLException e)\n");
    source.append ("{\n" +
                   BeanMethodCompilation.getRollbackTransaction ("\"Database error: \" + e", "e") +
                   "log(\"Database Error\", e);\n" +
                   "if(thread.transaction == null && connection != null) connection.close(true);\n" +
                   "connection = null;\n" +
                   "methodException = new " + (isLocal () ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Database error: \" + e.getMessage(), e);\n" +
                   "}\n");

    source.append ("catch(java.lang.Throwable t)\n");
    source.append ("{\n" +
                   "log(t);\n" +
                   BeanMethodCompilation.getRollbackTransaction ("\"Internal error: \" + t", "t") +
                   "if(thread.transaction == null && connection != null) connection.close(true);\n" +
                   "connection = null;\n" +
                   "methodException = t;\n" +
                   "}\n" +
                   "\n" +
                   "if(thread.transaction == null && connection != null) connection.release();\n");

    // Closes "if(response == null)" and stores the result only when no transaction is active and
    // no exception occurred; this is the same condition under which comparationCache was created.
    if (finderCacheVariable != null)
    {
      source.append ("}\n" +
                     "\n" +
                     "if(thread.transaction == null && methodException == null)\n" +
                     "{\n" +
                     "synchronized(" + finderCacheVariable + ")\n" +
                     "{\n" +
                     "comparationCache.result = response;\n" +
                     "comparationCache.lastUsed = getCurrentTime();\n" +
                     finderCacheVariable + ".put(comparationCache, comparationCache);\n" +
                     "}\n" +
                     "}\n");
    }
  }

  public void createSQLQuery ()
       throws CompilationException
  {
    StringBuffer locPrepStatement = new StringBuffer ();
    // The primary key is placed first in the field set used to define column types.
    Set newSet = new ArraySet (persistenceManager.table.getFields ());
    ((ArraySet)newSet).add (0, compilation.beanCompilation.descriptor.getPrimaryKey ());
    persistenceManager.table.getDefinedColumnTypes (locPrepStatement, false, "statement", newSet);
    definedColumnTypes = locPrepStatement.toString ();

    StringBuffer query = new StringBuffer ();
    // The statement is built as Java source, so it starts with a double quote. With key column id
    // and table T it reads "select id from T, without a closing quote here.
    query.append ("\"select ");

    // The finder query is either the configured orion query or, if none is
    // configured, the SQL generated from the EJB QL query descriptor.
    String finderQuery = finder.getOrionQuery();

    // Without an orion query, the SQL generated from the EJB QL descriptor for this method is
    // used, and that descriptor is recorded on the finder.
    if (finderQuery == null)
    {
      QueryDescriptor qd=((EjbCMPEntityDescriptor)this.bean.getEjbqlDescriptor()).getPersistenceDescriptor().getQueryFor(this.method);
      if (qd != null)
      {
        this.finder.setQueryDescriptor(qd);
        finderQuery=qd.getSQLAsPrintableString();
      }
    }

    // A query holding the generator's object token has its select list spliced in by SQLGenerator
    // instead of being decoded here.
    boolean isTransformed = ((finderQuery != null) && SQLGenerator.isQueryWithObjectToken(finderQuery));

    // Tracing prints only transformed queries, and only when the ejbql.trace system property
    // equals "true" in any letter case.
    if (isTransformed
        && System.getProperty("ejbql.trace", "false").equalsIgnoreCase("true"))
    {
      System.out.println("-- finderQuery: " + finderQuery);
    }

     TableIteration tableIteration = new TableIteration ();

     StringBuffer selectListItems = new StringBuffer();

    // The select list holds only primary key columns, since rows are turned into wrappers by key.
    compilation.beanCompilation.descriptor.getPrimaryKey ().appendFieldNames(selectListItems, tableIteration, 0, !isTransformed);
    query.append(selectListItems.toString());

    query.append(" from ");
    query.append (bean.getTableName (true));

    StringBuffer locPreparedStatement = new StringBuffer();
    locPreparedStatement.append (query.toString());

    // With no query, or an empty one, the statement stays "select key columns from table" and
    // matches every row.
    if (finderQuery != null && finderQuery.length () > 0)
    {
      // The spliced query replaces the whole statement and marks the finder partial. Its
      // parameters are then set up by OrionQueryParameter.makeParametersForQLFinder.
      if (isTransformed)
      {
        // the object token is handled by the SQL generator
        String assembledQuery = SQLGenerator.spliceSelectList(finderQuery, selectListItems.toString());

          finder.setPartial (true);
          locPreparedStatement = new StringBuffer();
          locPreparedStatement.append ("\"");
          locPreparedStatement.append(assembledQuery);
          OrionQueryParameter.makeParametersForQLFinder(this);
      }
      else
      {
      // a full select statement replaces the generated select clause
      if (finderQuery.toLowerCase ().startsWith ("select ") || !finder.isPartial ())
      {
        finder.setPartial (false);
        locPreparedStatement = new StringBuffer();
        locPreparedStatement.append ("\"");
      }
      else
        if (finderQuery.toLowerCase ().startsWith ("order "))
          locPreparedStatement.append (" ");
        else
          locPreparedStatement.append (" where ");

      getQueryDecoded (locPreparedStatement);
      }
    }
    preparedStatement = locPreparedStatement.toString();
  }

  // Decodes the orion query of the finder ('$' parameters as '?') into the buffer
  public void getQueryDecoded (StringBuffer preparedStatement)
       throws CompilationException
  {
    // "$" markers become "?" before decoding, so "name = $1" is scanned as a "?" followed by the
    // name "1".
    String query = JSPPageCompilation.javaSourceEncode (new CharString (finder.getOrionQuery ().replace ( '$', '?'))).toString ();
    getQueryDecoded (preparedStatement, query);
  }

  /**
   * Scans the query for "?", copying the text between markers unchanged. Each name that follows is
   * made of identifier characters other than parentheses, plus "." and "@". The name is then
   * replaced by a bare "?" for an argument with a positive ID, by column names for a field, or by
   * a table name. "?a = ?b" and "?a != ?b" become a comparison emitted by one of the fields.
   */
  public void getQueryDecoded (StringBuffer preparedStatement, String query)
       throws CompilationException
  {
    int pos = 0;
    int found = 0;

    PrimaryKeyContext equalsContext = null;
    ContainerManagedField equalsField = null;

    while (pos < query.length ())
    {
      found = query.indexOf ('?', pos);

      if (found < 0)
      {
        preparedStatement.append (query.substring (pos));
        pos = query.length ();
        continue;
      }

      preparedStatement.append (query.substring (pos, found));
      found++;

      // read the parameter name following the '?'
      for (pos = found; pos < query.length () && (Character.isJavaIdentifierPart (query.charAt (pos)) && query.charAt (pos) != '(' && query.charAt (pos) != ')' || query.charAt (pos) == '.' || query.charAt (pos) == '@'); pos++)
        ;

      // A "?" with no name after it, such as "x = ? and", is rejected.
      if (pos == found)
        throw new CompilationException ("Standalone ? found in finder query");

      String var = query.substring (found, pos);

      // "?@fields" expands to the primary key column names followed by every table field's column
      // names.
      if (var.equals ("@fields"))
      {
        Iterator iterator = persistenceManager.table.getFields ().iterator ();
        TableIteration tableIteration = new TableIteration ();
        compilation.beanCompilation.descriptor.getPrimaryKey ().appendFieldNames (preparedStatement, tableIteration, 0, true);
        while (iterator.hasNext ())
          ((ContainerManagedField)iterator.next ()).appendFieldNames (preparedStatement, tableIteration, 0, true);
        continue;
      }

      OrionQueryParameter parameter;
      int searchPos;
      try
      {
        parameter = new OrionQueryParameter (var, this);
        searchPos = pos;
      }
      catch (CompilationException e)
      {
        throw new CompilationException (e.getMessage () + " at column " + pos + " in query '" + query + "'");
      }

      // look for a comparison of the form ?a = ?b or ?a != ?b
      for (; searchPos < query.length () && (query.charAt (searchPos) == ' ' || query.charAt (searchPos) == '\t' || query.charAt (searchPos) == '\n' || query.charAt (searchPos) == '\r' || query.charAt (searchPos) == '!'); searchPos++)
        ;

      boolean notEquals = false;
      if (searchPos < query.length () && query.charAt (searchPos) == '=')
      {
        // "!=" is recognised only when "!" sits directly before "="; "! =" counts as plain
        // equality.
        notEquals = query.charAt (searchPos - 1) == '!';
        searchPos++;

        for (; searchPos < query.length () && (query.charAt (searchPos) == ' ' || query.charAt (searchPos) == '\t' || query.charAt (searchPos) == '\n' || query.charAt (searchPos) == '\r'); searchPos++)
          ;

        if (searchPos < query.length () && query.charAt (searchPos) == '?')
        {
          searchPos++;
          pos = searchPos;
          int startPos = searchPos;

          // The right-hand name follows the same rule as before, except that "@" is not accepted.
          for (; pos < query.length () && (Character.isJavaIdentifierPart (query.charAt (pos)) && query.charAt (pos) != '(' && query.charAt (pos) != ')' || query.charAt (pos) == '.'); pos++)
            ;

          OrionQueryParameter other = new OrionQueryParameter (query.substring (startPos, pos), this);

          // A side with no positive argument ID and no field is compared through its context's
          // primary key.
          if (parameter.queryParameterID < 1 && parameter.field == null)
            parameter.field = parameter.context.getPrimaryKey ();
          if (other.queryParameterID < 1 && other.field == null)
            other.field = other.context.getPrimaryKey ();

          if (parameter.field == null && other.field == null)
            throw new CompilationException ("Cannot compare finder method argument to finder method argument");

          try
          {
            // Whichever side has a field emits the comparison, given the other side, the operator
            // and !notEquals.
            if (parameter.field == null)
            {
              other.field.appendComparation (preparedStatement, parameter.field, true, notEquals ? "!=" : "=", null, !notEquals);
              continue;
            }
            parameter.field.appendComparation (preparedStatement, other.field, true, notEquals ? "!=" : "=", null, !notEquals);
            continue;
          }
          catch (CompilationException e)
          {
            throw new CompilationException (e.getMessage () + " at column " + pos + " in query '" + query + "'");
          }
        }
      }

      // Reached when no "= ?name" follows. Positive IDs stand for method arguments and become a
      // JDBC placeholder.
      if (parameter.queryParameterID > 0)
      {
        preparedStatement.append ("?");
        continue;
      }

      if (parameter.field != null)
      {
        parameter.field.appendFieldNames (preparedStatement, new TableIteration (), 0, true);
        continue;
      }

      // A parameter naming neither an argument nor a field is written as its context's table name.
      preparedStatement.append (parameter.context.getTableName ());
    }
  }

  public String getWrapperReturnName ()
  {
    // A remote finder on a bean compiled with local support returns the wrapper's remote object
    // cast to the remote interface; otherwise the wrapper itself.
    if (!local && compilation.beanCompilation.local)
      return "(" + compilation.descriptor.getRemoteName () + ")wrapper.__getRemoteObject()";
    else
      return "wrapper";
  }
}
