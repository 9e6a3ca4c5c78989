package com.dorbevel.server.rmi;

import com.dorbevel.naming.FlatNameParser;
import com.dorbevel.naming.MapNamingEnumeration;
import com.dorbevel.naming.SubContext;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.NamespaceAccessController;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;
import com.dorbevel.server.ejb.SessionContainer;
import com.dorbevel.util.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * JNDI context of the RMI server. It keeps a local cache of name/object
 * bindings and falls back to the RMI server for lookups it cannot
 * answer locally.
 */

public class RMIContext implements javax.naming.Context
{ public static final String CONTEXT_STRING =  "<context>";
  /**
   * The application context that's associated with this RMI context. May be null
   */
  private ApplicationContext applicationContext;

  protected String domain;

  protected RMIServer server;

  protected Map environment;

  /**
   * Maps names to RMIBinding entries. A binding value may be an object,
   * the "<context>" marker for an intermediate context, or a byte[]
   * that is deserialized when needed.
   */
  protected Map bindings;

  
  
  protected ClassLoader classLoader;
  
  protected boolean dedicated;
  
  boolean shuffle = false;

  public final String LBLProperty = "LoadBalanceOnLookup";
  
  RMIContext(RMIServer server, String domain, Map environment, boolean dedicated)
  { 
    this.bindings = new HashMap();
    
    this.dedicated = dedicated;
    
    Object dedicatedContextObject = environment==null ? null : environment.get("NoRMIContextCache");
    
    if (dedicatedContextObject==null)
    { noRMIContextCache = Boolean.getBoolean("NoRMIContextCache");
    }
    else
    { noRMIContextCache = "true".equalsIgnoreCase((String)dedicatedContextObject); 
    }
        
    if (server == null)
      this.server = new RMIServer(null);
    else
      this.server = server;

    this.domain = domain;
    this.environment = environment;

    setNeedToShuffle();
    
    if (server!=null && server.server!=null)
    {
    }
    else
    { ClassLoader cl = (ClassLoader) (environment==null ? null : environment.get("classLoader"));
      if (cl!=null)
        classLoader = cl;
    }
  }

  /**
   * Finds an object by name, first locally, then in the application
   * context and finally on the RMI server. Intermediate contexts are
   * returned as SubContext wrappers.
   */

  public Object lookup(String name)
      throws javax.naming.NamingException
  { if (server == null)
      throw new javax.naming.NamingException("Context is closed");

		if (RMIServer.DEBUG)
			System.out.println("RMI-Context "+domain+": lookup: "+name);
      
    try
    { Object o=null;

      if (noRMIContextCache==false)
        o = lookupLocalObject(name);
      
      if (o == CONTEXT_STRING)
        return new SubContext(this, name);
 
      if (o==null && domain!=null)
      {
        o = server.defaultContext.lookupLocalObject(name);
      }
      
      if (o != null)
      { if (CONTEXT_STRING.equals(o))
          return new SubContext(this, name);
        else
          return o;
      }

      if (o==null)
      { try
        { if (getApplicationContext()!=null)
            o = getApplicationContext().lookup(name, false);
        }
        catch (NamingException ex)
        { // ok we couldn't look it up in the app context
        }

        if (o!=null)
        { // unbind the locally bound value

          if (o instanceof java.rmi.Remote ||
              o instanceof java.io.Serializable)
          { getApplicationContext().unbind(name);
          }
          else
            o=null; // neither Remote nor Serializable
        }
      }

      // doesn't exist anywhere here, do remote lookup.
      if  (o==null)
        o = server.lookup(this, name);

      if (o != null)
      { // okay, we did remote lookup and found an object. Let's remember
        // this for the future


        if (CONTEXT_STRING.equals(o))
          o = CONTEXT_STRING;

        putBinding(name, o, 3);

        // now return the object, but if it really is a context, create a wrapper
        if (CONTEXT_STRING == o)
          return new SubContext(this, name);
        else
          return o;
      }
      else
      {
        throw new javax.naming.NameNotFoundException(name+" not found");
      }
    } catch (RemoteException e)
    { throw new javax.naming.NamingException(e.getMessage());
    }
  }

