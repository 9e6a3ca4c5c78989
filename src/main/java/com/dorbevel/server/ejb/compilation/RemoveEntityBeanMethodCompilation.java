/*
 * Generates the source for an entity bean's remove method. The public method wraps a call to a
 * separate __removeCore method inside the method and transaction wrappers. The core is written
 * into a second buffer, which is appended after the wrapper's end. The generated core runs
 * ejbRemove and, for container-managed beans, deletes the row with a prepared statement bound from
 * the primary key. It also cascades removal to related beans and clears relation fields. A finally
 * block then releases the wrapper and context and removes the instance, in a way chosen by the
 * locking mode.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.MapORMapping;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;
import java.util.Iterator;

public class RemoveEntityBeanMethodCompilation extends EntityBeanMethodCompilation
{
  /**
   * These three fields hold source expressions for the home, the wrapper and the wrapper field, on
   * the local or the remote side depending on the constructor flag.
   */
  String quickHome;
  String quickWrapper;
  String wrapperField;

  /**
   * While the core method is generated, the user-transaction expression names the core's
   * isUserTransaction parameter instead of the base class expression.
   */
  private boolean useSuperUserTransaction = true;

  static Class collectionClass;
  static Class setClass;

  public RemoveEntityBeanMethodCompilation(EntityBeanCompilation bean, Method method, boolean local)
    throws CompilationException
  {
    super(bean, method, "ejbRemove", local);
    
    if(local)
    {
      quickHome = "((EntityEJBHome)context.localHome)";
      quickWrapper = "((EntityEJBObject)context.localWrapper)";
      wrapperField = "context.localWrapper";
    }
    else
    {
      quickHome = "((EntityEJBHome)context.remoteHome)";
      quickWrapper = "((EntityEJBObject)context.remoteWrapper)";
      wrapperField = "context.remoteWrapper";
    }
  }

  public String getIsUserTransactionExpression() 
  {
    if(useSuperUserTransaction)
      return super.getIsUserTransactionExpression();
    else
      return "isUserTransaction";
  }  

  public void compile() 
    throws CompilationException
  {
    // Locking mode 4 selects a finally block that synchronizes on the home's instances and calls
    // removeInstance, instead of removePKPool.
    boolean oldMode = compilation.descriptor.getLockingMode() == 4;

    if(compilation.getEntityBeanDescriptor().isContainerManaged())
    {
      // Writes the delete SQL into the generated code as a comment.
      source.append("// ");
      source.append(compilation.persistenceManagerCompilation.table.getPreparedDeleteStatement(false), true);
      source.append("\n");
    }
    
    addMethodWrapperStart();
    addTransactionWrapperStart(true);
    // The wrapper passes the base class's user-transaction expression, evaluated in the wrapper's
    // scope, as the core's isUserTransaction argument.
    source.append("methodException = __removeCore(thread, methodException, " + super.getIsUserTransactionExpression() + ");\n");
    ByteString newSource = new ByteString(200);
    ByteString originalSource = source;
    // Everything appended from here on goes into newSource until originalSource is restored, so
    // __removeCore ends up as a separate method after the wrapper.
    source = newSource;

    useSuperUserTransaction = false;

    source.append("\npublic Throwable __removeCore(ThreadState thread, Throwable methodException, boolean isUserTransaction) throws javax.ejb.RemoveException" + ((local) ? "" : ", java.rmi.RemoteException") + "\n");
    source.append("{\n");
    source.append("long ctoken = 0;\n");
    addCreateStateKeepers(); 
    addEJBInvocation(false);
    // If ejbRemove failed, the generated code clears the wrapper, releases the context and returns
    // the exception without touching the database.
    source.append("if(methodException != null)\n{\n");
    source.append(wrapperField+" = null;\n");
    source.append(quickHome+".releaseContextInstance(this.context);\n");
    source.append("return methodException;\n");
    source.append("}\n");
    source.append("try\n{\n");

    TableIteration tableIteration = new TableIteration();

    if(compilation.getEntityBeanDescriptor().isContainerManaged())
    {
	// Outside a transaction the connection comes from the home's data source container; inside one
	// it comes from the transaction. The generated finally block closes only a connection taken
	// outside a transaction.
	source.append("DataSourceConnection connection = thread.transaction == null ? "+quickHome+".dataSourceContainer.get" + (isLocal() ? "Local" : "") +"Connection() : thread.transaction.get" + (isLocal() ? "Local" : "") +"Connection("+quickHome+".dataSourceContainer);\n");
	source.append("try\n{\n");
	source.append("if(object != null)\n{\n");
      source.append("PreparedStatement statement = connection.getCustomStatement(\"");
      source.append(compilation.persistenceManagerCompilation.table.getPreparedDeleteStatement(false), true);
      source.append("\");\n");

      // With no single primary key field and no automatic identity, each property field of the
      // compound key is bound from this.__<name>. Otherwise the single key field is bound from
      // this.primaryKey, converted to that field's type.
      if(compilation.getEntityBeanDescriptor().getPrimaryKeyField() == null && (!compilation.getEntityBeanDescriptor().isAutomaticIdentity()))
      {
	  Iterator pfs = compilation.descriptor.getPrimaryKey().getPropertyFields().iterator();
	  
	  while (pfs.hasNext())
	  {
	      ContainerManagedField field = (ContainerManagedField)pfs.next();
	      compilation.persistenceManagerCompilation.table.appendPreparedSet(source, false, "statement", field.getType(), tableIteration, "this.__" + field.getName(), field, "context", true);
	  }
      }
      else
      {
	  ContainerManagedField mainField = compilation.getEntityBeanDescriptor().getPrimaryKey();
	  
	  try
	  {
	      compilation.persistenceManagerCompilation.table.appendPreparedSet(source, false, "statement", mainField.getType(), tableIteration, ClassUtils.getConvertSource("this.primaryKey", compilation.descriptor.getPrimaryKeyClass(), mainField.getType()), mainField, "context", true);
	  }
	  catch(IllegalArgumentException e)
	  {
	      // A failed key conversion is reported as a compilation error that names the mismatched
	      // types.
	      throw new CompilationException("Incompatible type for prim-key-class and the type of the specified primkey-field: " + e.getMessage());
	  }
      };
      // If no row is updated, the generated code records a RemoveException in methodException and
      // returns it rather than throwing it.
      source.append("if(statement.executeUpdate() < 1)\n{\nmethodException = new javax.ejb.RemoveException(\"No such entity: \" + this.getPrimaryKey());\n}\n");
	source.append("}\n");
      source.append("if(object != null && methodException == null) {\n");

      Iterator fields = compilation.getEntityBeanDescriptor ().getContainerManagedFields().iterator();

      while(fields.hasNext())
      {
	  ContainerManagedField field = (ContainerManagedField)fields.next();

	  // For fields with a peer: cascade-delete fields with a non-map OR mapping are deleted
	  // through EJBUtils.deleteOR, and map mappings emit nothing. Cascade-delete fields with no
	  // mapping have their referenced EJB object removed, and fields in a non-cascading relation
	  // are reset to an empty collection, an empty set or null.
	  if(field.getPeer() != null)
	  {
	      if(field.getPeer().isCascadeDelete())
	      {
		  if(field.getORMapping() != null)
		  {
		      if(field.getORMapping() instanceof MapORMapping)
		      {
		      }
		      else
		      {
			  source.append("if(object.").append(field.getName()).append(" == null)\n");
			  source.append("object.").append(field.getName()).append(" = new ").append(field.getORMapping().getWrapperName()).append("(context);\n");		
			  source.append("com.dorbevel.server.ejb.EJBUtils.deleteOR(object.").append(field.getName()).append(", true);\n\n");
		      }

		  }
		  else
		  {
		      source.append("if(object != null && object." + field.getName() + " != null)\n");
		      source.append("{\n");
		      source.append("try\n");
		      source.append("{\n");
		      source.append("com.dorbevel.server.ejb.EntityEJBObject cascadeRemove = (com.dorbevel.server.ejb.EntityEJBObject)object." + field.getName() + ";\n");
		      // The field is set to null before __removeIfAlive is called on the saved reference.
		      source.append("object." + field.getName() + " = null;\n");		
		      source.append("cascadeRemove.__removeIfAlive();\n");
		      source.append("}\n");
                      source.append ("catch(java.rmi.RemoteException e)\n{\n");
		      // Each exception from the cascaded removal is handled by the code that
		      // getLogAndRollbackCode returns.
		      source.append(getLogAndRollbackCode("e", true));
		      source.append ("}\n");
                      source.append ("catch(javax.ejb.EJBException e)\n{\n");
		      source.append(getLogAndRollbackCode("e", true));
		      source.append ("}\n");
                      source.append ("catch(javax.ejb.RemoveException e)\n{\n");
		      source.append(getLogAndRollbackCode("e", true));
		      source.append ("}\n");
		      source.append("}\n");
		  }       
	      }
	      else if(field.getPeer().getRelation() != null)
	      {
		  String emptyType;

		  if(field.getType() == (collectionClass == null ? (collectionClass = classForName("java.util.Collection")) : collectionClass))
		      emptyType = "java.util.Collections.EMPTY_LIST";
		  else if(field.getType() == (setClass == null ? (setClass = classForName("java.util.Set")) : setClass))
		  {
		      emptyType = null;

		      try
		      {
			  Class c = Class.forName("java.util.Collections");
			  
			  // getField throws NoSuchFieldException rather than returning null, so a missing
			  // EMPTY_SET reaches the catch and falls back to a new HashSet.
			  if(c.getField("EMPTY_SET") == null)
			      emptyType = "new java.util.HashSet()";
			  else
			      emptyType = "java.util.Collections.EMPTY_SET";
		      }
		      catch(Throwable t)
		      {
			  emptyType = "new java.util.HashSet()";
		      }
		  }
		  else
		      emptyType = "null";
		  
		  source.append("if(object != null) object.__core__set").append(field.getName() + "(" + emptyType + ");\n");
	      };
	  }

	  // appendPreparedSet is called for every container-managed field, peer or not, with false as
	  // its last argument, while the key binding above passes true.
	  compilation.persistenceManagerCompilation.table.appendPreparedSet(source, false, "statement", field.getType(), tableIteration, "object." + field.getName(), field, "context", false);
      }
      source.append("}\n");
      source.append("}\n");
      source.append("catch(SQLException e) {\n");
      source.append(getLogAndRollbackCode("e", true));
      // An SQL error becomes an EJBException for local calls and an OrionRemoteException for
      // remote ones, with the original exception kept as the cause.
      source.append("methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Database error: \" + e.getMessage(), e);\n");
      source.append("}\n");
      source.append("finally\n{\n");
	source.append("if(thread.transaction == null)\n{\n");
      source.append ("").append("connection.close(true);\n");
      source.append ("connection = null;\n");
      source.append ("}\n");

      // This line is inside the generated finally block, so setLazy(true) runs whether the delete
      // succeeded or failed.
      source.append("this.setLazy(true);\n");
      source.append("}\n");
    }
    
    source.append("}\n");
    source.append("finally\n{\n");
    
    if(oldMode)
    {
	source.append("synchronized(" + quickHome + ".instances)\n");
	source.append("{\n");
    }
    source.append("this." + wrapperField + "= null;\n");  
    source.append("if(this.object != null)\n");
    source.append("{\n");
    
    // The context instance is released to the home only when the removal succeeded.
    source.append("if(methodException == null) " + quickHome + ".releaseContextInstance(this.context);\n");
    
    source.append("this.object = null;\n");
    
    if(oldMode)
    {
	source.append(quickHome + ".removeInstance(this);\n");
	source.append("}\n");
    }
    else
    {
      
      // In other locking modes, removePKPool is called on the home cast to DBEntityEJBHome, with
      // RemoteException conversion chosen by the local flag.
      source.append(ClassCompilation.convertRemoteException ("((DBEntityEJBHome)" + quickHome + ").removePKPool(this)", local));
    }    
    source.append("}\n");
    source.append("}\n");
    source.append("return methodException;\n}\n");

    // Restores the normal expression and the original buffer before the wrappers are closed, so
    // the wrapper end goes into the original buffer and the core method follows it.
    useSuperUserTransaction = true;

    source = originalSource;
    addTransactionWrapperEnd(true);
    addMethodWrapperEnd();
    source.append(newSource);
  }

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError for the lazily cached Collection
   * and Set lookups.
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
