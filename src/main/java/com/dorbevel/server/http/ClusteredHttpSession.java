/*
 * Mirrors an HTTP session's changes to the other nodes through a ClusteredHttpService, the
 * manager. Attribute, user and timeout setters update local state and send the change to the
 * manager. getAttribute turns values that arrived from the cluster into live objects on first
 * read: header-prefixed byte arrays and stateful session bean references. The resolved value is
 * stored back without a further update. beginRequest and endRequest track whether a request only
 * read the session, so that only the last-access time is sent. Timeout has two stages: the first
 * expiry check publishes the access time, and only a second check with no access in between lets
 * the session be destroyed.
 */
package com.dorbevel.server.http;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ejb.EJBInputStream;
import com.dorbevel.server.ejb.SessionBeanReferenceHolder;
import com.dorbevel.server.ejb.StatefulSessionContext;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.server.ejb.StatefulSessionObjectInfo;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.Remote;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.NamingException;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;

public class ClusteredHttpSession extends DorbevelHttpSession
{
  public static final long serialVersionUID = 5676799332747648089L;
  
  /**
   * Not serialized; readObject recovers it from the stream's application, and the protected
   * constructor takes it directly.
   */
  protected transient ClusteredHttpService manager;
  /**
   * Set by the first shouldDestroyOnTimeOut call and cleared by any new access, so expiry needs
   * two checks in a row with no request between them. It is the only field writeObject sends.
   */
  private boolean warned;
  
  
  /**
   * This flag is to see if any values were updated in this session.
   * If this flag is false(no values were changed) and the session
   * was accessed, we only update the lastAccessTime.
   */
  private boolean wasSessionAccessed = false;
  /**
   * Set by setAttribute and removeAttribute; when set, endRequest skips the separate last-access
   * update because the value update already reached the cluster.
   */
  private boolean wasSessionModified = false;
  
  
  /**
   * Used by the static read: only the manager and application are set here, and the remaining
   * state comes from read(in).
   */
  protected ClusteredHttpSession(ClusteredHttpService manager)
  {
    this.manager = manager;
    this.application = manager.application;
  }
    
  public ClusteredHttpSession(ClusteredHttpService manager, HttpApplication application, ByteString id, byte[] idByte, int maxInactiveInterval)
  {
    super(application, id, idByte, maxInactiveInterval);
    this.manager = manager;
    if (HttpServer.DEBUG)
      debugPrint("*** NEW ClusteredHttpSession ***");
  }

  /**
   * The cluster is told only when the interval really changes; the local value is set either way.
   */
  public void setMaxInactiveInterval (int timeout)
  {
    if (timeout != maxInactiveInterval)
      manager.changeSessionMaxInactiveInterval (id, timeout);

    super.setMaxInactiveInterval (timeout);
  }

  /**
   * A null value is treated as a removal, so the cluster receives a null update rather than a
   * stored null.
   */
  public synchronized void setAttribute(String name, Object value)
  {
    if (value == null)
    {
      removeAttribute(name);
      return;
    }
    
    // A distributable application must be able to ship every value, so anything that is not
    // serializable, an EJB reference or raw bytes is rejected before it is stored.
    if (application.distributable)
    {
      if (!((value instanceof EJBObject) || (value instanceof Serializable) || (value instanceof EJBHome) || (value instanceof byte[])))
        throw new IllegalArgumentException("Only java.io.Serializable, javax.ejb.EJBObject and javax.ejb.EJBHome instances can be bound to a session in a distributable web-application");
    }
    
    super.setAttribute(name, value);
    
    // Serializable values, byte arrays and EJB objects go to the cluster by value, and other
    // Remote objects only by name. Any other value can only get here in a non-distributable
    // application and stays local.
    if ((value instanceof Serializable) || (value instanceof byte [])|| (value instanceof EJBObject))
      manager.sendSessionValueUpdate(id, name, value);
    else if (value instanceof Remote)
      manager.updateSessionRMIValue(id, name);

    wasSessionModified = true;
  }
  