  /**
   * Looks up a name; an empty name returns this context.
   */
  public Object lookup(Name n) throws NamingException
  {if (n.size()==0)
   {
     return this;
   }
   return lookup(n.toString());
  }

  /**
   * Binds a name to an object.
   *
   *  @throws NameAlreadyBoundException
   *		if the given name is already bound
   */

  public void bind(String name, Object obj)
      throws javax.naming.NamingException
  { bind(name, obj, 3);
  }

  public void bind(String name, Object obj, int rebindMode)
      throws javax.naming.NamingException
  { if (server == null)
      throw new javax.naming.NamingException("Context is closed");


   if (this.getBinding(name)!=null)
       throw new NameAlreadyBoundException("Use rebind to override");

    // an AlreadyBoundException from the server is reported as
    // NameAlreadyBoundException so that our behaviour is consistent.

      
    try
    { server.bind(this, name, obj, rebindMode);
    } catch (AlreadyBoundException ae)
    {   
        throw new NameAlreadyBoundException ("Use rebind to override");
    }
    catch (RemoteException e)
    { throw new javax.naming.NamingException(e.getMessage());
    }
    putBinding(name, obj, rebindMode);
  }

  /**
   * Binds a name to an object.
   *
   *  @throws NameAlreadyBoundException
   *		if the given name is already bound
   */

  public void bind(Name name, Object obj)
      throws NamingException
  { bind(name.toString(), obj);
  }

  /**
   * Binds a name to an object, replacing any existing binding.
   */

  public void rebind(String name, Object obj)
      throws javax.naming.NamingException
  { rebind(name, obj, 3);

  }

  public void rebind(String name, Object obj, int rebindMode)
      throws javax.naming.NamingException
  { if (name==null)
      throw new NullPointerException("name was null");

    if (server == null)
      throw new javax.naming.NamingException("Context is closed");

    try
    { 
        server.rebind(this, name, obj,rebindMode);
    } catch (RemoteException e)
    { throw new javax.naming.NamingException("RemoteException: "+e.getMessage());
    }

    
    putBinding(name, obj, rebindMode);
  }

  /**
   * Binds a name to an object, replacing any existing binding.
   */

  public void rebind(Name name, Object obj)
      throws NamingException
  { rebind(name.toString(), obj);
  }

  /**
   * Removes a name binding
   */

  public void unbind(String name)
      throws javax.naming.NamingException
  { if (server == null)
      throw new javax.naming.NamingException("Context is closed");

    try
    { server.unbind(this, name);
    } catch (java.io.IOException e)
    { throw new javax.naming.NamingException("IO Error: "+e.getMessage());
    }

    removeBinding(name);
  }

  protected void removeBinding(String name)
  { synchronized (bindings)
    { bindings.remove(name);
    }
  }
  /**
   * Removes a name binding
   */

  public void unbind(Name name)
      throws NamingException
  { unbind(name.toString());
  }

  public void rename(String oldname, String newname)
      throws javax.naming.NamingException
  { if (server == null)
      throw new javax.naming.NamingException("Context is closed");

    Object oldobject = null;
    try
    { oldobject = lookup(newname);
    } catch (NameNotFoundException nnfe)
    { // the new name is free
    }

    if (oldobject!=null)
     throw new javax.naming.NameAlreadyBoundException(newname+" is already bound");

    oldobject = lookup(oldname);

    if (oldobject == null)
      throw new javax.naming.NameNotFoundException(oldname+" not bound");

    // move the object to the new name

    unbind(oldname);
    bind(newname, oldobject, 3);
  }

  /**
   * Renames a binding
   */

  public void rename(Name oldname, Name newname)
      throws NamingException
  { rename(oldname.toString(), newname.toString());
  }

  /**
   * Returns a list of names with their class names.
   */

  public javax.naming.NamingEnumeration list(String name)
      throws javax.naming.NamingException
  { return list(name, false,null);
  }

