/*
 * Resolves a set of declared security roles into concrete groups and users through a UserManager,
 * and answers whether a user calling from an address holds any of them. Resolution is lazy: a null
 * groups array marks the state before initPrincipals runs, and getGroups, getUsers and impliesUser
 * all trigger it. When several roles are declared, each role with an access mask is split off into
 * its own single-role RuntimeSecurityRole so that its mask gates only that role. A lone masked
 * role instead sets this object's mask. impliesUser checks the mask, then the all-users flag, then
 * groups, users and finally sub-roles.
 */
package com.dorbevel.server;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.deployment.SecurityRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RuntimeSecurityRole
{

  private UserManager manager;
  /**
   * Set of SecurityRole objects held by reference; initPrincipals removes masked roles from it
   * when it splits them off into sub-roles.
   */
  private Set roles;
  private boolean impliesAll;
  private Group[] groups;
  private User[] users;
  private RuntimeSecurityRole[] subRoles;
  /**
   * Address filter applied before any principal check; it is set only when this object holds a
   * single masked role, either directly or as a split-off sub-role.
   */
  private AccessRegionSet accessMask;

  public RuntimeSecurityRole(UserManager manager, Set roles)
  {
    if (manager == null)
      throw new NullPointerException("UserManager was null");
    if (roles == null)
      throw new NullPointerException("Roles where null");

    this.manager = manager;

    this.roles = roles;
  }

  public boolean impliesUser(User user, AddressContainer addressContainer)
  {
    // A null user is replaced by the server's anonymous user so the checks below never see null.
    if(user==null)
      user = ApplicationServer.instance.getUserManager().getAnonymousUser();

    if (groups == null)
      initPrincipals();

    // The mask is checked before impliesAll, so even an all-users role denies callers from a
    // disallowed address; with no container on the call or on the thread, the mask is skipped.
    if(this.accessMask != null) 
    {
      if (addressContainer == null) 
      {
        addressContainer = ThreadState.getCurrentState().getAddressContainer();
      }

      if (addressContainer != null) 
      {
        if(!accessMask.allow(addressContainer.getInetAddress())) 
        {
          return false;
        }
      }
    }
    
    if (impliesAll)
      return true;

    if (user instanceof RoleUser)
    {

      // A role user whose own role is among the declared roles is implied directly.
      if (
        roles != null && roles.contains(((RoleUser) user).getRole()))
        return true;

      // A role user is implied when every user of its role is one of ours;
      // a single unknown user denies it outright.
      try
      {
        Collection allusers = getUsers();
        List users = ((RoleUser) user).getRole().getUsers();
        Iterator it2 = users.iterator();
        boolean implies = false;
        while (it2.hasNext())
        {
          String name = (String) it2.next();

          implies = false;
          Iterator it = allusers.iterator();
          while (it.hasNext()) {
            User u = (User) it.next();
            if (u.getName().equals(name)) {
              implies = true;
              break;
            }

          }

          if (!implies)
            return false;

        }

        // implies is still false here only when the role has no users; the check then falls
        // through to groups, as it also does after any exception in the loop.
        if (implies)
          return true;

      }
      catch (Exception x)
      {
      }

      if (groups == null)
      {
        initPrincipals();
        if (impliesAll)
          return true;
      }
    }

    if (groups == null)
    {
      initPrincipals();

      if(this.accessMask != null) 
      {
        if (addressContainer == null) 
        {
          addressContainer = ThreadState.getCurrentState().getAddressContainer();
        }

        if (addressContainer != null)
        {
          if(!accessMask.allow(addressContainer.getInetAddress())) 
          {
            return false;
          }
        }
      }
      
      if (impliesAll)
        return true;

    }

    for (int i = 0; i < groups.length; i++)
      if (user.isMemberOf(groups[i]))
        return true;

    for (int i = 0; i < users.length; i++)
      if (user.equals(users[i]))
        return true;

    if (subRoles != null)
    {

      // Each sub-role applies its own access mask, so a masked role admits the user only from its
      // allowed addresses.
      for (int i = 0; i < subRoles.length; i++)
        if (subRoles[i].impliesUser(user, addressContainer))
          return true;

      return false;
    }

    return false;
  }

  public void initPrincipals()
  {

    Set users = new HashSet();
    Set groups = new HashSet();
    Iterator it = roles.iterator();
    // count is taken before any removal, so a single masked role stays on this object instead of
    // being split off.
    int count = roles.size();
    List subRoles = new ArrayList();
    while (it.hasNext()) 
    {
      SecurityRole role = (SecurityRole) it.next();
      if (role == null)
        continue;
        
      if (role.impliesAll())
      {
        if (role.getAccessMask() == null)
        {
          // An unmasked all-users role ends resolution at once, leaving groups null and skipping
          // the remaining roles.
          impliesAll = true;
          return;
        } 
        else 
        {
          if (count == 1)
          {
            this.accessMask = role.getAccessMask();
            impliesAll = true;
            return;
          }
          else
          {
            Set hs = new HashSet();
            hs.add(role);
            subRoles.add(new RuntimeSecurityRole(manager, hs));
            it.remove();
            continue;
          }
        }
      }
      else 
      {
        if (role.getAccessMask() != null)
        {
          if (count == 1)
          {
            this.accessMask = role.getAccessMask();
          }
          else
          {
            Set hs = new HashSet();
            hs.add(role);
            RuntimeSecurityRole subRole = new RuntimeSecurityRole(manager, hs);
            subRoles.add(subRole);
            it.remove();
            continue;
          }
        }
      }


      users.addAll(role.getUsers());
      groups.addAll(role.getGroups());
    }

    List l = new ArrayList();
    List l2 = new ArrayList();

    // When no role lists any user or group, the role names themselves are looked up as group
    // names; a role named admin with no principals resolves to the group admin if the manager
    // knows it.
    if(users.isEmpty() && groups.isEmpty())
    {
      it = roles.iterator();
      while(it.hasNext())
      {
        SecurityRole role = (SecurityRole)it.next();
        if (role.getAccessMask() != null)
        {
          if (roles.size() > 1)
          {
            Set hs = new HashSet();
            hs.add(role);
            subRoles.add(new RuntimeSecurityRole(manager, hs));
          }
          else
          {
            groups.add(role.getName());
            this.accessMask = role.getAccessMask();
          }
        }
        else
        {
          groups.add(role.getName());
        }
      }
    }

    it = users.iterator();
    while (it.hasNext())
    {
      // Names the manager does not know are dropped, so a role with only unknown principals
      // implies nobody through these arrays.
      User user = manager.getUser(it.next().toString());
      if (user != null)
        l.add(user);
    }
    
    it = groups.iterator();
    while (it.hasNext())
    {
      Object o = it.next();
      if (o == null)
        continue;

      Group group = manager.getGroup(o.toString());
      if (group != null)
        l2.add(group);
    }

    this.groups = new Group[l2.size()];
    this.groups = (Group[]) l2.toArray(this.groups);

    this.users = new User[l.size()];
    this.users = (User[]) l.toArray(this.users);

    if (subRoles.size() > 0)
    {
      this.subRoles = new RuntimeSecurityRole[subRoles.size()];
      this.subRoles = (RuntimeSecurityRole[]) subRoles.toArray(this.subRoles);
    }
  }

  public Collection getGroups()
  {
    if (groups == null)
      initPrincipals();

    return groups == null ? Collections.EMPTY_LIST : Arrays.asList(groups);
  }

  public Collection getUsers()
  {
    if (groups == null)
      initPrincipals();

    return users == null ? Collections.EMPTY_LIST : Arrays.asList(users);
  }

  public void setImpliesAll(boolean v)
  {
    impliesAll = v;
  }

  public boolean impliesAll()
  {
    // Returns false whenever a mask is set, because an all-users role limited by address does not
    // admit every caller.
    if (this.accessMask != null) return false;

    return impliesAll;
  }
}
