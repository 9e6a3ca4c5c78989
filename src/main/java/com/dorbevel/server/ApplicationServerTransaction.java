package com.dorbevel.server;

import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.util.LogEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A transaction of the ApplicationServerTransactionManager. One enlisted resource manager is
 * committed in one phase; several resource managers, or other servers joined over RMI, are
 * prepared and then committed, with the commit bracketed in the manager's transaction log.
 * <p>
 * Ids: the global id is the creator's server id plus getGlobalID() (16 bytes for transactions
 * begun here: the start time of this VM's server, then simpleID). Each branch Xid has that global
 * id as its global transaction id (GTRID_LENGTH bytes, the id the log records) and this server's
 * id plus a branch number as its qualifier, under FORMAT_ID.
 */
public class ApplicationServerTransaction extends ApplicationServerTransactionSynchronization
  implements Transaction
{
  public static final int FORMAT_ID = 0x444F5242;
  public static final int GLOBAL_ID_LENGTH = 16;
  public static final int GTRID_LENGTH = 8 + GLOBAL_ID_LENGTH;
  private static final long RUN_ID = System.currentTimeMillis();

  private static final int ACTIVE = 0, SUSPENDED = 1, ENDED = 2;

  public long start;
  public long timeout;
  public int status = Status.STATUS_ACTIVE;
  public long serverID;
  public byte[] idBytes;
  public int queueNumber;
  public long simpleID;
  public ApplicationServerTransactionManager manager;

  private long defaultTimeout;
  private boolean suspended;
  private boolean beforeCompletionCalled;
  private String rollbackMessage;
  private Throwable firstThrowable;
  private List synchronizations;
  /** Every enlisted resource; joined ones share the Xid of an earlier one. */
  private List branches = new ArrayList();
  private int branchCount;
  private List rmiConnections;
  private RMIConnection masterConnection;

  /** One resource in this transaction: its Xid and how it stands with it. */
  private static class Branch
  {
    XAResource resource;
    Xid xid;
    int state;
    boolean joined;
    boolean done;
  }

  public ApplicationServerTransaction(long simpleID, ApplicationServerTransactionManager manager, int queueNo, long timeout, ThreadState threadState, long serverID, byte[] id)
  {
    super(threadState);
    setTransaction(this);
    if (ApplicationServer.DMS_GATE) ApplicationServerTransactionManager.getDmsNoun();
    this.simpleID = simpleID;
    this.manager = manager;
    this.queueNumber = queueNo;
    this.timeout = this.defaultTimeout = timeout;
    this.serverID = serverID;
    this.start = System.currentTimeMillis();
    if (id == null)
    {
      id = new byte[GLOBAL_ID_LENGTH];
      putLong(id, 0, RUN_ID);
      putLong(id, 8, simpleID);
    }
    this.idBytes = id;
    log("Transaction " + this + " begun");
  }

  private static void putLong(byte[] data, int offset, long value)
  {
    for (int i = 7; i >= 0; i--, value >>= 8) data[offset + i] = (byte) value;
  }

  public static String getStatusName(int status)
  {
    switch (status)
    {
      case Status.STATUS_ACTIVE: return "ACTIVE";
      case Status.STATUS_MARKED_ROLLBACK: return "MARKED_ROLLBACK";
      case Status.STATUS_PREPARED: return "PREPARED";
      case Status.STATUS_COMMITTED: return "COMMITTED";
      case Status.STATUS_ROLLEDBACK: return "ROLLEDBACK";
      case Status.STATUS_UNKNOWN: return "UNKNOWN";
      case Status.STATUS_NO_TRANSACTION: return "NO_TRANSACTION";
      case Status.STATUS_PREPARING: return "PREPARING";
      case Status.STATUS_COMMITTING: return "COMMITTING";
      case Status.STATUS_ROLLING_BACK: return "ROLLING_BACK";
      default: return "STATUS_" + status;
    }
  }

  public int getStatus() throws SystemException
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public boolean isStatusSuspended()
  {
    return suspended;
  }

  /**
   * Marks the transaction as taken off its thread; its resources stay associated until their
   * connections delist them.
   */
  public void setStatusSuspended()
  {
    suspended = true;
  }

  public synchronized void handleResume()
  {
    suspended = false;
    super.handleResume();
  }

  public byte[] getGlobalID()
  {
    return idBytes;
  }

  public long getCreatorID()
  {
    return serverID;
  }

  public boolean equals(long serverID, byte[] id)
  {
    return this.serverID == serverID && Arrays.equals(idBytes, id);
  }

  /**
   * The global transaction id of every branch, and the id the transaction log records.
   */
  public byte[] getXidGlobalID()
  {
    byte[] gtrid = new byte[8 + idBytes.length];
    putLong(gtrid, 0, serverID);
    System.arraycopy(idBytes, 0, gtrid, 8, idBytes.length);
    return gtrid;
  }

  public String getRollbackMessage()
  {
    return rollbackMessage;
  }

  public Throwable getFirstThrowable()
  {
    return firstThrowable;
  }

  protected void setRollbackMessage(String message)
  {
    if (rollbackMessage == null) rollbackMessage = message;
  }

  protected void addException(Throwable t)
  {
    if (firstThrowable == null) firstThrowable = t;
  }

  protected void checkStatus(boolean doActiveCheck) throws RollbackException
  {
    if (status == Status.STATUS_ROLLEDBACK || status == Status.STATUS_ROLLING_BACK
        || (doActiveCheck && status != Status.STATUS_ACTIVE))
      throw new RollbackException("Transaction was rolled back" + (rollbackMessage == null ? "" : ": " + rollbackMessage));
  }

  protected void logToGlobalServer(String text, Throwable t)
  {
    if (manager.server != null) manager.server.log(text, t);
    else
    {
      System.err.println(text);
      if (t != null) t.printStackTrace();
    }
  }

  public void log(String text)
  {
    if (manager.logger != null) manager.logger.log(new LogEvent(text));
  }

  public void setTransactionTimeout(int seconds)
  {
    timeout = seconds > 0 ? seconds * 1000L : defaultTimeout;
  }

  public synchronized void setRollbackOnly() throws IllegalStateException, SystemException
  {
    if (status == Status.STATUS_ACTIVE) status = Status.STATUS_MARKED_ROLLBACK;
  }

  public synchronized void setRollbackOnly(String message, Throwable t) throws SystemException
  {
    setRollbackMessage(message);
    if (t != null) addException(t);
    setRollbackOnly();
  }

  public synchronized void registerSynchronization(Synchronization synchronization) throws RollbackException, IllegalStateException, SystemException
  {
    if (status == Status.STATUS_MARKED_ROLLBACK) throw new RollbackException("Transaction is marked for rollback");
    if (status != Status.STATUS_ACTIVE) throw new IllegalStateException("Transaction is " + getStatusName(status));
    if (synchronizations == null) synchronizations = new ArrayList();
    synchronizations.add(synchronization);
  }

  // Resources

  public boolean enlistResource(XAResource resource) throws RollbackException, IllegalStateException, SystemException
  {
    return enlistResource(resource, null);
  }

  /**
   * Starts resource in this transaction: in the branch xid if given, in the branch of an enlisted
   * resource of the same resource manager (joined), or else in a new branch. A resource ended or
   * suspended here is started again in its own branch.
   */
  public synchronized boolean enlistResource(XAResource resource, Xid xid) throws RollbackException, IllegalStateException, SystemException
  {
    if (status == Status.STATUS_MARKED_ROLLBACK) throw new RollbackException("Transaction is marked for rollback" + (rollbackMessage == null ? "" : ": " + rollbackMessage));
    if (status != Status.STATUS_ACTIVE) throw new IllegalStateException("Transaction is " + getStatusName(status));
    try
    {
      Branch branch = getBranch(resource);
      if (branch != null)
      {
        if (branch.state == ACTIVE) return false;
        if (branch.state == SUSPENDED)
        {
          try { resource.start(branch.xid, XAResource.TMRESUME); }
          catch (XAException e) { resource.start(branch.xid, XAResource.TMJOIN); }
        }
        else resource.start(branch.xid, XAResource.TMJOIN);
        branch.state = ACTIVE;
        return true;
      }
      branch = new Branch();
      branch.resource = resource;
      if (xid == null)
        for (int i = 0; i < branches.size() && xid == null; i++)
        {
          Branch other = (Branch) branches.get(i);
          try
          {
            if (other.resource.isSameRM(resource))
            {
              resource.start(other.xid, XAResource.TMJOIN);
              xid = other.xid;
              branch.joined = true;
            }
          }
          catch (XAException e)
          {
            // not joinable: it gets a branch of its own
          }
        }
      if (xid == null)
      {
        xid = new BranchXid(getXidGlobalID(), manager.serverIDBytes, ++branchCount);
        resource.start(xid, XAResource.TMNOFLAGS);
      }
      else if (!branch.joined)
        resource.start(xid, XAResource.TMNOFLAGS);
      branch.xid = xid;
      branches.add(branch);
      return true;
    }
    catch (XAException e)
    {
      throw systemException("Error enlisting resource " + resource, e);
    }
  }

  /**
   * Ends the association of resource with TMSUCCESS, TMSUSPEND or TMFAIL (which marks the
   * transaction for rollback). Answers false if it is not associated here, as after completion.
   */
  public synchronized boolean delistResource(XAResource resource, int flag) throws IllegalStateException, SystemException
  {
    Branch branch = getBranch(resource);
    if (branch == null || branch.state == ENDED || (branch.state == SUSPENDED && flag == XAResource.TMSUSPEND)) return false;
    try
    {
      resource.end(branch.xid, flag);
      branch.state = flag == XAResource.TMSUSPEND ? SUSPENDED : ENDED;
      if (flag == XAResource.TMFAIL) setRollbackOnly("Resource " + resource + " failed", null);
      return true;
    }
    catch (XAException e)
    {
      branch.state = ENDED;
      setRollbackOnly("Error delisting resource " + resource, e);
      throw systemException("Error delisting resource " + resource, e);
    }
  }

  public synchronized boolean checkCurrentResourceIsEnlisted(XAResource resource)
  {
    Branch branch = getBranch(resource);
    return branch != null && branch.state == ACTIVE;
  }

  public boolean reEnlistResource(XAResource resource) throws RollbackException, SystemException
  {
    return checkCurrentResourceIsEnlisted(resource) || enlistResource(resource, null);
  }

  /**
   * Resumes every suspended resource, after the transaction came back to a thread.
   */
  public synchronized void reEnlistAllResources() throws RollbackException, SystemException
  {
    suspended = false;
    for (int i = 0; i < branches.size(); i++)
    {
      Branch branch = (Branch) branches.get(i);
      if (branch.state == SUSPENDED) enlistResource(branch.resource, null);
    }
  }

  private Branch getBranch(XAResource resource)
  {
    for (int i = 0; i < branches.size(); i++)
      if (((Branch) branches.get(i)).resource == resource) return (Branch) branches.get(i);
    return null;
  }

  private void endAll(int flag)
  {
    for (int i = 0; i < branches.size(); i++)
    {
      Branch branch = (Branch) branches.get(i);
      if (branch.state == ENDED) continue;
      try { branch.resource.end(branch.xid, flag); }
      catch (XAException e)
      {
        if (flag == XAResource.TMSUCCESS) setRollbackMessage("Error ending resource " + branch.resource + ": " + e);
        addException(e);
        status = Status.STATUS_MARKED_ROLLBACK;
      }
      branch.state = ENDED;
    }
  }

  /** The branches to prepare and complete: one per resource manager. */
  private List getPrimaryBranches()
  {
    List primary = new ArrayList();
    for (int i = 0; i < branches.size(); i++)
      if (!((Branch) branches.get(i)).joined) primary.add(branches.get(i));
    return primary;
  }

  private static boolean isRolledBack(XAException e)
  {
    return e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND;
  }

  private static SystemException systemException(String message, Throwable cause)
  {
    SystemException e = new SystemException(message + ": " + cause);
    e.initCause(cause);
    return e;
  }

  // RMI: other servers taking part, and the server that controls this one

  /**
   * Records a connection this transaction's calls go over; true the first time for a connection.
   */
  public synchronized boolean addRMIConnection(RMIConnection connection)
  {
    if (rmiConnections == null) rmiConnections = new ArrayList();
    if (rmiConnections.contains(connection)) return false;
    rmiConnections.add(connection);
    return true;
  }

  public RMIConnection getMasterConnection()
  {
    return masterConnection;
  }

  public void setMasterConnection(RMIConnection connection)
  {
    this.masterConnection = connection;
  }

  /**
   * Prepare request of the master server: this server's part is prepared (success) or marked
   * for rollback; a part that cannot commit is rolled back and the exception answers the master.
   */
  public synchronized void prepareFromMaster(boolean success) throws RollbackException, SystemException
  {
    if (!success)
    {
      setRollbackOnly();
      return;
    }
    if (status == Status.STATUS_PREPARED) return;
    if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
      throw new RollbackException("Transaction is " + getStatusName(status));
    if (!prepare()) throw rolledBack();
  }

  /**
   * Commit request of the master server.
   */
  public void commitLocal() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    synchronized (this)
    {
      if (status == Status.STATUS_PREPARED)
      {
        commitPrepared(null, null);
        return;
      }
    }
    commit();
  }

  // Completion

  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException
  {
    TwoPhaseCommitProvider provider;
    synchronized (this)
    {
      if (status == Status.STATUS_ROLLEDBACK) throw rolledBack();
      if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
        throw new IllegalStateException("Transaction is " + getStatusName(status));
      suspended = false;
      if (status == Status.STATUS_ACTIVE && start + timeout < System.currentTimeMillis())
        setRollbackOnly("timed out", null);
      beforeCompletionAll();
      endAll(XAResource.TMSUCCESS);
      if (status == Status.STATUS_MARKED_ROLLBACK)
      {
        rollbackAll(true);
        throw rolledBack();
      }
      List primary = getPrimaryBranches();
      int remote = rmiConnections == null ? 0 : rmiConnections.size();
      if (primary.size() + remote == 0)
      {
        completed(Status.STATUS_COMMITTED);
        return;
      }
      if (remote == 0 && primary.size() == 1)
      {
        commitOnePhase((Branch) primary.get(0));
        return;
      }
      provider = manager.get2pc_className() == null ? null : getTwoPhaseCommitProvider();
      if (provider == null)
      {
        if (!prepare()) throw rolledBack();
        commitPrepared(null, null);
        return;
      }
      // from here on the timeout task leaves it alone
      status = Status.STATUS_PREPARING;
    }
    // The provider keeps the transaction it works for, so one commit goes through it at a time.
    synchronized (provider)
    {
      synchronized (this)
      {
        if (status != Status.STATUS_PREPARING) throw rolledBack();
        provider.setTransactionHandle(this);
        if (!prepareRMI()) throw rolledBack();
        status = Status.STATUS_PREPARED;
        commitPrepared(provider, getPrimaryBranches());
      }
    }
  }

  /**
   * Completes the transaction the way a container does at the end of a method: commits it, or
   * rolls it back when it is marked so. A rollback leaves its reason in getRollbackMessage().
   */
  public void end() throws HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    try
    {
      int status = getStatus();
      if (status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK) commit();
    }
    catch (RollbackException e)
    {
      // the reason, if any, is in rollbackMessage
    }
  }

  public void rollback() throws IllegalStateException, SystemException
  {
    rollback(true, null);
  }

  /**
   * Rolls back this transaction, telling the other servers in it when notifyRemote is set.
   */
  public synchronized void rollback(boolean notifyRemote, String message) throws IllegalStateException, SystemException
  {
    if (status == Status.STATUS_ROLLEDBACK || status == Status.STATUS_ROLLING_BACK) return;
    if (status == Status.STATUS_COMMITTED || status == Status.STATUS_COMMITTING)
      throw new IllegalStateException("Transaction is " + getStatusName(status));
    if (message != null) setRollbackMessage(message);
    if (!rollbackAll(notifyRemote))
      throw systemException("Error rolling back transaction " + this, firstThrowable);
  }

  /**
   * The resources were rolled back: the exception commit() throws.
   */
  private RollbackException rolledBack()
  {
    RollbackException e = new RollbackException("Transaction was rolled back" + (rollbackMessage == null ? "" : ": " + rollbackMessage));
    if (firstThrowable != null) e.initCause(firstThrowable);
    return e;
  }

  private void beforeCompletionAll()
  {
    if (status != Status.STATUS_ACTIVE || beforeCompletionCalled) return;
    beforeCompletionCalled = true;
    for (int i = 0; synchronizations != null && i < synchronizations.size() && status == Status.STATUS_ACTIVE; i++)
    {
      try { ((Synchronization) synchronizations.get(i)).beforeCompletion(); }
      catch (Throwable t)
      {
        setRollbackMessage("Error in beforeCompletion: " + t);
        addException(t);
        status = Status.STATUS_MARKED_ROLLBACK;
      }
    }
    if (status == Status.STATUS_ACTIVE) beforeCompletion();
  }

  /**
   * Ends the resources and prepares the other servers and every branch. False if any could not
   * prepare; everything is rolled back then.
   */
  private boolean prepare()
  {
    beforeCompletionAll();
    endAll(XAResource.TMSUCCESS);
    if (status == Status.STATUS_MARKED_ROLLBACK)
    {
      rollbackAll(true);
      return false;
    }
    status = Status.STATUS_PREPARING;
    if (!prepareRMI()) return false;
    List primary = getPrimaryBranches();
    for (int i = 0; i < primary.size(); i++)
    {
      Branch branch = (Branch) primary.get(i);
      try
      {
        if (branch.resource.prepare(branch.xid) == XAResource.XA_RDONLY) branch.done = true;
      }
      catch (XAException e)
      {
        if (isRolledBack(e)) branch.done = true;
        setRollbackMessage("Error preparing resource " + branch.resource + ": " + e);
        addException(e);
        rollbackAll(true);
        return false;
      }
    }
    status = Status.STATUS_PREPARED;
    return true;
  }

  private boolean prepareRMI()
  {
    for (int i = 0; rmiConnections != null && i < rmiConnections.size(); i++)
    {
      try { ((RMIConnection) rmiConnections.get(i)).transactionPrepare(this, true); }
      catch (Throwable t)
      {
        setRollbackMessage("Remote prepare failed: " + t);
        addException(t);
        rollbackAll(true);
        return false;
      }
    }
    return true;
  }

  private void commitOnePhase(Branch branch) throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    status = Status.STATUS_COMMITTING;
    try
    {
      branch.resource.commit(branch.xid, true);
    }
    catch (XAException e)
    {
      addException(e);
      if (isRolledBack(e) || e.errorCode == XAException.XA_HEURRB)
      {
        setRollbackMessage("Resource rolled back: " + e);
        completed(Status.STATUS_ROLLEDBACK);
        if (isRolledBack(e)) throw rolledBack();
        throw new HeuristicRollbackException(e.toString());
      }
      if (e.errorCode != XAException.XA_HEURCOM)
      {
        completed(Status.STATUS_UNKNOWN);
        if (e.errorCode == XAException.XA_HEURMIX || e.errorCode == XAException.XA_HEURHAZ)
          throw new HeuristicMixedException(e.toString());
        throw systemException("Outcome of commit unknown", e);
      }
    }
    completed(Status.STATUS_COMMITTED);
  }

  /**
   * The commit decision: logged, then carried out on the branches (or by the provider) and the
   * other servers. A branch that failed for a reason that may pass leaves the commit open in the
   * log, so recovery completes it.
   */
  private void commitPrepared(TwoPhaseCommitProvider provider, List primary) throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    byte[] gtrid = getXidGlobalID();
    boolean logged = manager.transactionLogOut != null;
    if (logged)
    {
      try { manager.logCommitStart(gtrid); }
      catch (IOException e)
      {
        setRollbackMessage("Could not write the transaction log: " + e);
        addException(e);
        rollbackAll(true);
        throw rolledBack();
      }
    }
    status = Status.STATUS_COMMITTING;
    int committed = 0, failed = 0;
    boolean open = false;
    if (provider != null)
    {
      XAResource[] resources = new XAResource[primary.size()];
      Xid[] xids = new Xid[primary.size()];
      for (int i = 0; i < resources.length; i++)
      {
        resources[i] = ((Branch) primary.get(i)).resource;
        xids[i] = ((Branch) primary.get(i)).xid;
      }
      boolean success;
      try
      {
        success = provider.commit(resources, xids);
      }
      catch (Exception e)
      {
        addException(e);
        success = false;
      }
      if (!success)
      {
        try { provider.rollback(resources, xids); }
        catch (SystemException e) { addException(e); }
        for (int i = 0; i < primary.size(); i++) ((Branch) primary.get(i)).done = true;
        setRollbackMessage("Two-phase commit by " + provider.getClass().getName() + " failed");
        rollbackAll(true);
        if (logged) logCommitEnd(gtrid);
        throw rolledBack();
      }
      committed += primary.size();
    }
    else
    {
      primary = getPrimaryBranches();
      for (int i = 0; i < primary.size(); i++)
      {
        Branch branch = (Branch) primary.get(i);
        if (branch.done) continue;
        try
        {
          branch.resource.commit(branch.xid, false);
          committed++;
        }
        catch (XAException e)
        {
          addException(e);
          if (e.errorCode == XAException.XA_HEURCOM || e.errorCode == XAException.XAER_NOTA) committed++;
          else if (e.errorCode == XAException.XA_RETRY || e.errorCode == XAException.XAER_RMFAIL || e.errorCode == XAException.XAER_RMERR) open = true;
          else failed++;
        }
      }
    }
    for (int i = 0; rmiConnections != null && i < rmiConnections.size(); i++)
    {
      try
      {
        ((RMIConnection) rmiConnections.get(i)).transactionCommit(this, true);
        committed++;
      }
      catch (Throwable t)
      {
        addException(t);
        failed++;
      }
    }
    if (logged && !open) logCommitEnd(gtrid);
    completed(Status.STATUS_COMMITTED);
    if (failed + (open ? 1 : 0) > 0)
    {
      if (committed == 0) throw new HeuristicRollbackException("No resource committed: " + firstThrowable);
      throw new HeuristicMixedException("Some resources did not commit: " + firstThrowable);
    }
  }

  private void logCommitEnd(byte[] gtrid) throws SystemException
  {
    try { manager.logCommitEnd(gtrid); }
    catch (IOException e) { throw systemException("Could not write the transaction log", e); }
  }

  /**
   * Rolls back every branch and, if notifyRemote, the other servers, then completes. False if a
   * resource could not roll back.
   */
  private boolean rollbackAll(boolean notifyRemote)
  {
    // lets the components undo what they did (created entities)
    status = Status.STATUS_MARKED_ROLLBACK;
    try { beforeCompletion(); }
    catch (Throwable t) { addException(t); }
    status = Status.STATUS_ROLLING_BACK;
    endAll(XAResource.TMFAIL);
    status = Status.STATUS_ROLLING_BACK;
    boolean ok = true;
    List primary = getPrimaryBranches();
    for (int i = 0; i < primary.size(); i++)
    {
      Branch branch = (Branch) primary.get(i);
      if (branch.done) continue;
      try { branch.resource.rollback(branch.xid); }
      catch (XAException e)
      {
        if (e.errorCode != XAException.XAER_NOTA && !isRolledBack(e))
        {
          addException(e);
          ok = false;
        }
      }
      branch.done = true;
    }
    for (int i = 0; notifyRemote && rmiConnections != null && i < rmiConnections.size(); i++)
    {
      try { ((RMIConnection) rmiConnections.get(i)).transactionRollback(this, true); }
      catch (Throwable t)
      {
        this.log("Error rolling back transaction on " + rmiConnections.get(i), t);
      }
    }
    completed(Status.STATUS_ROLLEDBACK);
    return ok;
  }

  /**
   * Final status: synchronizations and components are told, and the manager forgets this
   * transaction.
   */
  protected void completed(int finalStatus)
  {
    status = finalStatus;
    for (int i = 0; synchronizations != null && i < synchronizations.size(); i++)
    {
      try { ((Synchronization) synchronizations.get(i)).afterCompletion(finalStatus); }
      catch (Throwable t) { this.log("Error in afterCompletion", t); }
    }
    super.afterCompletion(finalStatus);
    branches.clear();
    rmiConnections = null;
    manager.removeTransaction(queueNumber, simpleID);
    queueNumber = -1;
    if (finalStatus == Status.STATUS_COMMITTED) ApplicationServerTransactionManager.incrCommitted();
    else ApplicationServerTransactionManager.incrAborted();
    log("Transaction " + this + (finalStatus == Status.STATUS_COMMITTED ? " committed" : " rolled back" + (rollbackMessage == null ? "" : ": " + rollbackMessage)));
  }

  /**
   * The manager's commit coordinator (the commit class of the global application), created once.
   */
  private TwoPhaseCommitProvider getTwoPhaseCommitProvider() throws SystemException
  {
    synchronized (manager)
    {
      if (manager.twoPhaseCommitProvider == null)
      {
        try
        {
          ClassLoader loader = manager.server == null ? getClass().getClassLoader() : manager.server.getLibraryClassLoader();
          TwoPhaseCommitProvider provider = (TwoPhaseCommitProvider) Class.forName(manager.get2pc_className(), true, loader).getDeclaredConstructor().newInstance();
          provider.setProperties(manager.get2pc_properties() == null ? new Properties() : manager.get2pc_properties());
          manager.twoPhaseCommitProvider = provider;
        }
        catch (Exception e)
        {
          throw systemException("Error creating the commit coordinator " + manager.get2pc_className(), e);
        }
      }
      return manager.twoPhaseCommitProvider;
    }
  }

  public String toString()
  {
    return "Transaction[" + hex(getXidGlobalID()) + ", " + getStatusName(status) + "]";
  }

  static String hex(byte[] data)
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < data.length; i++) buffer.append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
    return buffer.toString();
  }

  /**
   * The Xid of a branch: global id, and this server's id plus the branch number as qualifier.
   */
  static class BranchXid implements Xid
  {
    private byte[] globalID;
    private byte[] branch;

    BranchXid(byte[] globalID, byte[] serverIDBytes, int number)
    {
      this.globalID = globalID;
      branch = new byte[12];
      if (serverIDBytes != null) System.arraycopy(serverIDBytes, 0, branch, 0, Math.min(8, serverIDBytes.length));
      for (int i = 11; i >= 8; i--, number >>= 8) branch[i] = (byte) number;
    }

    public int getFormatId()
    {
      return FORMAT_ID;
    }

    public byte[] getGlobalTransactionId()
    {
      return globalID.clone();
    }

    public byte[] getBranchQualifier()
    {
      return branch.clone();
    }

    public boolean equals(Object o)
    {
      return o instanceof Xid && ((Xid) o).getFormatId() == FORMAT_ID
        && Arrays.equals(globalID, ((Xid) o).getGlobalTransactionId()) && Arrays.equals(branch, ((Xid) o).getBranchQualifier());
    }

    public int hashCode()
    {
      return Arrays.hashCode(globalID) * 31 + Arrays.hashCode(branch);
    }

    public String toString()
    {
      return "Xid[" + hex(globalID) + "/" + hex(branch) + "]";
    }
  }
}
