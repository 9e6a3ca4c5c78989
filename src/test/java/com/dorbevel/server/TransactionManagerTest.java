/*
 * Drives the fixture server's transaction manager with Resource, an XAResource that records each
 * call as a word, remembers the Xid it prepared so recover can report it, and can fail one commit
 * with a chosen XA error code. The tests compare those call traces to tell one-phase from
 * two-phase commit, a plain rollback from a timeout, and a recovered commit from one that never
 * happened. Completed commits are checked in the manager's transaction log, which log() reads as
 * raw bytes and logged() scans. All tests share the static server and manager set once in start,
 * so each test finishes or rolls back what it begins.
 */
package com.dorbevel.server;

import static org.junit.Assert.*;

import com.dorbevel.server.rmi.RMIConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import javax.transaction.HeuristicMixedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transactions of the running server's manager over two resource managers that record what they are asked.
 */
public class TransactionManagerTest
{
	/**
	 * Static, so every test works against the same running server, set once before the first test.
	 */
	private static ApplicationServer server;
	private static ApplicationServerTransactionManager manager;

	static class Resource implements XAResource
	{
		/**
		 * The ordered trace of XA calls, each word followed by a space, so a test compares whole
		 * strings such as "start end prepare commit ".
		 */
		String calls = "";
		Xid prepared;
		/**
		 * When nonzero, the next commit throws an XAException with this code and resets it to 0,
		 * so exactly one commit fails and a later one, such as recovery's, succeeds.
		 */
		int commitError;

		public void start(Xid xid, int flags) { calls += "start "; }
		/**
		 * TMFAIL is traced as "fail", which separates an end the manager issues on rollback
		 * ("start fail rollback ") from a normal end before a timed-out rollback ("start end
		 * rollback ").
		 */
		public void end(Xid xid, int flags) { calls += flags == TMFAIL ? "fail " : "end "; }
		public int prepare(Xid xid) { calls += "prepare "; prepared = xid; return XA_OK; }
		public void rollback(Xid xid) { calls += "rollback "; prepared = null; }
		/**
		 * Reports the prepared Xid until a commit or rollback clears it, so recovery finds this
		 * branch open exactly when it was prepared but not yet finished.
		 */
		public Xid[] recover(int flags) { return prepared == null ? new Xid[0] : new Xid[] { prepared }; }
		public boolean isSameRM(XAResource other) { return other == this; }
		public void forget(Xid xid) { }
		public int getTransactionTimeout() { return 0; }
		public boolean setTransactionTimeout(int seconds) { return false; }

		public void commit(Xid xid, boolean onePhase) throws XAException
		{
			calls += onePhase ? "commit1 " : "commit ";
			if (commitError != 0)
			{
				XAException e = new XAException(commitError);
				// Reset before throwing, so the retry made by recovery commits normally.
				commitError = 0;
				throw e;
			}
			prepared = null;
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		server = ServerFixture.start();
		manager = server.getTransactionManager();
	}

	private static byte[] log() throws Exception
	{
		// The whole log file the manager writes, as bytes, read fresh on each call.
		return Files.readAllBytes(new File(manager.transactionLogOutPath).toPath());
	}

	/** Whether the log holds a record of the type for the transaction. */
	private static boolean logged(byte[] log, int type, ApplicationServerTransaction transaction)
	{
		byte[] id = transaction.getXidGlobalID();
		// Looks for a type byte directly followed by the transaction's global ID bytes. The bound
		// keeps the copied range inside the log: for a log of 10 bytes and an ID of 3, the last i
		// is 6 and the range is 7 to 10.
		for (int i = 0; i + id.length < log.length; i++)
			if (log[i] == type && Arrays.equals(Arrays.copyOfRange(log, i + 1, i + 1 + id.length), id)) return true;
		return false;
	}

	@Test
	public void commitsOneResourceInOnePhaseAndTwoInTwoWithTheLog() throws Exception
	{
		Resource a = new Resource(), b = new Resource();
		manager.begin();
		manager.getTransaction().enlistResource(a);
		// With a single enlisted resource the manager skips prepare and commits in one phase,
		// which the trace shows as "commit1".
		manager.commit();
		assertEquals("start end commit1 ", a.calls);
		assertNull(manager.getTransaction());

		a.calls = "";
		manager.begin();
		ApplicationServerTransaction transaction = (ApplicationServerTransaction) manager.getTransaction();
		transaction.enlistResource(a);
		transaction.enlistResource(b);
		// With two resources each is prepared first and then committed in two phase, and both
		// record types for the transaction's ID must be in the log.
		manager.commit();
		assertEquals("start end prepare commit ", a.calls);
		assertEquals("start end prepare commit ", b.calls);
		assertEquals(Status.STATUS_COMMITTED, transaction.getStatus());
		byte[] log = log();
		assertTrue(logged(log, 1, transaction) && logged(log, 2, transaction));
	}

