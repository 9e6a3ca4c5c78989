/*
 * Base context for a bean instance that holds its remote and local wrapper/home pairs and lazily
 * fills in the missing half of a pair by calling getTheOtherLRWrappers on whichever home is
 * present. Security and transaction queries go through getDorbevelHome, which prefers the remote
 * home and otherwise uses the local one, and through the per-thread ThreadState. Several accessors
 * reject calls while the home reports inSetContext, and the rollback accessors reject calls during
 * afterCompletion. resetFields clears the wrapper/home references, while the pool flag is kept
 * separately.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.RoleUser;
import com.dorbevel.server.ThreadState;

import java.security.Identity;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

public abstract class AbstractEJBContext {
  public AbstractEJBObject remoteWrapper;
  public AbstractEJBHome remoteHome;
  public AbstractEJBObject localWrapper;
  public AbstractEJBHome localHome;
  public ArrayList wrapList = new ArrayList(10);
  public boolean canBeReleased = true;
  protected int cacheStartTime;
  /**
   * Only written by setInPool and read by getInPool; resetFields leaves it unchanged.
   */
  private boolean inPool = false;


  public javax.ejb.EJBObject getEJBObject() {

    // A home without its matching wrapper means the pair was never completed, so the call fails
    // before any lookup. For example, remoteHome set with remoteWrapper null throws here.
    if ((remoteWrapper == null && remoteHome != null) || (localWrapper == null && localHome != null)) {
      throw new IllegalStateException("getEJBObject not allowed or not successful [1]");
    }

    if ((remoteHome != null && remoteHome.inSetContext) ||
        (localHome != null && localHome.inSetContext)) {
      throw new IllegalStateException("getEJBObject cannot be called from setXXXContext");
    }

    if (remoteWrapper != null) {
      return (javax.ejb.EJBObject) remoteWrapper;
    }
    else {
      // Only the local side is known, so the local home is asked to fill remoteWrapper on this
      // context; if it leaves it null the call fails below.
      localHome.getTheOtherLRWrappers(this);

      if (remoteWrapper == null) {
        throw new IllegalStateException("getEJBObject not allowed or not successful [2]");
      }
      else {
        return (javax.ejb.EJBObject) remoteWrapper;
      }
    }
  }

  /**
   * Clears only the four wrapper/home references; wrapList, canBeReleased and the pool flag keep
   * their values.
   */
  public void resetFields() {
    remoteWrapper = null;
    remoteHome = null;
    localWrapper = null;
    localHome = null;
  }

  public javax.ejb.EJBLocalObject getEJBLocalObject() {

    if ((remoteWrapper == null && remoteHome != null) || (localWrapper == null && localHome != null)) {
      throw new IllegalStateException("getEJBLocalObject not allowed or not successful [1]");
    }

    if ((remoteHome != null && remoteHome.inSetContext) ||
      (localHome != null && localHome.inSetContext)) {
      throw new IllegalStateException("getEJBLocalObject cannot be called from setXXXContext");
    }

    if (localWrapper != null) {
      return (javax.ejb.EJBLocalObject) localWrapper;
    }
    else {
      // Mirror of getEJBObject: the remote home is asked to fill localWrapper.
      remoteHome.getTheOtherLRWrappers(this);

      if (localWrapper == null) {
        throw new IllegalStateException("getEJBLocalObject not allowed or not successful [2]");
      }
      else {
        return (javax.ejb.EJBLocalObject) localWrapper;
      }
    }
  }

  public javax.ejb.EJBHome getEJBHome() {
    if (remoteHome != null) {
      return (javax.ejb.EJBHome) remoteHome;
    }
    else {
      // May return null if the local home does not fill remoteHome; getDorbevelHome relies on that
      // null to fall back to the local home.
      localHome.getTheOtherLRWrappers(this);
      return (javax.ejb.EJBHome) remoteHome;
    }
  }

  public javax.ejb.EJBLocalHome getEJBLocalHome() {
    if (localHome != null) {
      return (javax.ejb.EJBLocalHome) localHome;
    }
    else {
      remoteHome.getTheOtherLRWrappers(this);
      return (javax.ejb.EJBLocalHome) localHome;
    }
  }

  public Identity getCallerIdentity() {
    // Identity is abstract, so an empty anonymous subclass is built from the caller principal's
    // name; any failure of getCallerPrincipal propagates.
    return new Identity(getCallerPrincipal().getName()) {
    };
  }

  public Principal getCallerPrincipal() {

    if (getDorbevelHome().inSetContext) {
      throw new java.lang.IllegalStateException(
          "Cannot call getCallerPrincipal()/getCallerIdentity() from within the set" +
          (getDorbevelHome() instanceof EntityEJBHome ? "Entity" : "Session") +
          "Context(...) method");
    }

    ThreadState ts = ThreadState.getCurrentState();
    User u = ts.getUser();

    // A second set-context guard: even when inSetContext is false, a thread running as the
    // no-permissions user inside the home's set-context container is still treated as being in
    // setXXXContext.
    if (u == ApplicationServer.NO_PERMISSIONS_USER && ts.contextContainer == getDorbevelHome().setContextContextContainer) {
      throw new java.lang.IllegalStateException(
          "Cannot call getCallerPrincipal()/getCallerIdentity() from within the set" +
          (getDorbevelHome() instanceof EntityEJBHome ? "Entity" : "Session") +
          "Context(...) method");
    }

    // Role users are mapped to a physical user. When shielded, the role user is kept if it wraps
    // this bean's EJB object or has no shielded user, and otherwise the shielded user replaces it.
    // When not shielded, the first name in the role's user list is looked up, and an empty or null
    // list keeps the role user itself.
    if (u != null && u instanceof RoleUser) {
      if (ts.shieldedUser) {
        // when shielded, the physical identity shields the logical one

        if ((((RoleUser) u).getWrapContext() == getEJBObject()) ||
            (((RoleUser) u).getShieldedUser() == null)) {
          // we are within this container
        }
        else {
          u = ((RoleUser) u).getShieldedUser();
        }
      }
      else {
        // use only the first user mapped to the role
        List l = ((RoleUser) u).getRole().getUsers();
        if (l != null && !l.isEmpty()) {
          String username = (String) l.get(0);
          u = getDorbevelHome().getApplication().getUserManager().getUser(username);
          // if the mapping is wrong, the user doesn't exist
        }
      }
      // A failed user-manager lookup leaves u null, which ends in the exception below.
      if (u != null) {
        return u;
      }
      throw new java.lang.IllegalStateException("Logical Security Role not mapped to physical users");
    }
    // Users that are not role users take the principal from the container's application instead of
    // the thread's user.
    Principal pr =  getDorbevelHome().container.getApplication().getCallerPrincipal();
    if(pr==null) {
      throw new java.lang.IllegalStateException("getCallerPrincipal not allowed or not successful");
    }
    else {
      return pr;
    }
  }

  public boolean isCallerInRole(Identity role) {
    if (getDorbevelHome().inSetContext) {
      throw new java.lang.IllegalStateException(
          "Cannot call isCallerInRole() from within the set" +
          (getDorbevelHome() instanceof EntityEJBHome ? "Entity" : "Session") +
          "Context(...) method");
    }
    // Delegates by the identity's name, exactly like the String overload.
    return getDorbevelHome().isCallerInRole(role.getName(), null);
  }
  public boolean isCallerInRole(String role) {

    if (getDorbevelHome().inSetContext) {
      throw new java.lang.IllegalStateException(
          "Cannot call isCallerInRole() from within the set" +
          (getDorbevelHome() instanceof EntityEJBHome ? "Entity" : "Session") +
          "Context(...) method");
    }
    return getDorbevelHome().isCallerInRole(role, null);
  }

  public UserTransaction getUserTransaction() {

    // Prefers the remote home. Its set-context message names setSessionContext whatever the bean
    // kind.
    AbstractEJBHome abstractEJBHome = (remoteHome != null) ? remoteHome : localHome;

    if (abstractEJBHome.containerManagedTransactions) {
      throw new IllegalStateException("Only beans with user-managed transactions can invoke getUserTransaction()");
    }
    if (abstractEJBHome.inSetContext) {
      throw new IllegalStateException("getUserTransaction() cannot be invoked from setSessionContext()");
    }
    // The home's transaction manager itself is handed out as the UserTransaction.
    return abstractEJBHome.transactionManager;
  }

  public boolean getRollbackOnly() {

    if (!getDorbevelHome().containerManagedTransactions) {
      throw new IllegalStateException("Cannot call getRollbackOnly() when bean-managed transactions are specified");
    }

    if (getDorbevelHome().inAfterCompletion) {
      throw new IllegalStateException("Cannot call getRollbackOnly() from afterCompletion()");
    }

    // The transaction is read from the home's transaction manager, unlike setRollbackOnly, which
    // uses the thread state.
    Transaction tx = getDorbevelHome().transactionManager.getTransaction();
    if (tx == null) {
      throw new IllegalStateException("No active transaction");
    }

    try {
      int s = tx.getStatus();
      // Counts as rollback-only when the transaction is marked for rollback, rolling back or
      // already rolled back. A status that cannot be read is reported as true.
      return s == Status.STATUS_MARKED_ROLLBACK
          || s == Status.STATUS_ROLLING_BACK
          || s == Status.STATUS_ROLLEDBACK;
    }
    catch (SystemException ex) {
      return true;
    }
  }

  public void setRollbackOnly() {

    if (!getDorbevelHome().containerManagedTransactions) {
      throw new IllegalStateException("Cannot call setRollbackOnly() when bean-managed transactions are specified");
    }

    if (getDorbevelHome().inAfterCompletion) {
      throw new IllegalStateException("Cannot call setRollbackOnly() from afterCompletion()");
    }

    ThreadState ts = ThreadState.getCurrentState();
    try {
      // The transaction is the one bound to the current ThreadState. A SystemException from
      // marking it is rethrown as EJBException.
      if (ts.transaction == null) {
        throw new IllegalStateException(
            "Cannot call setRollbackOnly() current thread is NOT associated with a transaction");
      }

      Transaction tx = ts.transaction;
      if (tx == null) {
        throw new IllegalStateException("No active transaction");
      }

      tx.setRollbackOnly();
    }
    catch (javax.transaction.SystemException ex) {
      throw new javax.ejb.EJBException(ex);
    }
  }

  public Properties getEnvironment() {
    // A new empty Properties is returned on each call, so changes a caller makes are not kept.
    return new Properties();
  }

  public AbstractEJBHome getDorbevelHome() {
    try {
      // The remote home is preferred. Any exception or missing remote home on that path falls back
      // to the local home.
      AbstractEJBHome home = (AbstractEJBHome)getEJBHome();
      return (home != null) ? home : (AbstractEJBHome)getEJBLocalHome();
    } catch (Exception e) {
      return (AbstractEJBHome)getEJBLocalHome();
    }
  }

  public void setInPool(boolean inPool) {
    this.inPool = inPool;
  }
  public boolean getInPool() {
    return inPool;
  }
}
