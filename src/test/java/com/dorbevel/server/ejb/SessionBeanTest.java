/*
 * Compiles a set of session beans from source strings, packs them with an ejb-jar.xml into a jar
 * and an ear, deploys that once into the test server and drives it through a remote client
 * context. deploy() runs before any test and fills the static fields application, jar,
 * clientLoader and context, which the tests share. Tests look up homes by ejb-name and invoke bean
 * methods reflectively through call. Two tests deploy applications of their own ("cached" and
 * "replaced") to check how changed deployments are picked up.
 */
package com.dorbevel.server.ejb;

import static com.dorbevel.server.ejb.EJBTestSupport.call;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.dorbevel.server.Application;
import com.dorbevel.server.ServerFixture;

/**
 * An enterprise archive with a stateless bean (remote and local view) and a stateful bean, deployed into the
 * running server and called by a remote client.
 */
public class SessionBeanTest
{
	@ClassRule
	public static Timeout timeout = Timeout.seconds(120);
	static Application application;
	static File jar;
	/**
	 * Loads the compiled demo classes from the temporary classes directory; the test's own class
	 * path does not hold them, so tests reach bean methods through call instead of casting to the
	 * demo types.
	 */
	static ClassLoader clientLoader;
	static Context context;

	/** A remote interface of the client's, which the beans take and hand out; on the class path of client and server. */
	public interface Listener extends java.rmi.Remote
	{
		String hear(String s) throws java.rmi.RemoteException;
	}

	/**
	 * The canonical name gives the dotted form of this nested interface that Java source accepts,
	 * so the generated bean sources can name Listener as a parameter and return type.
	 */
	static final String LISTENER = Listener.class.getCanonicalName();