  /**
   * Returns a list of names with their class names, or with the bound
   * objects if isBindings is set.
   */

  public javax.naming.NamingEnumeration list(String name, boolean isBindings, AddressContainer clientAddressConainer)
      throws javax.naming.NamingException
  { Map list;

    if (server == null)
      throw new javax.naming.NamingException("Context is closed");

    try
    { if (server.server==null)
      { // no local application server: get the list from the remote RMI server
        list = server.list(this, name, isBindings);
      }
      else
      { // single server case
        list = listLocalContext(name, isBindings, null, clientAddressConainer);
      }

      // replace context markers with SubContext objects or with the
      // Context class name, so that clients see proper contexts.

      Iterator moIter = list.entrySet().iterator();
      if (isBindings)
      { while(moIter.hasNext())
        { Map.Entry me = (Map.Entry) moIter.next();
          Object[] moIE = (Object[]) me.getValue();
          if (CONTEXT_STRING.equals(moIE[1]))
          {
          	String subContext = (name.equals("") ? "" : name+"/")+(String)me.getKey();
          	
            moIE[1] = new SubContext(this, subContext );
            moIE[0] = moIE[1].getClass().getName();
          }
        }
      }
      else
      { while(moIter.hasNext())
        { Map.Entry me = (Map.Entry) moIter.next();
          if (CONTEXT_STRING.equals(me.getValue()))
          { me.setValue("javax.naming.Context");
          }
        }
      }

      return new MapNamingEnumeration(list, isBindings);
    } catch (IOException ioe)
    { throw new javax.naming.NamingException("IO Error: "+ioe.getMessage());
    } catch (ClassNotFoundException ioe)
    { throw new javax.naming.NamingException("Class not found: "+ioe.getMessage());
    }
  }

  /**
   * Returns the local bindings directly below the given name, mapped to
   * their class names, or to {class name, object} pairs if isBindings is set.
   *
   * if user is not null, the namespace access control is checked for each name.
   */
  public Map listLocalContext(String name, boolean isBindings, User user, AddressContainer clientAddressContainer)
  { 
    boolean rootContext = name.equals("");
    // just generate list by enumerating all our known bindings

    HashMap l = new HashMap();

		synchronized (bindings)
		{  Iterator bindingsIter = bindings.entrySet().iterator();
			while (bindingsIter.hasNext())
			{ Map.Entry bindingEntry = (Map.Entry) bindingsIter.next();

        String bindingName = (String)bindingEntry.getKey();

        if (  (rootContext && bindingName.indexOf('/')<0)
           || (bindingName.lastIndexOf('/')==name.length() && bindingName.startsWith(name)) )
        {  try
           { Object bindingValue = ((RMIBinding)bindingEntry.getValue()).getValue();
             if (rootContext==false)
             { bindingName = bindingName.substring(name.length()+1);
             }

             if (user==null || getNamespaceAccessController().hasReadAccess(
                      bindingName,
                      user, clientAddressContainer))
             {
               if (isBindings)
               { Object valueObj[] = new Object[2];
                 valueObj[0] = bindingValue.getClass().getName();
                 valueObj[1] = bindingValue;
  
                 l.put(bindingName, valueObj);
               }
               else
               { String valueName=null;
                 if (bindingValue instanceof Remote)
                 { Class beanClassInterfaces[] = bindingValue.getClass().getInterfaces();
 
                   for (int b=0; b< beanClassInterfaces.length; b++)
                   { if (  Remote.class.isAssignableFrom(beanClassInterfaces[b])
                           && !ClusterOnly.class.isAssignableFrom(beanClassInterfaces[b])
                           && beanClassInterfaces[b]!=SessionContainer.class
                         )
                     valueName = beanClassInterfaces[b].getName();
                   }
                   if (valueName==null)
                     valueName = bindingValue.getClass().getName();
                 }
                 else
                   valueName = bindingValue.getClass().getName();
 
                 l.put(bindingName, bindingValue==CONTEXT_STRING ? CONTEXT_STRING : valueName);
               }
             }
           } catch (NamingException nex)
           { }
        }
			}
		}

    return l;
  }