  /**
   * Returns without marking the session modified when no value map exists yet. Removal is
   * broadcast as a null value.
   */
  public void removeAttribute(String name) 
  {
    if (values == null)
      return;

    // Locking the map keeps the local removal and the broadcast together against concurrent
    // changes to the same map.
    synchronized (values)
    {
      removeValueFromMap(name);
      super.removeAttribute(name);
      manager.sendSessionValueUpdate(id, name, null);
    }
    wasSessionModified = true;
  }

  
  /**
   * Resolves lazily. A stored bean reference becomes the live bean instance, and a header-prefixed
   * byte array is deserialized. Either result replaces the stored entry, so later reads take the
   * fast path. Anything else is returned as stored.
   */
  public Object getAttribute(String name)
  {
    Object value = getValueFromMap(name);
    
    if (value == null)
      return null;
    
    try
    {
      // The bean's home is found by path in the application's naming context, and the instance by
      // its numeric id in the home's instance table. putValueSilently replaces the holder without
      // a cluster update.
      if (value instanceof SessionBeanReferenceHolder)
      {
        SessionBeanReferenceHolder sfsbObjInfo = (SessionBeanReferenceHolder) value;
        StatefulSessionEJBHome home = (StatefulSessionEJBHome)application.getApplication().getContext().lookup(sfsbObjInfo.path);
        StatefulSessionContext context = new StatefulSessionContext ();
        context.remoteHome = home;
        
        long id = sfsbObjInfo.id;
        StatefulSessionEJBObject sfsbObj = (StatefulSessionEJBObject)home.getInstances().get(id);
        putValueSilently(name, sfsbObj);
        return sfsbObj;
      }
      else if (value instanceof StatefulSessionObjectInfo)
      {
        StatefulSessionObjectInfo sfsbObjInfo = (StatefulSessionObjectInfo) value;
        StatefulSessionEJBHome home = (StatefulSessionEJBHome)application.getApplication().getContext().lookup(sfsbObjInfo.bindingPath);
        StatefulSessionContext context = new StatefulSessionContext ();
        context.remoteHome = home;
        
        long id = sfsbObjInfo.id;
        StatefulSessionEJBObject sfsbObj = (StatefulSessionEJBObject)home.getInstances().get(id);
        putValueSilently(name, sfsbObj);
        return sfsbObj;
      }
    }
    catch (NamingException nmex)
    {
      // If the home cannot be found, the caller sees null although an entry exists under the name.
      System.err.println ("Problem reconstructing StatefulSessionBean: Home cannot be found");
      return null;
    }

    if (value instanceof byte[])
    {
      debugPrint ("It was a byte[]");
      byte[] data = (byte[])value;
      // Arrays shorter than the header, or whose first bytes differ from it, are taken to be
      // application byte[] values and returned unchanged.
      if (data.length >= ClusteredHttpService.SESSIONVALUE_HEADER.length)
      {
        boolean signatureFits = true;
        for (int i = 0; i < ClusteredHttpService.SESSIONVALUE_HEADER.length; i++)
        {
          if (data[i] != ClusteredHttpService.SESSIONVALUE_HEADER[i])
          {
            signatureFits = false;
            break;
          }
        }
        debugPrint ("Correct signature: " + signatureFits);
        if (signatureFits)
        {
          try 
          {
            ClassLoader webAppLoader = manager.application.getClassLoader();
            // Reading starts just after the header. ByteArrayInputStream caps the end at the array
            // length, so the rest of the array is read. The stream uses the web application's
            // class loader so application classes resolve.
            EJBInputStream in = new EJBInputStream(new ByteArrayInputStream (data, ClusteredHttpService.SESSIONVALUE_HEADER.length, data.length), webAppLoader);
            in.setHttpApplication(manager.application);
            in.setContext(manager.application.getApplication().getContext());
            value = ApplicationServer.readSimpleObject(in);
            // The decoded object replaces the bytes in the map before the activation listener
            // runs, so a listener calling getAttribute already sees the decoded value.
            putValueToMap (name, value);
            if (value instanceof HttpSessionActivationListener)
              ((HttpSessionActivationListener)value).sessionDidActivate (new HttpSessionEvent(this));

            // Re-entering lets a decoded bean reference go through the resolution branches above;
            // a plain decoded object comes back through the final return.
            return getAttribute (name);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            application.log("Error deserializing session value", e);
            // Returns whatever value holds when the failure happens: the raw bytes if reading
            // failed, or the decoded object if a later step threw.
            return value;
          }
        }
        else
          return value;
      }
      else
        return value;
    }
    else
      return value;
  }
  
  
  public String getRMIPath(String name) 
  {
    // Parts are joined with no separator, e.g. root "r/", id "abc" and name "cart" give
    // "r/abccart".
    return new StringBuffer().append(manager.rmiRoot).append(id).append(name).toString();
  }  