	@BeforeClass
	public static void deploy() throws Exception
	{
		// Keeps the sources in insertion order; the keys are class names and the values their full
		// source text.
		Map<String, String> sources = new LinkedHashMap<>();
		sources.put("demo.Greeter", "package demo; public interface Greeter extends javax.ejb.EJBObject {"
			+ " String greet(String name) throws java.rmi.RemoteException; String secret() throws java.rmi.RemoteException;"
			+ " String transactions() throws Exception; String tell(" + LISTENER + " l, String s)"
			+ " throws java.rmi.RemoteException; " + LISTENER + " listener() throws java.rmi.RemoteException; String helped() throws Exception; }");
		// Loud is what the bean hands out from listener(); because it implements Listener, the
		// client can cast the returned remote object to an interface it already has.
		sources.put("demo.Loud", "package demo; public class Loud implements " + LISTENER + " { public String hear(String s) { return \"loud \" + s; } }");
		sources.put("demo.GreeterHome", "package demo; public interface GreeterHome extends javax.ejb.EJBHome {"
			+ " Greeter create() throws javax.ejb.CreateException, java.rmi.RemoteException; }");
		// The local view exists only for the bean's own calls through ejb/Self, so inner and never
		// run under their own transaction attributes rather than the caller's.
		sources.put("demo.GreeterLocal", "package demo; public interface GreeterLocal extends javax.ejb.EJBLocalObject {"
			+ " String inner(); String never(); }");
		sources.put("demo.GreeterLocalHome", "package demo; public interface GreeterLocalHome extends javax.ejb.EJBLocalHome {"
			+ " GreeterLocal create() throws javax.ejb.CreateException; }");
		// transactions() traces the descriptor's attributes: inside the Required transaction,
		// calling never (attribute Never) throws EJBException, caught as "refused"; inner
		// (RequiresNew) marks only its own transaction, returning "true", so the outer
		// getRollbackOnly reads "false" before and after, giving "false true false refused".
		sources.put("demo.GreeterBean", "package demo; import javax.ejb.*; public class GreeterBean implements SessionBean {"
			+ " SessionContext context; public void setSessionContext(SessionContext c) { context = c; }"
			+ " public void ejbCreate() {} public void ejbRemove() {} public void ejbActivate() {} public void ejbPassivate() {}"
			+ " public String greet(String name) { return \"Hello \" + name; } public String secret() { return \"secret\"; }"
			+ " public String transactions() throws Exception {"
			+ "  GreeterLocal self = ((GreeterLocalHome) new javax.naming.InitialContext().lookup(\"java:comp/env/ejb/Self\")).create();"
			+ "  String never; try { never = self.never(); } catch (EJBException e) { never = \"refused\"; }"
			+ "  return context.getRollbackOnly() + \" \" + self.inner() + \" \" + context.getRollbackOnly() + \" \" + never; }"
			+ " public String tell(" + LISTENER + " l, String s) throws java.rmi.RemoteException { return l.hear(s + \"!\"); }"
			+ " public " + LISTENER + " listener() { return new Loud(); }"
			+ " public String inner() { context.setRollbackOnly(); return String.valueOf(context.getRollbackOnly()); }"
			+ " public String never() { try { return \"in \" + context.getRollbackOnly(); } catch (IllegalStateException e) { return \"none\"; } }"
			+ " public String helped() throws Exception { return ((HelperLocalHome) new javax.naming.InitialContext().lookup(\"java:comp/env/ejb/Helper\")).create().caller(); } }");
		// Helper has only a local view, so a remote client reaches it only through Greeter.helped
		// via the ejb/Helper reference.
		sources.put("demo.HelperLocal", "package demo; public interface HelperLocal extends javax.ejb.EJBLocalObject { String caller(); }");
		sources.put("demo.HelperLocalHome", "package demo; public interface HelperLocalHome extends javax.ejb.EJBLocalHome { HelperLocal create() throws javax.ejb.CreateException; }");
		// caller() returns the principal the container passes into the local call; the test
		// expects the remote client's "admin".
		sources.put("demo.HelperBean", "package demo; import javax.ejb.*; public class HelperBean implements SessionBean {"
			+ " SessionContext context; public void setSessionContext(SessionContext c) { context = c; }"
			+ " public void ejbCreate() {} public void ejbRemove() {} public void ejbActivate() {} public void ejbPassivate() {}"
			+ " public String caller() { return context.getCallerPrincipal().getName(); } }");
		// Counter is stateful: each instance keeps its own total across calls.
		sources.put("demo.Counter", "package demo; public interface Counter extends javax.ejb.EJBObject {"
			+ " int add(int n) throws java.rmi.RemoteException; String greetVia(String name) throws Exception; }");
		sources.put("demo.CounterHome", "package demo; public interface CounterHome extends javax.ejb.EJBHome {"
			+ " Counter create(int start) throws javax.ejb.CreateException, java.rmi.RemoteException; }");
		// ejbCreate(int) seeds total and add returns the running sum, so create(5), add(2), add(3)
		// yields 7 then 10; greetVia reaches Greeter through the remote reference ejb/Greeter and
		// narrows the home before calling create.
		sources.put("demo.CounterBean", "package demo; import javax.ejb.*; public class CounterBean implements SessionBean {"
			+ " int total; public void setSessionContext(SessionContext c) {}"
			+ " public void ejbCreate(int start) { total = start; } public void ejbRemove() {} public void ejbActivate() {} public void ejbPassivate() {}"
			+ " public int add(int n) { return total += n; }"
			+ " public String greetVia(String name) throws Exception { Object home = new javax.naming.InitialContext().lookup(\"java:comp/env/ejb/Greeter\");"
			+ "  return ((GreeterHome) javax.rmi.PortableRemoteObject.narrow(home, GreeterHome.class)).create().greet(name); } }");
		sources.put("demo.Flaky", "package demo; public interface Flaky extends javax.ejb.EJBObject { boolean self() throws java.rmi.RemoteException; }");
		sources.put("demo.FlakyHome", "package demo; public interface FlakyHome extends javax.ejb.EJBHome {"
			+ " Flaky create() throws javax.ejb.CreateException, java.rmi.RemoteException; }");
		// made is static, so it counts setSessionContext calls across all Flaky instances; only
		// the second one throws, which makes the second create fail after the first instance is
		// fully set up.
		sources.put("demo.FlakyBean", "package demo; import javax.ejb.*; public class FlakyBean implements SessionBean { static int made; SessionContext context;"
			+ " public void setSessionContext(SessionContext c) { if (++made == 2) throw new EJBException(\"second\"); context = c; }"
			+ " public void ejbCreate() {} public void ejbRemove() {} public void ejbActivate() {} public void ejbPassivate() {}"
			+ " public boolean self() { return context.getEJBObject() != null; } }");
		// Declares Greeter (stateless, remote and local views, two local references), Helper
		// (local only), Counter (stateful, remote reference to Greeter) and Flaky (stateful). In
		// the assembly part, only role keepers may call secret. Greeter's methods default to
		// Required through the "*" entry, and the more specific entries give inner RequiresNew and
		// never Never.
		String ejbJar = "<?xml version=\"1.0\"?>\n<ejb-jar><enterprise-beans>\n"
			+ "<session><ejb-name>Greeter</ejb-name><home>demo.GreeterHome</home><remote>demo.Greeter</remote>"
			+ "<local-home>demo.GreeterLocalHome</local-home><local>demo.GreeterLocal</local><ejb-class>demo.GreeterBean</ejb-class>"
			+ "<session-type>Stateless</session-type><transaction-type>Container</transaction-type>"
			+ "<ejb-local-ref><ejb-ref-name>ejb/Self</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type><local-home>demo.GreeterLocalHome</local-home>"
			+ "<local>demo.GreeterLocal</local><ejb-link>Greeter</ejb-link></ejb-local-ref>"
			+ "<ejb-local-ref><ejb-ref-name>ejb/Helper</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type><local-home>demo.HelperLocalHome</local-home>"
			+ "<local>demo.HelperLocal</local><ejb-link>Helper</ejb-link></ejb-local-ref></session>\n"
			+ "<session><ejb-name>Helper</ejb-name><local-home>demo.HelperLocalHome</local-home><local>demo.HelperLocal</local>"
			+ "<ejb-class>demo.HelperBean</ejb-class><session-type>Stateless</session-type><transaction-type>Container</transaction-type></session>\n"
			+ "<session><ejb-name>Counter</ejb-name><home>demo.CounterHome</home><remote>demo.Counter</remote><ejb-class>demo.CounterBean</ejb-class>"
			+ "<session-type>Stateful</session-type><transaction-type>Container</transaction-type>"
			+ "<ejb-ref><ejb-ref-name>ejb/Greeter</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type><home>demo.GreeterHome</home>"
			+ "<remote>demo.Greeter</remote><ejb-link>Greeter</ejb-link></ejb-ref></session>\n"
			+ "<session><ejb-name>Flaky</ejb-name><home>demo.FlakyHome</home><remote>demo.Flaky</remote><ejb-class>demo.FlakyBean</ejb-class>"
			+ "<session-type>Stateful</session-type><transaction-type>Container</transaction-type></session>\n"
			+ "</enterprise-beans><assembly-descriptor>\n"
			+ "<security-role><role-name>keepers</role-name></security-role>"
			+ "<method-permission><role-name>keepers</role-name><method><ejb-name>Greeter</ejb-name><method-name>secret</method-name></method></method-permission>\n"
			+ "<container-transaction><method><ejb-name>Greeter</ejb-name><method-name>*</method-name></method><trans-attribute>Required</trans-attribute></container-transaction>\n"
			+ "<container-transaction><method><ejb-name>Greeter</ejb-name><method-name>inner</method-name></method><trans-attribute>RequiresNew</trans-attribute></container-transaction>\n"
			+ "<container-transaction><method><ejb-name>Greeter</ejb-name><method-name>never</method-name></method><trans-attribute>Never</trans-attribute></container-transaction>\n"
			+ "</assembly-descriptor></ejb-jar>\n";
		// The temporary directory holds the compiled classes, beans.jar and sessions.ear side by
		// side.
		File dir = Files.createTempDirectory("sessionbeans").toFile();
		EJBTestSupport.compile(new File(dir, "classes"), sources);
		// The orion-ejb-jar.xml entry gives Counter a session timeout of 1; the stateful test
		// sleeps just over one second before expecting an idle Counter to be gone.
		jar = EJBTestSupport.jar(new File(dir, "beans.jar"), new File(dir, "classes"), Map.of("META-INF/ejb-jar.xml", ejbJar,
			"META-INF/orion-ejb-jar.xml", "<orion-ejb-jar><enterprise-beans><session-deployment name=\"Counter\" timeout=\"1\" /></enterprise-beans></orion-ejb-jar>"));
		// The Application is kept so the stateful test can hand its EJB container to an EJBTask.
		application = EJBTestSupport.deploy("sessions", EJBTestSupport.ear(new File(dir, "sessions.ear"), "sessions", jar));
		clientLoader = new URLClassLoader(new URL[] { new File(dir, "classes").toURI().toURL() });
		// The client context is bound to the "sessions" application, so the lookups below use the
		// plain ejb-names.
		context = EJBTestSupport.client(clientLoader, "sessions");
	}

