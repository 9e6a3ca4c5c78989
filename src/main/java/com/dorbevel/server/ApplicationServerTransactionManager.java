/*
 * Tracks a server's open transactions and serves the JTA TransactionManager and UserTransaction
 * calls, binding each transaction to the calling thread's ThreadState. begin goes through
 * createTransaction, which registers the new transaction in a growable array under lock;
 * removeTransaction takes it out again and counts it for the statistics. timeoutTransactions
 * snapshots that array, rolls back or marks expired transactions, and from time to time runs
 * updateStatistics, which rolls the minute and hour counters that putTransactionStatistics turns
 * into rates. When an external connector is set, new, suspended and resumed transactions are
 * mirrored in the external manager, and local timeouts are skipped. logCommitStart and
 * logCommitEnd append records to a commit log stream and rewrite that file once enough commits
 * have completed.
 */
package com.dorbevel.server;

import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jts.TransactionService;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.StateIntf;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TSIdentification;

public class ApplicationServerTransactionManager
  implements TransactionManager, TransactionService, UserTransaction
{
  public Logger logger;
  protected TransactionManagerConnector externalConnector;
  public TwoPhaseCommitProvider twoPhaseCommitProvider;
  /**
   * ORBs handed to identifyORB; this class only appends to the list.
   */
  private List orbs = new ArrayList();
  /**
   * Monitor held whenever the transactions array, transactionsInProgress, currentID or the
   * statistics counters are changed.
   */
  private Object lock = new Object();

  /**
   * Next simple ID; createTransaction post-increments it, so the first transaction gets 0.
   */
  private long currentID;
  private long transactionsHandled;
  /**
   * Removals counted in the current minute window; on each minute rollover this moves to the
   * Previous field, and the older Previous value is added to the hour count.
   */
  private long transactionsHandledLastMinute;
  private long transactionsHandledLastMinutePrevious;
  /**
   * Hour-level buckets filled from the minute buckets; on an hour rollover the older Previous
   * value is added to transactionsHandled.
   */
  private long transactionsHandledLastHour;
  private long transactionsHandledLastHourPrevious;
  /**
   * Header of a rewritten commit log: a two-byte big-endian length followed by these bytes.
   */
  byte[] serverIDBytes;
  protected ApplicationServer server;
  /**
   * Packed array: the first transactionsInProgress slots hold the open transactions and the rest
   * are null; capacity starts at 10 and doubles when full.
   */
  protected ApplicationServerTransaction[] transactions = new ApplicationServerTransaction[10];

  protected int transactionsInProgress;
  protected String default2pc_className;
  protected Properties default2pc_properties;
  /**
   * Window start times for the statistics; all four begin at construction time.
   */
  public long transactionsHandledLastHourCleared = System.currentTimeMillis();
  public long transactionsHandledLastHourClearedPrevious = this.transactionsHandledLastHourCleared;

  public long transactionsHandledLastMinuteCleared = this.transactionsHandledLastHourCleared;
  public long transactionsHandledLastMinuteClearedPrevious = this.transactionsHandledLastHourCleared;
  protected String transactionLogOutPath;
  protected OutputStream transactionLogOut;
  protected int commitsInProgress;
  protected int commitsPerformedSinceCleaning;
  /**
   * Reused record buffer holding one marker byte followed by the transaction ID; it grows when
   * needed and never shrinks.
   */
  protected byte[] transactionLogScrapboard = new byte[0];

  /**
   * Read once at class load; any case of "true" in the transaction.debug property turns on
   * tracing.
   */
  public static final boolean DEBUG = System.getProperty("transaction.debug", "false").equalsIgnoreCase("true");

  /**
   * Shared DMS objects, created together by getDmsNoun and then used by the increment helpers.
   */
  protected static NounIntf txnMngrNoun = null;
  protected static StateIntf committedState = null;
  protected static StateIntf abortedState = null;
  protected static StateIntf openTxnCountState = null;


  /** get dms noun for transaction manager
   */
  protected static NounIntf getDmsNoun()
  {
    // Only the first call creates the noun and its three states; later calls return the cached
    // noun.
    if (txnMngrNoun != null)
	return txnMngrNoun;

    txnMngrNoun = ApplicationServer.nounFactory().create(Application.getJ2eeNoun(), "Transaction Manager","oc4j_txnMgr");

    committedState = ApplicationServer.stateFactory().create(txnMngrNoun, "committed transactions","","",0);
    abortedState = ApplicationServer.stateFactory().create(txnMngrNoun, "aborted transactions","","",0);
    openTxnCountState = ApplicationServer.stateFactory().create(txnMngrNoun, "open transactions","","",0);

    return txnMngrNoun;
  }

  /**
   * Acts only when the DMS gate is on, and then needs getDmsNoun to have run so the state exists.
   */
  protected static void incrCommitted() {
    if (ApplicationServer.DMS_GATE)
	committedState.increment(1);
  }

  protected static void incrAborted() {
    if (ApplicationServer.DMS_GATE)
	abortedState.increment(1);
  }

  /**
   * Called with +1 when a transaction is registered and -1 when it is removed.
   */
  protected static void updateOpenTxnCount(int incr) {
    if (ApplicationServer.DMS_GATE)
	openTxnCountState.increment(incr);
  }

  public ApplicationServerTransactionManager(ApplicationServer server)
  {
    this.server = server;
  }

  public void begin()
    throws NotSupportedException, SystemException
  {
    if (DEBUG)
      debug("begin(): begin");
    ThreadState state = ThreadState.getCurrentState();
    try {
      // A JTA transaction is refused while the thread still holds JCA local transactions.
      if (state.hasConnectorLocalTransactions()) {
	throw new SystemException("Cannot start JTA transaction when there are outstanding JCA local transactions");
      }

      // A leftover transaction on the thread may be replaced only when its status is 3
      // (STATUS_COMMITTED) or 4 (STATUS_ROLLEDBACK); any other status, such as active or marked
      // rollback, is treated as a nested begin.
      int t = 0;
      if (state.transaction != null) {
	t = state.transaction.getStatus();

	if (t != 3) {
	  if (t == 4)
	    ;
	  else
	    {
	      throw new NotSupportedException("OC4J does NOT support nested transactions");
	    }
	}

      }

      // The binding changes only if creation succeeds; on an exception the earlier value stays and
      // is what the finally block reports.
      state.transaction = createTransaction(state);
    } finally {
      if (DEBUG)
        if (state.transaction != null) {
          debug("begin(): end---transaction=" + state.transaction + 
                  "   transaction_Start_Time=" + state.transaction.start + 
                  "   transaction_Timeout=" + state.transactionTimeout);
        }
        else {
          debug("begin(): end---transaction Could not be started");
        }

      if (DEBUG)
        debug("begin(): end");
    }
  }

  /**
   * Uses the server's cluster ID and a null ID, so the transaction builds its own identity.
   */
  public ApplicationServerTransaction createTransaction(ThreadState threadState)
    throws NotSupportedException, SystemException
  {
    return createTransaction(threadState, this.server.getClusterID(), null);
  }

  public ApplicationServerTransaction createTransaction(ThreadState threadState, long serverID, byte[] id)
    throws NotSupportedException, SystemException
  {
    return createTransaction(threadState, serverID, id, null);
  }

  /**
   * Resolves the thread timeout, obtains an external transaction if a connector is present, then
   * builds and registers the new transaction under lock.
   */
  public ApplicationServerTransaction createTransaction(ThreadState threadState, long serverID, byte[] id, Transaction external)
    throws NotSupportedException, SystemException
  {
    try
    {
      if (DEBUG)
        debug("createTransaction(threadState, serverID, id, external): begin");
        // The timeout comes from the current thread's state, while the threadState argument is the
        // one bound into the transaction.
        ThreadState state = ThreadState.getCurrentState();

        // Zero means unset: the server timeout is used if it is positive, else 60000 ms, so a
        // server timeout of -1 yields 60000.
        if (state.transactionTimeout == 0L)
        {
          state.transactionTimeout = (this.server.transactionTimeout <= 0L ? 60000L : this.server.transactionTimeout);
        }

        ApplicationServerTransaction transaction = null;
        try {
        	// Without a connector any supplied external transaction is dropped; with one and none
        	// supplied, a new external transaction is begun and taken from the connector's
        	// manager.
        	if (this.externalConnector == null)
        	{
        	  external = null;
        	} else {
        		if (external == null) {
        			this.externalConnector.getTransactionManager().begin();
        			external = this.externalConnector.getTransactionManager().getTransaction();
        		}
        	}
        	synchronized (this.lock) {
        		if (external != null)
        		{
        			// The slot index it is about to occupy is passed as its queue number; an
        			// external transaction selects the externalizable subclass.
        			transaction = new ExternalizableApplicationServerTransaction(this.currentID++, this, this.transactionsInProgress, state.transactionTimeout, threadState, serverID, id, external);
        		}
        		else
        		{
        			transaction = new ApplicationServerTransaction(this.currentID++, this, this.transactionsInProgress, state.transactionTimeout, threadState, serverID, id);
        		}
        		// Growth happens only when every slot is used, e.g. the eleventh transaction turns
        		// capacity 10 into 20.
        		if (this.transactionsInProgress == this.transactions.length)
        		{
        			ApplicationServerTransaction[] newTransactions = new ApplicationServerTransaction[this.transactions.length * 2];
        			

        			System.arraycopy(this.transactions, 0, newTransactions, 0, this.transactions.length);

        			this.transactions = newTransactions;
        		}

        		// The transaction is stored at index transactionsInProgress before the count is
        		// incremented, keeping the array packed.
        		this.transactions[(this.transactionsInProgress++)] = transaction;
      	
        		updateOpenTxnCount(1);
      	
        		return transaction; } 
        } finally {
          if (DEBUG)
            if (transaction != null) {
              debug("createTransaction(threadState, serverID, id, external): end---transaction=" + transaction + 
                      "   transaction_Start_Time=" + transaction.start + 
                      "   transaction_Timeout=" + state.transactionTimeout);
            }
            else {
              debug("createTransaction(threadState, serverID, id, external): end---transaction Could not be started");
            }

          if (DEBUG)
            debug("createTransaction(threadState, serverID, id, external): end");
        }
    }
    finally
    {
    }
  }

  /**
   * Starts at 30 so the second timeout pass already runs updateStatistics; after each reset it
   * runs on every 32nd pass.
   */
  private int timeoutCounter = 30;

  /**
   * Looks up an open transaction by server ID and exact byte match of its ID; if none matches, a
   * connector is asked for the external transaction, and a new one is created only when create is
   * true. Java monitors are reentrant, so the nested createTransaction can take the same lock.
   */
  public ApplicationServerTransaction getTransaction(long serverID, byte[] id, boolean create) throws NotSupportedException, SystemException {
    synchronized (this.lock) {
      for (int i = 0; i < this.transactionsInProgress; i++) {
        ApplicationServerTransaction transaction = this.transactions[i];

        if (serverID != transaction.serverID) {
          continue;
        }
        byte[] txID = transaction.idBytes;
        // The byte loop leaves y equal to id.length only when every byte matches, so a prefix
        // never counts as a match.
        if (txID.length != id.length)
        {
          continue;
        }

        int y = 0;
        while (y < id.length)
        {
          if (id[y] != txID[y]) {
            break;
          }
          y++;
        }

        if (y == id.length) {
          return transaction;
        }
      }

      Transaction external = null;
      if (this.externalConnector != null) {
        external = this.externalConnector.getTransaction(id);
        // With a connector, an ID the external manager does not know yields null even when create
        // is true.
        if (external == null) return null;

      }

      if (create) {
        return createTransaction(ThreadState.getCurrentState(), serverID, id, external);
      }

      return null;
    }
  }

  /**
   * With timeoutCheck false this is a shutdown pass that handles every open transaction; with a
   * connector set, timeouts are left to the external manager.
   */
  public void timeoutTransactions(boolean timeoutCheck) {
    if (this.externalConnector != null) {
      return;
    }

    ApplicationServerTransaction[] transactions = null;
    synchronized (this.lock) {
      // Works on a copy because rolling back calls removeTransaction, which takes the lock and
      // reorders the shared array.
      transactions = new ApplicationServerTransaction[this.transactionsInProgress];

      System.arraycopy(this.transactions, 0, transactions, 0, this.transactionsInProgress);
    }

    long currentTime = System.currentTimeMillis();

    // Example expiry: start 1000 and timeout 60000 are past once the current time reaches 61001.
    if (this.timeoutCounter++ > 30) {
      updateStatistics(currentTime);
      this.timeoutCounter = 0;
    }

    int length = transactions.length;
    for (int i = 0; i < length; i++) {
      ApplicationServerTransaction transaction = transactions[i];
      // A transaction is handled if this is a shutdown pass, or if it has expired and no master
      // connection (the server that began it times it out and tells this one).
      if ((!timeoutCheck) || ((transaction.start + transaction.timeout < currentTime) && (transaction.getMasterConnection() == null)))
      {
        // Already rolled-back transactions are skipped.
        if (transaction.status != Status.STATUS_ROLLEDBACK)
        {
          try
          {
            // A thread blocked on a resource is given the reason and interrupted so that it stops
            // waiting.
            if (transaction.getThreadState().waitingForResource != null) {
              transaction.getThreadState().interruptMessage = ("Transaction was rolled back: " + (timeoutCheck ? "timed out" : "shutdown") + ", while waiting for " + transaction.getThreadState().waitingForResource + " (started at " + new Date(transaction.start) + ", terminated at " + new Date(currentTime) + ")");

              transaction.getThreadState().thread.interrupt();
            }

            // If the transaction is still bound to its thread or is suspended, it is only marked
            // rollback-only and its owner finishes it; otherwise it is rolled back and removed
            // here.
            if ((transaction.getThreadState().transaction == transaction) || (transaction.isStatusSuspended()))
            {
              transaction.setRollbackOnly(timeoutCheck ? "timed out" : "shutdown", null);
            }
            else synchronized (transaction)
              {
                // The binding is checked again under the transaction's monitor.
                if ((transaction.getThreadState().transaction == transaction) || ((transaction.getStatus() != Status.STATUS_ACTIVE) && (transaction.getStatus() != Status.STATUS_MARKED_ROLLBACK)))
                {
                  // Skipped if it became bound meanwhile or has left the active and
                  // marked-rollback states.
                  continue;
                }
                try
                {
                  if (DEBUG) {
                    if (timeoutCheck)
                      debug("timeoutTransactions(timeoutCheck)----Rolling Back due to timed out");
                    else {
                      debug("timeoutTransactions(timeoutCheck)----Rolling Back due to shutdown");
                    }
                  }
                  transaction.rollback(true, (timeoutCheck ? "timed out" : "shutdown"));
                }
                finally
                {
                  // Removal sits in finally so a failed rollback still leaves the open list.
                  removeTransaction(transaction.queueNumber, transaction.simpleID);
                }
              }
          } catch (Throwable t) {
            // Any failure is logged and the loop goes on to the next transaction.
            this.server.log("Error rolling back transaction", t);
          }
        }
      }
    }
  }

  /**
   * A negative queue number means the transaction was never registered. Entries are matched by
   * simpleID and the last entry moves into the freed slot, so order is not kept: removing A from
   * [A,B,C] gives [C,B]. An unknown ID changes nothing.
   */
  void removeTransaction(int id, long simpleID) {
    if (id < 0) return;

    synchronized (this.lock) {
      for (int i = 0; i < this.transactionsInProgress; i++) {
        if (simpleID == this.transactions[i].simpleID) {
          this.transactions[i] = this.transactions[(--this.transactionsInProgress)];

          updateOpenTxnCount(-1);
          this.transactions[this.transactionsInProgress] = null;


          this.transactionsHandledLastMinute += 1L;

          return;
        }
      }
    }
  }

  public Transaction getTransaction()
  {
    // Null when the calling thread has no bound transaction.
    return ThreadState.getCurrentState().transaction;
  }

  public void rollback()
    throws IllegalStateException, SecurityException, SystemException
  {
    if (DEBUG) {
      debug("rollback(): begin");
      debug("rollback(): begin---state.transaction=" + ThreadState.getCurrentState().transaction);
    }

    ThreadState state = ThreadState.getCurrentState();

    if (state.transaction == null) {
      throw new IllegalStateException("No active Transaction");
    }
    try
    {
      state.transaction.rollback();
    } finally {
      // The thread is unbound even when rollback throws.
      state.transaction = null;
      if (DEBUG)
        debug("rollback(): end");
    }
  }

  public void commit()
    throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException
  {
    if (DEBUG) {
      debug("commit(): begin");
      debug("commit(): begin---state.transaction=" + ThreadState.getCurrentState().transaction);
    }

    ThreadState state = ThreadState.getCurrentState();

    if (state.transaction == null) {
      throw new IllegalStateException("No active Transaction");
    }
    try
    {
      state.transaction.commit();
    } finally {
      // The thread is unbound whether the commit succeeds or throws.
      state.transaction = null;
      if (DEBUG)
        debug("commit(): end");
    }
  }

  public void setCommitCoOrdinator()
  {
    // The default application's config must be an EnterpriseArchive, since both reads cast to it.
    this.default2pc_className = ((EnterpriseArchive)this.server.getDefaultApplication().getConfig()).getCommitClass();

    this.default2pc_properties = ((EnterpriseArchive)this.server.getDefaultApplication().getConfig()).getProperties();
  }

  public void setTransactionTimeout(int timeout)
  {
    if (DEBUG) {
      debug("setTransactionTimeout(timeout): begin");
      debug("setTransactionTimeout(timeout): begin---timeout=" + timeout);
    }

    ThreadState state = ThreadState.getCurrentState();

    // Seconds become milliseconds, e.g. 30 gives 30000; zero or less falls back to the server
    // timeout, while the bound transaction receives the raw seconds value.
    state.transactionTimeout = (timeout <= 0 ? this.server.transactionTimeout : timeout * 1000);

    if (state.transaction != null) state.transaction.setTransactionTimeout(timeout);
    if (DEBUG)
      debug("setTransactionTimeout(timeout): end---set transaction_Timeout to " + state.transactionTimeout + " milliseconds");
  }

  public void setRollbackOnly() throws SystemException
  {
    ThreadState state = ThreadState.getCurrentState();

    if (state.transaction == null) {
      throw new IllegalStateException("No active Transaction");
    }

    state.transaction.setRollbackOnly();
  }

  public int getStatus()
    throws SystemException
  {
    Transaction transaction = getTransaction();

    if (transaction == null) {
      // 6 is Status.STATUS_NO_TRANSACTION, reported when the thread has no transaction.
      return 6;
    }

    return transaction.getStatus();
  }
  public String get2pc_className() {
    return this.default2pc_className;
  }

  public Properties get2pc_properties() {
    return this.default2pc_properties;
  }

  public ApplicationServer getApplicationServer() {
    return this.server;
  }

  public void resume(Transaction transaction)
    throws InvalidTransactionException, SystemException
  {
    if (DEBUG) {
      debug("resume(transaction): begin");
      debug("resume(transaction): begin---transaction=" + transaction);
    }

    try
    {
      // Only this manager's transaction type is accepted, and the thread must not already hold
      // one.
      if (!(transaction instanceof ApplicationServerTransaction))
      {
        throw new InvalidTransactionException();
      }

      ThreadState state = ThreadState.getCurrentState();

      if (state.transaction != null) {
        throw new IllegalStateException("A Transaction is already active");
      }

      if (this.externalConnector != null) {
        // With a connector the transaction must be the externalizable subclass, because its
        // external part is resumed first.
        this.externalConnector.getTransactionManager().resume(((ExternalizableApplicationServerTransaction)transaction).external);
      }

      state.transaction = ((ApplicationServerTransaction)transaction);
      state.transaction.handleResume();
    } finally {
      if (DEBUG)
        debug("resume(transaction): end");
    }
  }

  /**
   * Returns null when nothing is bound; otherwise suspends any external transaction, marks the
   * local one suspended and unbinds it, which makes timeoutTransactions only mark it rather than
   * roll it back.
   */
  public Transaction suspend()
    throws SystemException
  {
    try
    {
      if (DEBUG) {
        debug("suspend(): begin");
      }
      Transaction localTransaction;
      try {
        ThreadState state = ThreadState.getCurrentState();

        if (state.transaction == null) {
          return null;
        }

        if (this.externalConnector != null) {
          this.externalConnector.getTransactionManager().suspend();
        }

        Transaction transaction = state.transaction;
        state.transaction.setStatusSuspended();
        state.transaction = null;

        if (DEBUG)
        {
          debug("suspend(): end---returning transaction= " + transaction);
        }
        return transaction;
      }
      finally
      {
        if (DEBUG)
          debug("suspend(): end");
      }
    }
    finally {
    }
  }

  public void identifyORB(ORB orb, TSIdentification identification, Properties properties)
  {
    // Only the ORB is kept; the identification and properties are not used.
    this.orbs.add(orb);
  }

  /**
   * Reports rates over the span since the previous window clears. Example: 300 transactions
   * counted over the hour buckets 90 minutes after the previous hour clear gives 300 / 1.5 = 200
   * per hour; the minute rate is computed the same way from the two minute buckets.
   */
  public void putTransactionStatistics(Map statistics)
  {
    long time = System.currentTimeMillis();

    synchronized (this.lock) {
      statistics.put("transactionsInProgress", new Long(this.transactionsInProgress));

      statistics.put("transactionsHandled", new Long(this.transactionsHandled + this.transactionsHandledLastHourPrevious + this.transactionsHandledLastHour + this.transactionsHandledLastMinute + this.transactionsHandledLastMinutePrevious));

      double hourRatio = (time - this.transactionsHandledLastHourClearedPrevious) / 3600000.0D;

      statistics.put("transactionsHandledLastHour", new Long((long)((this.transactionsHandledLastHour + this.transactionsHandledLastHourPrevious + this.transactionsHandledLastMinute + this.transactionsHandledLastMinutePrevious) / hourRatio)));

      double minuteRatio = (time - this.transactionsHandledLastMinuteClearedPrevious) / 60000.0D;

      statistics.put("transactionsHandledLastMinute", new Long((long)((this.transactionsHandledLastMinute + this.transactionsHandledLastMinutePrevious) / minuteRatio)));
    }
  }

  /**
   * The minute rollover fires once more than 60000 ms have passed since the last minute clear; the
   * hour rollover is checked only inside it and needs more than 3600000 ms.
   */
  public void updateStatistics(long time)
  {
    if (this.transactionsHandledLastMinuteCleared + 60000L < time) {
      synchronized (this.lock) {
        this.transactionsHandledLastMinuteClearedPrevious = this.transactionsHandledLastMinuteCleared;
        this.transactionsHandledLastMinuteCleared = time;
        this.transactionsHandledLastHour += this.transactionsHandledLastMinutePrevious;
        this.transactionsHandledLastMinutePrevious = this.transactionsHandledLastMinute;
        this.transactionsHandledLastMinute = 0L;
      }

      if (this.transactionsHandledLastHourCleared + 3600000L < time)
        synchronized (this.lock)
        {
          this.transactionsHandledLastHourClearedPrevious = this.transactionsHandledLastHourCleared;
          this.transactionsHandledLastHourCleared = time;
          this.transactionsHandled += this.transactionsHandledLastHourPrevious;
          this.transactionsHandledLastHourPrevious = this.transactionsHandledLastHour;
          this.transactionsHandledLastHour = 0L;
        }
    }
  }

  /**
   * Appends a record of marker byte 1 followed by the ID, flushing each time, and counts the
   * commit as in progress.
   */
  public void logCommitStart(byte[] transactionID)
    throws IOException
  {
    synchronized (this) {
      this.commitsInProgress += 1;

      // The buffer needs one byte more than the ID to hold the marker.
      if (this.transactionLogScrapboard.length < transactionID.length + 1) {
        this.transactionLogScrapboard = new byte[transactionID.length + 1];
      }

      this.transactionLogScrapboard[0] = 1;

      System.arraycopy(transactionID, 0, this.transactionLogScrapboard, 1, transactionID.length);

      this.transactionLogOut.write(this.transactionLogScrapboard, 0, transactionID.length + 1);

      this.transactionLogOut.flush();
    }
  }

  /**
   * Normally appends marker 2 plus the ID. When no commit is in progress and at least 1000 have
   * ended since the last rewrite, the file is reopened from the start and gets only the header,
   * with no record for this commit. The stream and its path must be set before the first call.
   */
  public synchronized void logCommitEnd(byte[] transactionID) throws IOException
  {
    synchronized (this.transactionLogOut) {
      this.commitsInProgress -= 1;
      this.commitsPerformedSinceCleaning += 1;

      if (this.transactionLogScrapboard.length < transactionID.length + 1) {
        this.transactionLogScrapboard = new byte[transactionID.length + 1];
      }

      if ((this.commitsInProgress == 0) && (this.commitsPerformedSinceCleaning >= 1000))
      {
        this.transactionLogOut.close();
        this.transactionLogOut = new FileOutputStream(this.transactionLogOutPath);

        // Header length as two bytes, high byte first: a length of 6 is written as 0 then 6.
        this.transactionLogOut.write((byte)(this.serverIDBytes.length >> 8));

        this.transactionLogOut.write((byte)this.serverIDBytes.length);

        this.transactionLogOut.write(this.serverIDBytes);

        this.transactionLogOut.flush();

        this.commitsPerformedSinceCleaning = 0;
      }
      else {
        this.transactionLogScrapboard[0] = 2;

        System.arraycopy(transactionID, 0, this.transactionLogScrapboard, 1, transactionID.length);

        this.transactionLogOut.write(this.transactionLogScrapboard, 0, transactionID.length + 1);

        this.transactionLogOut.flush();
      }
    }
  }

  protected void debug(String msg)
  {
    // Traces go to standard output, prefixed with the current thread state.
    System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-ApplicationServerTransactionManager." + msg);
  }
}
