package com.dorbevel.server.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The handle of an entity: the binding path of its home and its key. Inside the server the
 * wrapper itself is kept too; a deserialized handle finds the entity again through the home.
 */
public class EntityHandle implements Handle
{
  public String homePath;
  public Object key;
  public transient EJBObject object;

  public EntityHandle(EntityEJBObject object)
  {
    if(object instanceof EJBObject)
      this.object = (EJBObject)object;
  }

  public EJBObject getEJBObject()
    throws RemoteException
  {
    if(object == null)
    {
      try
      {
        object = getEJBObject(homePath, key, new InitialContext());
      }
      catch(NamingException e)
      {
        throw new RemoteException("Unable to look up '" + homePath + "': " + e.getMessage());
      }
    }

    return object;
  }

  /**
   * Looks the home up by path in the context and finds the entity by its key: through the home
   * itself inside the server, else through its findByPrimaryKey.
   */
  public static EJBObject getEJBObject(String homePath, Object primaryKey, Context context)
    throws RemoteException
  {
    try
    {
      Object home = context.lookup(homePath);

      if(home instanceof EntityEJBHome)
        return ((EntityEJBHome)home).getEJBObject(primaryKey);

      Method[] methods = home.getClass().getMethods();

      for(int i = 0; i < methods.length; i++)
      {
        if(methods[i].getName().equals("findByPrimaryKey") && methods[i].getParameterTypes().length == 1 &&
           (primaryKey == null || methods[i].getParameterTypes()[0].isInstance(primaryKey)))
          return (EJBObject)methods[i].invoke(home, new Object[] {primaryKey});
      }

      throw new RemoteException("'" + homePath + "' is not an entity home");
    }
    catch(NamingException e)
    {
      throw new RemoteException("Unable to look up '" + homePath + "': " + e.getMessage());
    }
    catch(InvocationTargetException e)
    {
      if(e.getTargetException() instanceof RemoteException)
        throw (RemoteException)e.getTargetException();

      throw new RemoteException("Unable to find entity " + primaryKey + " at '" + homePath + "'", e.getTargetException());
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RemoteException("Unable to find entity " + primaryKey + " at '" + homePath + "'", e);
    }
  }
}