	@Test
	public void remoteClientCallsTheStatelessBean() throws Throwable
	{
		// The home interface class is taken from clientLoader so the looked-up stub can be
		// narrowed to it before create is called.
		Class homeClass = clientLoader.loadClass("demo.GreeterHome");
		Object greeter = call(javax.rmi.PortableRemoteObject.narrow(context.lookup("Greeter"), homeClass), "create");
		assertEquals("Hello you", call(greeter, "greet", "you"));
		try
		{
			// secret is granted only to role keepers, and the client logs in as a user outside
			// that role, so the server must refuse with a RemoteException whose message contains
			// "not allowed".
			call(greeter, "secret");
			fail("admin is no keeper");
		}
		catch (java.rmi.RemoteException e)
		{
			assertTrue(e.toString(), e.getMessage().contains("not allowed"));
		}
	}

	@Test
	public void beanCallsTheClientsObjectBackAndReturnsARemoteObject() throws Throwable
	{
		Object greeter = call(context.lookup("Greeter"), "create");
		// The lambda is passed to the bean as a Listener; the bean appends "!" and calls back hear
		// on the client's object, so "hi" comes back as "heard hi!".
		assertEquals("heard hi!", call(greeter, "tell", (Listener) s -> "heard " + s, "hi"));
		// listener() returns a Loud object from the server; the cast works because Listener is on
		// both class paths, and hear prefixes "loud ".
		assertEquals("loud hi", ((Listener) call(greeter, "listener")).hear("hi"));
	}