  public static final void debugPrint(String text) 
  {
  }  
   
  /**
   * Only the warned flag is written; the manager is transient. I/O errors propagate, and any other
   * failure is logged and the stream continues.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    try
    {
      out.writeBoolean (warned);
    }
    catch (IOException ioex)
    {
      throw ioex;
    }
    catch(Throwable t)
    {
      manager.application.log("Error writing object",t);
    }
  }

  /**
   * Must read exactly what writeObject wrote. The manager is taken from the application of an
   * HttpApplicationInputStream, or else of an EJBInputStream. The two request flags are not in the
   * stream and come back false.
   */
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    if (manager == null)
    {
      if (in instanceof HttpApplicationInputStream)
        manager = ((HttpApplicationInputStream)in).getApplication().clusterService;
    }
    if (manager == null)
    {
      if (in instanceof EJBInputStream)
        manager = ((EJBInputStream)in).getHttpApplication().clusterService;
    }
    
    warned = in.readBoolean();
  }
  
  protected void read (ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    super.read(in);
  }

  public void setUser (User user)
  {
    // Compares references, so setting the same user object again sends nothing. A null user is
    // sent as a null name.
    if (this.user != user)
      manager.sendSessionUserUpdate (id, user == null ? null : user.getName());
    
    super.setUser (user);
  }
  
  public void setUserSilently (User user)
  {
    // Changes the user without sending a cluster update.
    super.setUser (user);
  }

  static ClusteredHttpSession read (ObjectInputStream in, ClusteredHttpService manager)
    throws IOException, ClassNotFoundException
  {                                                      
    ClusteredHttpSession session = new ClusteredHttpSession (manager);
    session.read (in);
    
    return session;
  }
  
  protected void beginRequest()
  {
    if (HttpApplication.DEBUG_HTTP_SESSIONS)
      System.out.println ("ClusteredHttpSession.beginRequest()");
    
    super.beginRequest();
    // Marks the request as an access; endRequest uses this to decide whether to send the access
    // time.
    wasSessionAccessed = true;
  }
  
  protected void endRequest()
  {
    if (HttpApplication.DEBUG_HTTP_SESSIONS)
      System.out.println ("ClusteredHttpSession.endRequest(), accessed=" + wasSessionAccessed + ", modified=" + wasSessionModified);
    
    super.endRequest();
    // For example, a request that only reads attributes sends one last-access update, and a
    // request that sets any attribute sends none beyond the value updates.
    if (wasSessionAccessed && !wasSessionModified)
      manager.setSessionLastAccessedTime (id, getLastAccessedTime());
    
    // Both flags are cleared so each request is judged on its own.
    wasSessionModified = false;
    wasSessionAccessed = false;
  }

  protected void setLastAccessedTime(long time) 
  {
    super.setLastAccessedTime(time);
    // Any new access cancels a pending expiry warning, restarting the two-step timeout.
    warned = false;
  }

  protected boolean shouldDestroyOnTimeOut() 
  {
    // On the first expiry check the current access time is pushed to the cluster and destruction
    // is refused. A second check with no access in between returns true.
    if (!warned)
    {
      application.clusterService.setSessionLastAccessedTime (id, lastAccessedTime);
      warned = true;
      return false;
    }
    else
      return true;
  }

}
