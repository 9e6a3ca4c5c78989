package com.dorbevel.server.administration;

import com.dorbevel.security.UserAlreadyExistsException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

/**
 * Remote administration of the users and groups of one user manager. Every change is stored
 * before the call returns.
 */
public interface UserAdministrator
  extends Remote
{
  public int getUserCount()
    throws RemoteException;

  /**
   * @return a List of BasicUserInfo
   */
  public List getUsers(int start, int length)
    throws RemoteException;

  public int getGroupCount()
    throws RemoteException;

  /**
   * @return a List of BasicGroupInfo, with those of the parent user managers when recursive
   */
  public List getGroups(int start, int length, boolean recursive)
    throws RemoteException;

  public void addUser(ExtensiveUserInfo newEntry)
    throws RemoteException, InstantiationException, UserAlreadyExistsException, IOException;

  public void removeUsers(Collection usernames)
    throws RemoteException, IOException;

  public void addGroup(BasicGroupInfo newGroup)
    throws RemoteException, InstantiationException, IOException;

  public void removeGroups(Collection groupNames)
    throws RemoteException, IOException;

  /**
   * @return the user, or null if there is none of that name
   */
  public ExtensiveUserInfo getUser(String userName)
    throws RemoteException;

  /**
   * @return the group, or null if there is none of that name
   */
  public BasicGroupInfo getGroup(String groupName)
    throws RemoteException;

  public void updateUser(ExtensiveUserInfo newData)
    throws RemoteException, IOException;

  public void updateGroup(BasicGroupInfo newData)
    throws RemoteException, InstantiationException, IOException;
}
