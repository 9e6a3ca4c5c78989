/*
 * Exposes a UserManager through UserAdministrator by turning users and groups into BasicUserInfo,
 * ExtensiveUserInfo and BasicGroupInfo value objects, and applying edits made to those objects
 * back onto the manager. Permissions travel as String triples of class name, name and actions:
 * convertPermissionsToStringArrays builds them, and PermissionDescriptor turns them back into
 * Permission objects using the group class's loader. The realName property is read and written
 * reflectively through ObjectUtils, with reflection exceptions swallowed. Each mutating method
 * finishes with manager.store().
 */
package com.dorbevel.server.administration;

import com.dorbevel.security.Group;
import com.dorbevel.security.PermissionDescriptor;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.security.UserManager;
import com.dorbevel.util.ObjectUtils;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Administers the users and groups of a UserManager.
 */

public class DefaultUserAdministrator
implements UserAdministrator
{
  private UserManager manager;

  public DefaultUserAdministrator(UserManager manager)
  {
    this.manager = manager;
  }

  public int getUserCount()
  {
    return manager.getUserCount();
  }

  public List getUsers(int start, int length)
  {
    // A user whose realName lookup throws a reflection exception is left out, because the add sits
    // inside the try.
    List list = manager.getUsers(start, length);
    List retList = new ArrayList();
    for (int i=0; i < list.size(); i++)
    {
       User user = (User) list.get(i);
       try
       {
         retList.add(new BasicUserInfo(user.getName(), ObjectUtils.getStringProperty(user, "realName", true, true), user.getDescription()));
       }
       catch (IntrospectionException e) { }
       catch (IllegalAccessException e) { }
       catch (InvocationTargetException e) {}
    }

    return retList;
  }

  public int getGroupCount()
  {
    return manager.getGroupCount();
  }

  /**
   * Get the groups from the current UserManager plus from the parent user
   * managers.
   * @return a list of @BasicGroupInfo objects
   */
  public List getGroups(int start, int length, boolean recursive)
  {
    // Collects groups from this manager and, when recursive, from each parent in turn. Length
    // shrinks by what each manager returned while start is reused unchanged. For example, length
    // 10 with 4 groups here takes 4, leaves 6, then asks the parent from the same start.
    List retList = new ArrayList();

    UserManager currentUserManager = manager;

    do
    {
      int currentLength = length;
      // Caps the request at this manager's group count.
      if (length > currentUserManager.getGroupCount())
        currentLength = currentUserManager.getGroupCount();

      List groups = currentUserManager.getGroups(start, currentLength);
      length -= groups.size();

      for (int i=0; i < groups.size(); i++)
      {
        Group group = (Group) groups.get(i);
        retList.add(new BasicGroupInfo(group.getName(), group.getDescription(), convertPermissionsToStringArrays(group.getPermissions())));
      }
      currentUserManager = currentUserManager.getParent();
    }
    while (recursive == true && currentUserManager != null);
    return retList;
  }

  public void addUser(ExtensiveUserInfo newEntry)
    throws InstantiationException, UserAlreadyExistsException, IOException
  {
    // The description is always set; realName only when non-null, and reflection failures leave it
    // unset without stopping the store.
    User result = manager.createUser(newEntry.getUsername(), newEntry.getPassword());
    result.setDescription(newEntry.getDescription());
    if (newEntry.getRealname() != null)
    {
      try
      {
        ObjectUtils.setProperty(result, "realName", newEntry.getRealname(), true, true);
      }
      catch (IntrospectionException e) {}
      catch (IllegalAccessException e) {}
      catch (InvocationTargetException e) {}
    }

    manager.store();
  }

  public void removeUsers(Collection usernames)
    throws IOException
  {
    // Each element is converted with toString; unknown names are skipped, and a single store
    // follows all removals.
    Iterator it = usernames.iterator();
    while (it.hasNext())
    {
      String name = it.next().toString();
      User user = manager.getUser(name);
      if (user != null)
        manager.remove(user);
    }
    manager.store();
  }

  public void addGroup(BasicGroupInfo newGroup)
  throws InstantiationException, IOException, InstantiationException
  {
    Group result = manager.createGroup(newGroup.getName());
    result.setDescription(newGroup.getDescription());
    //Set permission descriptors
    for (int j=0; j<newGroup.getPermissionDescriptors().length; j++)
    {
      // Each descriptor must hold at least three strings: class name, name, actions.
      String[] perm = newGroup.getPermissionDescriptors()[j];
      PermissionDescriptor permDescriptor = new PermissionDescriptor(perm[0], perm[1], perm[2]);
      // The Permission is resolved with the group implementation's class loader.
      result.addPermission(permDescriptor.getPermission(result.getClass().getClassLoader()));
    }

    // Store group
    manager.store();
  }

  public void removeGroups(Collection groupNames)
    throws IOException
  {
    Iterator it = groupNames.iterator();
    while (it.hasNext())
    {
      String name = it.next().toString();
      Group group = manager.getGroup(name);
      if (group != null)
        manager.remove(group);
    }
    manager.store();
  }

  /**
   * Return a specific @ExtensiveUserInfo
   * @param userName
   * @return user info or null if user was not found
   */
  public ExtensiveUserInfo getUser(String userName)
  {
    User user = manager.getUser(userName);
    if (user == null)
      return null;

    Set groups;
    try
    {
      groups = getNamesFromGroups(user.getGroups());
    }
    catch (UnsupportedOperationException e)
    {
      // A user whose getGroups is unsupported reports an empty group set.
      groups = new HashSet();
    }
    String realname = null;
    try
    {
      realname = ObjectUtils.getStringProperty(user, "realName", true, true);
    }
    catch (IntrospectionException e) {}
    catch (IllegalAccessException e) {}
    catch (InvocationTargetException e) {}
    return new ExtensiveUserInfo(user.getName(), realname, user.getDescription(),
                                 user.getPassword(), groups);
  }

  /**
   * Return a specific @BasicGroupInfo
   * @param groupName
   * @return group info or null if group was not found
   */
  public BasicGroupInfo getGroup(String groupName)
  {
    Group group = manager.getGroup(groupName);
    if (group == null)
      return null;

    Set permissions;
    String[][] permissionArray;

    try
    {
      permissions = group.getPermissions();
      permissionArray = convertPermissionsToStringArrays(permissions);
    }
    catch (UnsupportedOperationException e)
    {
      // A group whose permissions are unsupported reports an empty array.
      permissionArray = new String[0][3];
    }
        return new BasicGroupInfo(group.getName(), group.getDescription(), permissionArray);
  }

  public void updateUser(ExtensiveUserInfo newData)
    throws IOException
  {
    User user = manager.getUser(newData.getUsername());
    if (user != null)
    {
      // The description is written only when it differs.
      if (!ObjectUtils.equals(user.getDescription(), newData.getDescription()))
        user.setDescription(newData.getDescription());
      try
      {
        // realName is always written, even when the new value is null.
        ObjectUtils.setProperty(user, "realName", newData.getRealname(), true, true);
      }
      catch (IntrospectionException e) { }
      catch (IllegalAccessException e) { }
      catch (InvocationTargetException e) { }
      try
      {
        //Remove groups
        Set toDelete = getNamesFromGroups(user.getGroups());
        toDelete.removeAll(newData.getGroupNames());
        Iterator iterator = toDelete.iterator();
        while (iterator.hasNext())
        {
          user.removeFromGroup(manager.getGroup((String)iterator.next()));
        }
        //Add groups
        Set newSet = new HashSet(newData.getGroupNames());
        newSet.removeAll(getNamesFromGroups(user.getGroups()));
        iterator = newSet.iterator();
        while (iterator.hasNext())
        {
          user.addToGroup(manager.getGroup((String)iterator.next()));
        }
      }
      catch (UnsupportedOperationException e)
      {
      }
    }
    // Runs even when no user has that name.
    manager.store();
  }

  public void updateGroup(BasicGroupInfo newData)
    throws InstantiationException, IOException
  {
    Group group = manager.getGroup (newData.getName());
    if (group != null)
    {
      if (!ObjectUtils.equals(group.getDescription(), newData.getDescription()))
        group.setDescription(newData.getDescription());

      // Matches each existing permission against the descriptors by class name, name and actions.
      // Matched ones stay and their descriptor leaves toAdd, unmatched ones are removed from the
      // group, and the remaining descriptors are added. toAdd holds arrays, so removal matches by
      // array identity.
      Set toDelete = new HashSet(group.getPermissions());
      Set toAdd = new HashSet(Arrays.asList(newData.getPermissionDescriptors()));

      Iterator iterator = toDelete.iterator();
      while (iterator.hasNext ())
      {
        boolean same = false;
        Permission dbPerm =  (Permission)iterator.next();

        for (int i = 0; i < newData.getPermissionDescriptors().length; i++)
        {
          if ((newData.getPermissionDescriptors()[i][0].equals(dbPerm.getClass().getName()))
           && (ObjectUtils.equals(newData.getPermissionDescriptors()[i][1], dbPerm.getName()))
           && (ObjectUtils.equals(newData.getPermissionDescriptors()[i][2], dbPerm.getActions())))
          {
            // Removes from the toDelete copy only; the group keeps this permission.
            iterator.remove();
            toAdd.remove(newData.getPermissionDescriptors()[i]);
            same = true;
            break;
          }
        } // End For

        // If the permission doesn't match anything -> removed
        if (!same)
          group.removePermission(dbPerm);
      } // End While

      iterator = toAdd.iterator();
      while (iterator.hasNext())
      {
        String[] guiPerm = (String[])iterator.next();
        PermissionDescriptor permDescriptor = new PermissionDescriptor(guiPerm[0], guiPerm[1], guiPerm[2]);
        group.addPermission(permDescriptor.getPermission(group.getClass().getClassLoader()));
      }
    }
    manager.store();
  }


  public static Set getNamesFromGroups(Set groups)
  {
    // Accepts a mix of String names and Group objects; anything else is cast to Group, and a null
    // set yields an empty set.
    Set set = new HashSet();
    if (groups != null)
    {
      Iterator it = groups.iterator();
      while(it.hasNext())
      {
        Object o = it.next();
        if (o instanceof String)
          set.add(o);
        else
          set.add(((Group) o).getName());
      }
      return set;
    }
    else
      return set;
  }

  public static String[][]  convertPermissionsToStringArrays(Set value)
  {
    // One row per permission, in the set's iteration order.
    String[][] ret = new String[value.size()][3];
    Iterator it = value.iterator();
    int i = 0;
    while (it.hasNext())
    {
      Permission perm = (Permission) it.next();
      ret[i][0] = perm.getClass().getName();
      ret[i][1] = perm.getName();
      ret[i][2] = perm.getActions();
      i++;
    }
    return ret;
  }
}