  /**
   * Returns a list of names with their class names.
   */

  public javax.naming.NamingEnumeration list(Name name)
      throws javax.naming.NamingException
  { return list(name.toString());
  }

  /**
   * Returns a list of names with their bound objects.
   */

  public javax.naming.NamingEnumeration listBindings(String name)
      throws javax.naming.NamingException
  { return list(name, true,null);
  }

  /**
   * Lists the children of the given subcontext
   */

  public javax.naming.NamingEnumeration listBindings(Name name)
      throws javax.naming.NamingException
  { return listBindings(name.toString());
  }

  public void destroySubcontext(String name)
      throws javax.naming.NamingException
  { throw new OperationNotSupportedException("RMIContext does not support subcontexts");
  }

  public void destroySubcontext(Name name)
      throws javax.naming.NamingException
  { destroySubcontext(name.toString());
  }

  public Context createSubcontext(String name)
      throws javax.naming.NamingException
  { // just bind the context marker here
    synchronized (bindings)
    { bind(name, CONTEXT_STRING);
      return (Context)lookup(name);
    }
  }

  public Context createSubcontext(Name name)
      throws javax.naming.NamingException
  { return createSubcontext(name.toString());
  }

  public Object lookupLink(String name)
      throws javax.naming.NamingException
  { return lookup(name);
  }

  public Object lookupLink(Name name)
      throws javax.naming.NamingException
  { return lookupLink(name.toString());
  }

  public NameParser getNameParser(String name)
      throws javax.naming.NamingException
  {
    return FlatNameParser.getInstance();
  }

  public NameParser getNameParser(Name name)
      throws NamingException
  { return getNameParser(name.toString());
  }

  public String composeName(String name,
                            String prefix)
      throws javax.naming.NamingException
  { Name result = composeName(new CompositeName(name),
                              new CompositeName(prefix));
    return result.toString();
  }

  public Name composeName(Name name,
                          Name prefix)
      throws javax.naming.NamingException
  { Name result = (Name)(prefix.clone());
    result.addAll(name);
    return result;
  }

  public Object addToEnvironment(String propName,
                                 Object propVal)
      throws javax.naming.NamingException
  { if (environment == null)
    { environment = new HashMap(5,0.75f);
    }
    synchronized (environment)
    { return environment.put(propName, propVal);
    }
  }

  public Object removeFromEnvironment(String propName)
      throws javax.naming.NamingException
  { if (environment == null)
      return null;
    synchronized (environment)
    { return environment.remove(propName);
    }
  }

  public Hashtable getEnvironment()
      throws javax.naming.NamingException
  { if (environment == null)
      return new Hashtable();
    return new Hashtable(environment);
  }

  /**
   * Returns true if the environment property "OPMN" is set to "true".
   */

  public boolean getOpmnFlag()
  {
    if (environment == null)
    {
      return false;
    }

    String flag = (String) environment.get("OPMN");

    return "true".equalsIgnoreCase(flag);
  }

  public String getNameInNamespace()
      throws javax.naming.NamingException
  { return "";
  }

  public void close()
      throws javax.naming.NamingException
  { if (dedicated)
    { if (this.server!=null)
      { server.destroy("Context closed");

        environment = null;
        server = null;
        domain = null;
        bindings = null;
      }
    }
  }


  /**
   * Lookup an object locally. This does not do any remote lookup
   * on the net, only locally (maybe to the application context of the server
   * or to the RMIServer's context)
   *
   * This is used to separate the case where an object is locally found
   * from those cases, where lookup is needed.<p>
   *
   * Returns null to indicate "not found".
   */