	@Test
	public void containerTransactionsSeenFromTheBean() throws Throwable
	{
		// Required: a transaction; RequiresNew (inner) marks only its own one; Never refused inside a transaction
		assertEquals("false true false refused", call(call(context.lookup("Greeter"), "create"), "transactions"));
	}

	@Test
	public void beanWithOnlyALocalViewSeesItsCaller() throws Throwable
	{
		// The result comes from Helper's caller(), reached through Greeter's local reference, so
		// "admin" shows the remote caller's identity carried into a bean that has no remote view.
		assertEquals("admin", call(call(context.lookup("Greeter"), "create"), "helped"));
	}

	@Test
	public void statefulBeanKeepsStateIsRemovedAndTimesOut() throws Throwable
	{
		Object home = context.lookup("Counter");
		// The state is traced as 5 + 2 = 7 and then 7 + 3 = 10 on the same instance.
		Object counter = call(home, "create", 5);
		assertEquals(7, call(counter, "add", 2));
		assertEquals(10, call(counter, "add", 3));
		// After remove, the stub points at no instance, so the next add must throw
		// NoSuchObjectException.
		call(counter, "remove");
		try
		{
			call(counter, "add", 1);
			fail("removed");
		}
		catch (java.rmi.NoSuchObjectException e)
		{
		}
		// A second Counter is created and left idle so that the timeout, not remove, ends it.
		Object idle = call(home, "create", 1);
		// 1100 ms sleeps past the Counter timeout of 1 set in orion-ejb-jar.xml.
		Thread.sleep(1100);
		EJBTask task = new EJBTask(application.getEJBContainer()); // the server runs it each second; it checks every 61st run
		// With i running from 0 through 60 the task runs 61 times, so at least one of the runs
		// checks timeouts.
		for (int i = 0; i <= 60; i++)
			task.run();
		try
		{
			call(idle, "add", 1);
			fail("timed out");
		}
		catch (java.rmi.NoSuchObjectException e)
		{
		}
	}

	@Test
	public void statefulHomeWorksAfterASetSessionContextFailure() throws Throwable
	{
		// The first create is the first setSessionContext call (made becomes 1), so it succeeds.
		Object home = context.lookup("Flaky"), first = call(home, "create");
		try
		{
			// The second create makes made 2, so setSessionContext throws and the client receives
			// an EJBException.
			call(home, "create");
			fail("setSessionContext threw");
		}
		catch (javax.ejb.EJBException e)
		{
		}
		// The failed creation must not disturb the first instance: its context is still set, so
		// getEJBObject returns a non-null object.
		assertTrue((Boolean) call(first, "self"));
	}

	@Test
	public void ejbReferenceInTheEnvironment() throws Throwable
	{
		// A new Counter with total 0 calls greetVia, which resolves java:comp/env/ejb/Greeter,
		// linked to Greeter in the same jar, and returns Greeter's "Hello ref".
		assertEquals("Hello ref", call(call(context.lookup("Counter"), "create", 0), "greetVia", "ref"));
	}

