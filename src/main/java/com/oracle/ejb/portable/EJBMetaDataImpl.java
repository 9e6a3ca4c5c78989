/*
 * Holds a home's stub and the bean's interface classes exactly as they were given to the
 * constructor. getEJBHome narrows the stored stub again on each call, using the home class, and
 * getPrimaryKeyClass refuses session beans.
 */
package com.oracle.ejb.portable;

import java.io.Serializable;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.rmi.PortableRemoteObject;

/**
 * The metadata of a home reached over IIOP: the home's stub and the bean's interfaces, portable
 * to any client ORB.
 */
public class EJBMetaDataImpl
  implements EJBMetaData, Serializable
{
  /**
   * Kept as given and not narrowed until getEJBHome asks for it.
   */
  private Object homeStub;
  private Class homeClass;
  private Class remoteClass;
  private Class primaryKeyClass;
  private boolean session;
  private boolean statelessSession;

  public EJBMetaDataImpl(Object homeStub, Class homeClass, Class remoteClass, Class primaryKeyClass, boolean session, boolean statelessSession)
  {
    this.homeStub = homeStub;
    this.homeClass = homeClass;
    this.remoteClass = remoteClass;
    this.primaryKeyClass = primaryKeyClass;
    this.session = session;
    this.statelessSession = statelessSession;
  }

  public EJBHome getEJBHome()
  {
    // With a null homeClass the stub is narrowed to plain EJBHome, so the cast still holds.
    return (EJBHome)PortableRemoteObject.narrow(homeStub, homeClass != null ? homeClass : EJBHome.class);
  }

  public Class getHomeInterfaceClass()
  {
    return homeClass;
  }

  public Class getRemoteInterfaceClass()
  {
    return remoteClass;
  }

  /**
   * Session beans have no primary key.
   */
  public Class getPrimaryKeyClass()
  {
    // The session flag alone decides this, whatever primaryKeyClass was passed in.
    if(session)
      throw new EJBException("A session bean has no primary key class");

    return primaryKeyClass;
  }

  public boolean isSession()
  {
    return session;
  }

  public boolean isStatelessSession()
  {
    return statelessSession;
  }
}