  public Object lookupLocalObject(String name)
       throws java.rmi.RemoteException, javax.naming.NamingException
  {
    synchronized (bindings)
    { Object b = getBinding(name); // note: getBinding() may return bytes

      if (RMIServer.DEBUG)
        System.out.println("Binding for "+name+": "+b);

			if (b==null && this.getApplicationContext()!=null)
			{ String appParentName = this.getApplicationContext().getParentName();
				if (appParentName!=null)
				{ RMIContext parentContext = server.getContext(appParentName, null, null, false, false);
        
					if (parentContext!=null)
						return parentContext.lookupLocalObject(name);
				}
			}

      if (b!=null)
      { if (b instanceof byte[])
        { byte[] bb = (byte[]) b;

          if (bb.length> ClusteredRMIService.CONTEXTVALUE_HEADER.length && ArrayUtils.compare(bb ,0, ClusteredRMIService.CONTEXTVALUE_HEADER.length, ClusteredRMIService.CONTEXTVALUE_HEADER,0,ClusteredRMIService.CONTEXTVALUE_HEADER.length))
          { removeBinding(name);
            try
            { b = ClusteredRMIService.decompressObject(bb, this.getClassLoader());

              putBinding(name, b, 3);
            }
            catch (IOException ue)
            { RemoteException rme = new OrionRemoteException("IO Error: "+ue.getMessage(), ue);
              if (RMIServer.DEBUG)
              { rme.printStackTrace();
              }
              throw rme;
            }
            catch (ClassNotFoundException ue)
            { RemoteException rme = new OrionRemoteException("ClassNotFoundException: "+ue.getMessage(),ue);
              if (RMIServer.DEBUG)
              { rme.printStackTrace();
              }
              throw rme;
            }
            catch (Throwable t)
            { if (RMIServer.DEBUG)
                t.printStackTrace();
              if (this.getApplicationContext()!=null)
                this.getApplicationContext().getApplication().log("Error deserializing RMI object",t);
              else
                server.server.log("Error deserializing RMI object", t);
              throw new OrionRemoteException("Error serializing RMI Object", t);
            }
          }
          else if (bb.length> ClusteredRMIService.CONTEXTVALUE_HEADER.length && ArrayUtils.compare(bb ,0, ClusteredRMIService.CONTEXTVALUE_HEADER.length, ClusteredRMIService.REMOTE_CONTEXTVALUE_HEADER,0,ClusteredRMIService.CONTEXTVALUE_HEADER.length))
          { // this points to a remote connection object
            removeBinding(name);

            byte[] addressArray1=null;
            int port=0;
            try
            { DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bb,ClusteredRMIService.CONTEXTVALUE_HEADER.length, bb.length)); // skip the header
              addressArray1 = new byte[4];
              dis.read(addressArray1);

              try
              { java.net.InetAddress address = java.net.InetAddress.getByName(
                                      ((char)addressArray1[0]&0xff)
                                      +"."+
                                      ((char)addressArray1[1]&0xff)
                                      +'.'+
                                      ((char)addressArray1[2]&0xff)
                                      +'.'+
                                      ((char)addressArray1[3]&0xff)
                                      );
                port = dis.readInt();

                // a remote binding that points at this server itself is dropped
                if (address.equals(server.address) && port == server.port && server.server != null)
                {
                  if (address.equals(InetAddress.getByName("0.0.0.0")))
                      throw new OrionRemoteException("Received remote binding with localhost as target, problem cause is most likely a) a local loopback in rmi.xml or b) forgot to add an explicit IP as host in rmi.xml; an example of how it should look: <rmi-server host=\"my.explicit.ip.com\">.");
                    
            			b = null;
                }
                else
                { RMIConnection con = server.getConnection(address, port, server.config.getClusterUsername(), server.config.getClusterPassword(),server.defaultContext,true,null,false);

                  b = con.lookup(this, name);

                  putBinding(name, b, 3);
                }
              }
              catch (UnknownHostException unhe)
              {  throw new java.rmi.UnknownHostException("Unknown host: "+ unhe.getMessage(), unhe);
              }
            }
            catch (IOException ue)
            { RemoteException rme;
              
              rme = new OrionRemoteException("IO Error: "+ue.getMessage(), ue);

              throw rme;
            }
          }
        }
        if (b!=null)
          return b;
      }
    }

    return null;
  }

  protected void putBinding(String name, Object value, int rebindMode)
  { if (name.indexOf('/')>=0) 
    {
      // make sure the parent context exists.
      String subContex = name.substring(0,name.lastIndexOf('/'));

      try 
      { Object ctx = this.getBinding(subContex);
        if (ctx==null)
          // creates the parent context if it does not exist yet
          this.putBinding(subContex, "<context>", rebindMode);
      }
      catch (NamingException nex) {
        // creating the parent context is best effort
      }
    }

    synchronized (bindings)
		{
      if ((rebindMode & 4) != 0)
      {   // don't replace an already deserialized binding with raw bytes
          RMIBinding preExistingBinding = (RMIBinding)bindings.get(name);
          if (preExistingBinding!=null && !(preExistingBinding.isByteArray()) && value instanceof byte[]) {
              return;
          }
      }

      bindings.put(name, new RMIBinding(value, rebindMode));
		}    
  }

  public java.util.Set getBoundNames()
	{
		
		synchronized (bindings)
		{ return new HashSet(bindings.keySet());
		}
	}

  protected Object getBinding(String name)
    throws javax.naming.NamingException
  { synchronized (bindings)
    { RMIBinding binding = (RMIBinding)bindings.get(name);
      if (binding == null) 
      { if (name.startsWith("java:comp/"))
        { if (name.equals("java:comp/ServerAdministrator")
             && server!=null && server.server!=null
             )
            return new DefaultApplicationServerAdministrator(server.server);
          else if (name.startsWith("java:comp/resource")
                    && applicationContext!=null)
          { Object b = ApplicationContext.handleResourceLookup(applicationContext.getApplication(),name);
            if (b!=null)
              return b;
          }
        }
        
        return null;
      }
      
      
      return binding.getValue();
    }
  }

  /**
   * Returns the classloader used by this context (possibly from some
   * running application).
   */

  public ClassLoader getClassLoader()
  { if (classLoader==null)
    { if (this.getApplicationContext()!=null) // not kept: a redeployed application has a new one
        return this.getApplicationContext().getApplication().getBeansClassLoader();
      else if (server.getApplicationServer()!=null)
      { com.dorbevel.server.Application app = server.getApplicationServer().getDefaultApplication();
        if (app!=null)
          classLoader = app.getBeansClassLoader();
      }
      
      if (classLoader==null)
        classLoader = this.getClass().getClassLoader();
    }
    
    return classLoader;
  }

  public void setClassLoader(ClassLoader classLoader)
  { this.classLoader=classLoader;
  }

  public void readEntry(DataInputStream dis)
    throws java.io.IOException
  { String name = dis.readUTF();
    int rebindMode = dis.readInt();
    
    int size = dis.readInt();
    byte[] bytes = new byte[size];
    dis.readFully(bytes);
    if (RMIServer.DEBUG)
      System.out.println("Putting binding: "+name+" ("+rebindMode+")");
    putBinding(name,  bytes, rebindMode);

  }

  public void readEntries(DataInputStream dis)
    throws java.io.IOException
  { while (true)
    { int cmd = dis.read();
    
      switch (cmd)
      { case 1: // non permanent
        case 2: // permanent binding
          readEntry(dis);
					break;
        case 3: // end of list
        default: return; // unknown cmd, simply return
      }
    }
  }

  /**
   * Sends the replicated entries of the context to the given output stream
   */

  public void writeEntries(DataOutputStream dos)
    throws java.io.IOException
  { Map bindingsForSending;
    synchronized (bindings)
    { bindingsForSending = new HashMap(this.bindings);
    }
    // send the entries that are marked for replication.
    for (Iterator bindingsIter = bindingsForSending.entrySet().iterator();bindingsIter.hasNext();)
    { Map.Entry bindingEntry = (Map.Entry) bindingsIter.next();
      
      Object name = bindingEntry.getKey();
			RMIBinding binding = (RMIBinding)bindingEntry.getValue();
			
			try
			{	Object value = binding.getValue();

				if ((binding.getDistributionMode() & 1) != 0)
				{ server.writeEntry(dos, (String)name, value,  binding.getDistributionMode());
				}
			}
			catch (NamingException ex)
			{ //no value gotten
        if (this.getApplicationContext()!=null && this.getApplicationContext().getApplication()!=null)
          this.getApplicationContext().getApplication().log("Error sending naming context to cluster",ex);
			}
    }

    // write the end-of-list marker on the stream.
    dos.write(3);
  }

  /**
   * Removes the bindings whose remote objects use the given connection, because it is no longer valid
   */

  public void unbindAll(RMIConnection con)
  { // iterate over all bindings removing the ones that are invalid now!
    synchronized (bindings)
		{ for (Iterator i = bindings.entrySet().iterator(); i.hasNext();)
			{ Map.Entry me = (Map.Entry) i.next();
        
        Object value = ((RMIBinding)me.getValue()).getBoundValue();
        if (value instanceof DorbevelRemote)
        { DorbevelRemote remote = (DorbevelRemote)value;
        
          if (remote.getInvocationHandler().connection==con)
             i.remove();
        }
      }
    }
  }

  public String toString()
  { return "[RMI context "+(domain==null ? "<global>" : domain)+"]";
  }

  /* the hasAccess() methods require an application context. It may be null, if the object
     is not tied to any application.
  */
  public NamespaceAccessController getNamespaceAccessController()
  { if (this.getApplicationContext() == null)
        return null;

    return this.getApplicationContext().getNamespaceAccessController();
  }

  public void setApplicationContext(ApplicationContext applicationContext)
  { this.applicationContext = applicationContext; }

	public String getName()
	{
		return domain;
	}

  public ApplicationContext getApplicationContext()
  { if (this.applicationContext == null && server.getApplicationServer()!=null)
    { // try find an application for this domain
        try
        { com.dorbevel.server.Application app;
          
          if (domain==null)
            app = server.getApplicationServer().getDefaultApplication();
          else
            app = server.getApplicationServer().getApplication(domain, null);
          
          if (app != null)
            this.applicationContext = app.getContext();
        }
        catch (InstantiationException ex)
        { // no application found for this context name
        }
      }

    return this.applicationContext;
  }




  private boolean noRMIContextCache = false;  
  
  public boolean needToShuffle() 
  { 
    return shuffle;
  }
  
  void setNeedToShuffle() {
  
    // the environment setting wins over the system property
    try
    {
        String val = null;
        if (environment!=null) {
            val = (String)this.environment.get(LBLProperty);
        }
        if (val==null) {
            shuffle = Boolean.getBoolean(LBLProperty);
        }
        else {
            if (val.equalsIgnoreCase("true")) shuffle = true;
        }
    }
    catch (Throwable t) {
        System.out.println("Error trying to read property "+LBLProperty+" lookup: "+t);
    }
  }

  class FlatBindings implements NamingEnumeration
  { Enumeration names;

    FlatBindings(Enumeration names)
    { this.names = names;
    }

    public boolean hasMoreElements()
    { return names.hasMoreElements();
    }
    public boolean hasMore()
      throws NamingException
    { return hasMoreElements();
    }

    public Object nextElement()
    { try
      { return next();
      } catch (NamingException naex)
      { throw new RuntimeException("RemoteException: "+naex.getMessage());
      }
    }

    public Object next()
      throws NamingException
    { String name = (String) names.nextElement();
      return new javax.naming.Binding(name, lookup(name));
    }
    public void close()
    { }
  }

  class FlatNames implements NamingEnumeration
  { Enumeration names;

    FlatNames(Enumeration names)
    { this.names = names;
    }

    public boolean hasMoreElements()
    { return names.hasMoreElements();
    }
    public boolean hasMore()
      throws NamingException
    { return hasMoreElements();
    }

    public Object nextElement()
    { try
      { return next();
      } catch (NamingException naex)
      { throw new RuntimeException("RemoteException: "+naex.getMessage());
      }
    }

    public Object next()
      throws NamingException
    { String name = (String) names.nextElement();
      String clname = lookup(name).getClass().getName();
      return new NameClassPair(name, clname);
    }
    public void close()
    { }
  }
}