	@Test
	public void redeployOfAnUnchangedDirectoryReusesTheDeploymentCache() throws Throwable
	{
		File dir = Files.createTempDirectory("cached").toFile();
		// The bean jar is unpacked into a directory, so "cached" is deployed as an exploded
		// application rather than an archive.
		EJBTestSupport.explode(jar, new File(dir, "beans"));
		File xml = new File(EJBTestSupport.application(dir, "cached", "beans"), "META-INF/application.xml");
		Application cached = EJBTestSupport.deploy("cached", dir);
		// The server writes the deployment cache under its root, per application and module.
		File cache = new File(ServerFixture.root, "application-deployments/cached/beans/deployment.cache");
		assertTrue(cache.isFile());
		long written = cache.lastModified();
		EJBContainer container = cached.getEJBContainer();
		// The sleep of over a second gives the touched application.xml a modification time that
		// differs from the deployment even at one-second timestamp resolution.
		Thread.sleep(1100);
		xml.setLastModified(System.currentTimeMillis());
		// The newer application.xml makes the update check redeploy, which the new EJBContainer
		// instance confirms.
		ServerFixture.start().checkForUpdates();
		assertNotSame("redeployed", container, cached.getEJBContainer());
		// An unchanged modification time shows the cache was reused rather than rewritten, since
		// the bean classes did not change.
		assertEquals(written, cache.lastModified());
		assertEquals("Hello again", call(call(EJBTestSupport.client(clientLoader, "cached").lookup("Greeter"), "create"), "greet", "again"));
	}

	@Test
	public void replacedArchiveIsRedeployed() throws Throwable
	{
		// version writes the ear and a classes directory named after its text, so "one" and "two"
		// compile into separate directories while the ear is rewritten in place.
		File dir = Files.createTempDirectory("replaced").toFile(), ear = new File(dir, "replaced.ear");
		ClassLoader loader = new URLClassLoader(new URL[] { version(dir, ear, "one").toURI().toURL() });
		EJBTestSupport.deploy("replaced", ear);
		Object echo = call(EJBTestSupport.client(loader, "replaced").lookup("Echo"), "create");
		assertEquals("one", call(echo, "echo"));
		// The sleep of 2100 ms keeps the second archive's time clearly apart from the first
		// deployment's.
		Thread.sleep(2100);
		version(dir, ear, "two");
		// Setting the modification time two seconds ahead makes the replaced ear look newer than
		// the deployed one.
		ear.setLastModified(System.currentTimeMillis() + 2000);
		ServerFixture.start().checkForUpdates(); // the first check sees the archive change, the next one deploys it if it stayed so
		ServerFixture.start().checkForUpdates();
		java.util.Hashtable env = new java.util.Hashtable(); // a fresh context: the shared one caches what it looked up
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
		env.put(Context.PROVIDER_URL, "ormi://127.0.0.1:" + ServerFixture.rmiPort + "/replaced");
		env.put(Context.SECURITY_PRINCIPAL, "admin"); env.put(Context.SECURITY_CREDENTIALS, "admin"); env.put("dedicated.connection", "true");
		// The demo interfaces are the same in both versions, so version one's classes serve as the
		// client classes for version two.
		Thread.currentThread().setContextClassLoader(loader);
		assertEquals("two", call(call(new javax.naming.InitialContext(env).lookup("Echo"), "create"), "echo"));
	}

	/** Writes the ear of a stateless bean Echo answering the text; returns its classes directory. */
	static File version(File dir, File ear, String text) throws Exception
	{
		File classes = new File(dir, text);
		// Only the string returned by echo differs between versions; interfaces and home are the
		// same text.
		EJBTestSupport.compile(classes, Map.of("demo.Echo", "package demo; public interface Echo extends javax.ejb.EJBObject { String echo() throws java.rmi.RemoteException; }",
			"demo.EchoHome", "package demo; public interface EchoHome extends javax.ejb.EJBHome { Echo create() throws javax.ejb.CreateException, java.rmi.RemoteException; }",
			"demo.EchoBean", "package demo; public class EchoBean implements javax.ejb.SessionBean { public void setSessionContext(javax.ejb.SessionContext c) {}"
				+ " public void ejbCreate() {} public void ejbRemove() {} public void ejbActivate() {} public void ejbPassivate() {} public String echo() { return \"" + text + "\"; } }"));
		// The jar is built in the shared directory and wrapped into the ear as application
		// "replaced", the same name deploy uses.
		EJBTestSupport.ear(ear, "replaced", EJBTestSupport.jar(new File(dir, "beans.jar"), classes, Map.of("META-INF/ejb-jar.xml",
			"<ejb-jar><enterprise-beans><session><ejb-name>Echo</ejb-name><home>demo.EchoHome</home><remote>demo.Echo</remote><ejb-class>demo.EchoBean</ejb-class>"
			+ "<session-type>Stateless</session-type><transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>")));
		return classes;
	}
}
