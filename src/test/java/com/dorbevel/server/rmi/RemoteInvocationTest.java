/*
 * Runs client calls against the shared test server through JNDI contexts built by
 * RMIInitialContextFactory. The class setup binds one CounterImpl under test/counter in the
 * default application and creates a user who may only log in. Each test then opens its own
 * connection, looks the counter up and checks one behaviour of the remote protocol. The counter's
 * total and the released count are shared by all tests, so tests compare against values they read
 * first rather than fixed ones.
 */
package com.dorbevel.server.rmi;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.security.Group;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ServerFixture;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.util.ReleasableResource;

/**
 * A client program's InitialContext on the running server: login, lookup, calls, binding,
 * callbacks, the HTTP tunnel and remote administration, over sockets on 127.0.0.1.
 */
public class RemoteInvocationTest
{
	/**
	 * Implemented by the client and passed to Counter.tell, so the server calls back into the
	 * client's object.
	 */
	public interface Listener extends Remote
	{
		String hear(String s) throws RemoteException;
	}

	/**
	 * Remote interface bound on the server; every method declares RemoteException so that
	 * transport failures reach the caller as such.
	 */
	public interface Counter extends Remote
	{
		int add(int n) throws RemoteException;

		void fail(String message) throws RemoteException, CounterException;

		String tell(Listener listener, String s) throws RemoteException;

		Counter make() throws RemoteException;

		Object lock() throws RemoteException;

		void unlock() throws RemoteException;
	}

	/**
	 * Checked application exception that must reach the client unchanged, message included.
	 */
	public static class CounterException extends Exception
	{
		public CounterException(String message)
		{
			super(message);
		}
	}

	/**
	 * Holds a plain Object, which is not serializable, so the exception itself cannot be written
	 * back to the client.
	 */
	public static class LockException extends RuntimeException
	{
		final Object lock = new Object();
	}

	/**
	 * Server-side object; one instance is bound for the whole class, so its total carries over
	 * between tests.
	 */
	public static class CounterImpl implements Counter
	{
		private int total;

		/**
		 * Synchronized because calls from several connections may run on different server threads;
		 * it returns the new total, so add(0) reads the total.
		 */
		public synchronized int add(int n)
		{
			return total += n;
		}

		public void fail(String message) throws CounterException
		{
			throw new CounterException(message);
		}

		/**
		 * Calls back the client's listener with the text plus an exclamation mark and returns
		 * whatever the client answers.
		 */
		public String tell(Listener listener, String s) throws RemoteException
		{
			return listener.hear(s + "!");
		}

		/**
		 * Each call yields a fresh counter with a total of zero, whose releaseResource the server
		 * calls once the client drops it, as releasesObjectsTheClientDropped checks.
		 */
		public Counter make()
		{
			return new ReleasableCounter();
		}

		public Object lock()
		{
			return new Object();
		}

		public void unlock()
		{
			throw new LockException();
		}

		/** Not a remote method: the server finds no such public method, as when the client's interface is newer. */
		private void reset()
		{
			total = 0;
		}
	}

	/**
	 * Counts releaseResource calls on any ReleasableCounter; it is atomic because server threads
	 * increment it while the test thread reads it.
	 */
	static final AtomicInteger released = new AtomicInteger();

	public static class ReleasableCounter extends CounterImpl implements ReleasableResource
	{
		public void releaseResource()
		{
			released.incrementAndGet();
		}
	}

	/**
	 * rebind replaces any earlier binding, and the user is created only when it is missing, so the
	 * setup can run again against a server that already has both.
	 */
	@BeforeClass
	public static void bindCounter() throws Exception
	{
		Application application = ServerFixture.start().getDefaultApplication();
		application.getContext().rebind("test/counter", new CounterImpl());
		UserManager users = application.getUserManager();
		if (users.getUser("reader") == null)
		{
			Group group = users.createGroup("readers");
			group.addPermission(new RMIPermission("login"));
			users.createUser("reader", "reader").addToGroup(group);
		}
	}

	private static Context context(String url, String extra, Object value) throws Exception
	{
		return context(url, "admin", extra, value);
	}