	@Test
	public void rollsBackAndTimesOut() throws Exception
	{
		Resource a = new Resource();
		manager.begin();
		manager.getTransaction().enlistResource(a);
		// Rollback ends the branch with TMFAIL before rolling it back.
		manager.rollback();
		assertEquals("start fail rollback ", a.calls);

		a.calls = "";
		manager.setTransactionTimeout(1);
		manager.begin();
		// Set back to 0 right after begin so later transactions on the shared manager get no
		// timeout. The transaction already begun is still expected to time out, so its timeout is
		// taken when it begins.
		manager.setTransactionTimeout(0);
		ApplicationServerTransaction transaction = (ApplicationServerTransaction) manager.getTransaction();
		transaction.enlistResource(a);
		// Moves the start back by 1500 so the transaction counts as older than its 1-second
		// timeout without the test sleeping.
		transaction.start -= 1500;
		manager.timeoutTransactions(true);
		// A timeout only marks the transaction rollback-only; the resource sees its end and
		// rollback when commit is attempted.
		assertEquals(Status.STATUS_MARKED_ROLLBACK, transaction.getStatus());
		try
		{
			manager.commit();
			fail("a timed out transaction committed");
		}
		catch (RollbackException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("timed out"));
		}
		assertEquals("start end rollback ", a.calls);
	}

	/** A transaction another server began and sent here is left to that server while it is young. */
	@Test
	public void transactionOfAMasterServerIsNotTimedOutEarly() throws Exception
	{
		byte[] id = new byte[ApplicationServerTransaction.GLOBAL_ID_LENGTH];
		id[0] = 7;
		ApplicationServerTransaction joined = manager.getTransaction(99, id, true);
		// The master connection is an RMI connection back to this same server over loopback with
		// the admin login, so no second server is needed.
		joined.setMasterConnection(new RMIConnection(server.getRMIServer(), InetAddress.getLoopbackAddress(), ServerFixture.rmiPort,
			"admin", "admin", null, false, null, false, false));
		try
		{
			manager.timeoutTransactions(true);
			assertEquals(Status.STATUS_ACTIVE, joined.getStatus());
		}
		finally
		{
			// Rolled back in finally so the joined transaction does not stay in the shared manager
			// for the other tests.
			joined.rollback();
		}
	}

	/** A commit a resource could not finish stays open in the log; recovery finishes it. */
	@Test
	public void openCommitInTheLogIsRecovered() throws Exception
	{
		Resource a = new Resource(), b = new Resource();
		// Resource b fails its first commit after a has committed. The outcome is mixed, so commit
		// throws HeuristicMixedException.
		b.commitError = XAException.XAER_RMFAIL;
		manager.begin();
		ApplicationServerTransaction transaction = (ApplicationServerTransaction) manager.getTransaction();
		transaction.enlistResource(a);
		transaction.enlistResource(b);
		try
		{
			manager.commit();
			fail("a failed commit passed");
		}
		catch (HeuristicMixedException e)
		{
		}
		byte[] log = log();
		// The open-commit test expects the type-1 record for the transaction but no type-2 record,
		// because one resource never finished.
		assertTrue(logged(log, 1, transaction) && !logged(log, 2, transaction));

		// A new TransactionRecovery reads a copy of the log bytes. Only b still reports the
		// prepared Xid through recover, so only b gets a second commit while a's trace stays
		// unchanged.
		TransactionRecovery recovery = new TransactionRecovery(server);
		recovery.readLog(new ByteArrayInputStream(log));
		recovery.recover(Arrays.asList(new XAResource[] { a, b }), TransactionRecovery.AUTOMATIC);
		assertEquals("start end prepare commit ", a.calls);
		assertEquals("start end prepare commit commit ", b.calls);
		// The successful second commit cleared b's prepared Xid, so nothing is left to recover.
		assertEquals(0, b.recover(XAResource.TMSTARTRSCAN).length);
	}
}