	/** A context with its own connection, so that names it looked up before are not cached. */
	private static Context context(String url, String user, String extra, Object value) throws Exception
	{
		// Credentials equal the user name. extra is skipped when null because Hashtable rejects
		// null keys and values.
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, RMIInitialContextFactory.class.getName());
		env.put(Context.PROVIDER_URL, url);
		env.put(Context.SECURITY_PRINCIPAL, user);
		env.put(Context.SECURITY_CREDENTIALS, user);
		env.put("dedicated.connection", "true");
		if (extra != null) env.put(extra, value);
		return new InitialContext(env);
	}

	@Test
	public void loginNeedsTheRightPassword() throws Exception
	{
		// A wrong password must fail with AuthenticationException, and the correct one must then
		// log in on the same URL.
		try
		{
			ServerFixture.remoteContext("default", "admin", "wrong");
			fail("logged in with a wrong password");
		}
		catch (AuthenticationException e)
		{
		}
		ServerFixture.remoteContext("default", "admin", "admin").close();
	}

	@Test
	public void looksUpBoundNamesOnly() throws Exception
	{
		Context ctx = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", null, null);
		Object counter = ctx.lookup("test/counter");
		// The looked-up object is the client proxy: it implements the bound interface and
		// DorbevelRemote.
		assertTrue(counter instanceof Counter && counter instanceof DorbevelRemote);
		try
		{
			ctx.lookup("test/none");
			fail("found an unbound name");
		}
		catch (NameNotFoundException e)
		{
		}
		ctx.close();
	}

	@Test(timeout = 20000)
	public void anErrorWhileLookingUpIsAnswered() throws Exception
	{
		// The binding is made directly on the server's global RMI context, and its DelayedBinding
		// throws an Error when resolved. That must come back as a NamingException; the later
		// lookup on the same context shows the connection still answers, and the timeout fails the
		// test if no reply comes.
		RMIContext global = ServerFixture.start().getRMIServer().defaultContext;
		global.rebind("overflow", (DelayedBinding) () -> { throw new StackOverflowError(); });
		Context ctx = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", null, null);
		try
		{
			ctx.lookup("overflow");
			fail("found a binding that fails");
		}
		catch (NamingException e)
		{
		}
		finally
		{
			// Unbound in finally, so a failed assertion leaves no failing binding behind for other
			// tests.
			global.unbind("overflow");
		}
		assertTrue(ctx.lookup("test/counter") instanceof Counter);
		ctx.close();
	}

	@Test
	public void callsReturnValuesAndThrowApplicationExceptions() throws Exception
	{
		Context ctx = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", null, null);
		Counter counter = (Counter) ctx.lookup("test/counter");
		// Other tests also add to the shared counter, so the current total is read first.
		int before = counter.add(0);
		assertEquals(before + 5, counter.add(5));
		try
		{
			counter.fail("no");
			fail("no exception");
		}
		catch (CounterException e)
		{
			assertEquals("no", e.getMessage());
		}
		ctx.close();
	}

	@Test(timeout = 20000)
	public void aValueOrExceptionThatCannotBeSentFailsOnlyItsCall() throws Exception
	{
		Context ctx = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", null, null);
		Counter counter = (Counter) ctx.lookup("test/counter");
		// lock returns an Object and unlock throws LockException, and neither can be serialized;
		// each must fail with RemoteException on the client.
		try
		{
			counter.lock();
			fail("a value that is not serializable was sent");
		}
		catch (RemoteException e)
		{
		}
		try
		{
			counter.unlock();
			fail("an exception that is not serializable was sent");
		}
		catch (RemoteException e)
		{
		}
		// The two reads agree, so the connection still carries calls after both failures.
		assertEquals(counter.add(0), counter.add(0));
		ctx.close();
	}

	@Test(timeout = 20000)
	public void aMethodTheServerCannotFindFailsEachCall() throws Throwable
	{
		Context ctx = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", null, null);
		Counter made = ((Counter) ctx.lookup("test/counter")).make();
		// reset is private on the server class, so the server has no such remote method; calling
		// through the proxy's invocation handler sends the call anyway.
		Method reset = CounterImpl.class.getDeclaredMethod("reset");
		// Two rounds show that every call fails, not only the first.
		for (int i = 0; i < 2; i++)
			try
			{
				((DorbevelRemote) made).getInvocationHandler().invoke(made, reset, null);
				fail("called a method the server has not");
			}
			catch (RemoteException e)
			{
			}
		// made is a fresh counter, so one add returns 1, showing the object still works after the
		// failed calls.
		assertEquals(1, made.add(1));
		ctx.close();
	}

	@Test
	public void bindsRebindsListsAndUnbinds() throws Exception
	{
		Context ctx = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", null, null);
		ctx.bind("test/value", "one");
		ctx.rebind("test/value", "two");
		// A second context, with its own connection and NoRMIContextCache set, must see the value
		// rebound through the first.
		Context other = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", "NoRMIContextCache", "true");
		assertEquals("two", other.lookup("test/value"));
		Set names = new HashSet();
		for (NamingEnumeration e = other.list("test"); e.hasMore(); )
			names.add(((NameClassPair) e.next()).getName());
		assertTrue(names.toString(), names.contains("value") && names.contains("counter"));
		ctx.unbind("test/value");
		try
		{
			other.lookup("test/value");
			fail("still bound");
		}
		catch (NameNotFoundException e)
		{
		}
		ctx.close();
		other.close();
	}

	@Test(timeout = 60000)
	public void listsBesideALookupOnANewConnection() throws Exception
	{
		// both are the first requests of a new connection; each names the application before its command
		for (int n = 0; n < 1000; n++)
		{
			// Each round uses a new context, so the list and the lookup are the first two requests
			// on its connection. The barrier releases both threads at once, and a thousand rounds
			// give many interleavings.
			Context ctx = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", null, null);
			CyclicBarrier start = new CyclicBarrier(2);
			// Holds the list result or the exception it threw, so the assertion message shows what
			// went wrong.
			Object[] listed = new Object[1];
			Thread list = new Thread(() -> {
				try
				{
					start.await();
					listed[0] = ctx.list("test");
				}
				catch (Exception e)
				{
					listed[0] = e;
				}
			});
			list.start();
			start.await();
			assertTrue(ctx.lookup("test/counter") instanceof Counter);
			// join comes before listed[0] is read, so the list thread's write is visible.
			list.join();
			assertTrue(String.valueOf(listed[0]), listed[0] instanceof NamingEnumeration);
			ctx.close();
		}
	}

	@Test
	public void writingNeedsWriteAccess() throws Exception
	{
		Context ctx = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", "reader", null, null);
		assertNotNull(ctx.lookup("test/counter"));
		try
		{
			ctx.bind("test/other", "value");
			fail("bound without write access");
		}
		catch (NoPermissionException e)
		{
		}
		try
		{
			ctx.unbind("test/counter");
			fail("unbound without write access");
		}
		catch (NoPermissionException e)
		{
		}
		ctx.close();
	}

	@Test(timeout = 30000)
	public void releasesObjectsTheClientDropped() throws Exception
	{
		Context ctx = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", null, null);
		Counter made = ((Counter) ctx.lookup("test/counter")).make();
		// This is the baseline, since other tests may already have released counters.
		int before = released.get();
		System.gc();
		// While the client still holds made, waiting past the release interval must release
		// nothing.
		Thread.sleep(RMIServer.RELEASE_INTERVAL + 1000);
		assertEquals(before, released.get());
		assertEquals(1, made.add(1));
		// After the reference is dropped, garbage collection is requested repeatedly until the
		// released count rises; the test timeout bounds the wait.
		made = null;
		while (released.get() == before)
		{
			System.gc();
			Thread.sleep(200);
		}
		ctx.close();
	}

	@Test
	public void callsBackTheClientsObject() throws Exception
	{
		Context ctx = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", null, null);
		Counter counter = (Counter) ctx.lookup("test/counter");
		// The lambda becomes a client-side Listener; the server appends an exclamation mark and
		// returns what the client's listener answered.
		assertEquals("heard hi!", counter.tell(s -> "heard " + s, "hi"));
		ctx.close();
	}

	@Test
	public void tunnelsThroughHttp() throws Exception
	{
		// The static flag is saved and restored in finally, so other tests run with its earlier
		// value.
		boolean shortcut = RMIInitialContextFactory.tunneling_shortcut;
		try
		{
			for (boolean plain : new boolean[] { false, true })
			{
				RMIInitialContextFactory.tunneling_shortcut = plain; // as -Dtunneling.shortcut=true sets it
				Context ctx = context("http://127.0.0.1:" + ServerFixture.httpPort + "/default", null, null);
				Counter counter = (Counter) ctx.lookup("test/counter");
				int before = counter.add(0);
				assertEquals(before + 2, counter.add(2));
				ctx.close();
			}
		}
		finally
		{
			RMIInitialContextFactory.tunneling_shortcut = shortcut;
		}
	}

	@Test
	public void looksUpTheServerAdministrator() throws Exception
	{
		Context ctx = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", null, null);
		ApplicationServerAdministrator admin = (ApplicationServerAdministrator) ctx.lookup("java:comp/ServerAdministrator");
		assertEquals("default", admin.getDefaultApplicationName());
		// The client list must not be empty while this context is connected.
		assertFalse(admin.getRMIServerAdministrator().getClientInfo().isEmpty());
		ctx.close();
		// a user who may log in, but has no administration permission, gets neither administration object
		ctx = context("ormi://127.0.0.1:" + ServerFixture.rmiPort + "/default", "reader", null, null);
		for (String name : new String[] { "java:comp/ServerAdministrator", "java:comp/MBeanServer" })
			try
			{
				ctx.lookup(name);
				fail(name);
			}
			catch (javax.naming.NoPermissionException e)
			{
			}
		ctx.close();
	}
}
