/*
 * Tests the server's JMS support end to end against one fixture server, which is started once
 * before a remote naming context and a queue connection factory are looked up for all tests. The
 * topic, queue and durable-subscriber scenarios run RemoteJMSClient in a separate JVM and compare
 * the lines it prints; the topic test also drives the child through its stdin while it polls the
 * server's client handlers. The other tests connect from this VM. They check a wrong password, an
 * in-server JSP using the in-VM connection, replacing a queue listener, and the administrator's
 * view of queues.
 */
package com.dorbevel.server.jms;

import static org.junit.Assert.*;

import com.dorbevel.server.ServerFixture;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;
import com.dorbevel.server.jms.administration.QueueAdministrator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Clients of the fixture server's JMS port, with the factories and destinations of config/jms.xml
 * looked up over its RMI port.
 */
public class JMSServerTest
{
	/**
	 * Shared by all tests: filled in lookUp and closed in close.
	 */
	private static Context context;
	/**
	 * Factory for the tests that connect from this VM rather than through a child process.
	 */
	private static QueueConnectionFactory queues;

	@BeforeClass
	public static void lookUp() throws Exception
	{
		// The fixture must be running before the lookup, because the remote context reaches the
		// fixture's RMI port.
		ServerFixture.start();
		context = ServerFixture.remoteContext("default", "admin", "admin");
		queues = (QueueConnectionFactory) context.lookup("jms/QueueConnectionFactory");
	}

	@AfterClass
	public static void close() throws Exception
	{
		context.close();
	}

	/** Starts RemoteJMSClient with the job in a VM of its own. */
	private static Process client(String job) throws Exception
	{
		// Under Surefire the test classpath comes from this property, and otherwise from the JVM's
		// own class path, so the child can load RemoteJMSClient and the server classes.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child gets the RMI port and the job name as its two arguments, which
		// RemoteJMSClient.main reads as args[0] and args[1]. The command line also exports
		// java.base's sun.security.action package to class-path code.
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"--add-exports", "java.base/sun.security.action=ALL-UNNAMED", "-cp", classPath,
			RemoteJMSClient.class.getName(), String.valueOf(ServerFixture.rmiPort), job);
		// Only stderr is inherited, so the child's stack traces appear in the test output while
		// stdout stays piped for the result lines.
		builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		return builder.start();
	}

	/**
	 * Waits up to 30 s for the child to end, then reads its stdout to EOF. The lines become the
	 * message of the exit-code assertion, so a failing child still shows what it printed.
	 */
	private static List<String> finish(Process process, BufferedReader out) throws Exception
	{
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		List<String> lines = new ArrayList<String>();
		for (String line; (line = out.readLine()) != null; )
			lines.add(line);
		// A nonzero exit means the job threw before System.exit(0), or the child's watchdog ended
		// it with 2.
		assertEquals(lines.toString(), 0, process.exitValue());
		return lines;
	}

	private static List<String> run(String job) throws Exception
	{
		Process process = client(job);
		// The reader is built right after the start, so the child's stdout is read only once the
		// process has finished.
		return finish(process, new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)));
	}

	/** The server's clients that asked for the topic's messages. */
	private static int interest()
	{
		// Counts the handlers whose topicInterests list contains "demoTopic". A null list counts
		// as no interest.
		int n = 0;
		for (Object handler : JMSServer.getInstance().getClients())
		{
			List names = ((JMSRequestHandler) handler).topicInterests;
			if (names != null && names.contains("demoTopic"))
				n++;
		}
		return n;
	}

	@Test
	public void publishesToTwoRemoteSubscribersThroughTheSelector() throws Exception
	{
		// This is a baseline, so subscribers already registered by earlier work do not satisfy the
		// wait below.
		int before = interest();
		Process process = client("topic");
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		// The child prints its connection's class name first, then "subscribed" once both of its
		// subscribers are started.
		assertEquals("PointcastTopicConnection", out.readLine());
		assertEquals("subscribed", out.readLine());
		// a subscription travels without an answer: publish once the server has both
		for (int i = 0; i < 250 && interest() < before + 2; i++)
			Thread.sleep(20);
		// The newline releases the child's readLine, and only then does it publish. The loop above
		// waits at most 250 × 20 ms = 5 s for both subscriptions.
		process.getOutputStream().write('\n');
		process.getOutputStream().flush();
		// The unfiltered subscriber gets both messages in order; the color = 'red' subscriber gets
		// only the red one, then nothing within 200 ms.
		assertEquals(List.of("blue news, red news", "red news, none"), finish(process, out));
	}

	@Test
	public void sendsReceivesBrowsesAndAcknowledgesOnARemoteQueue() throws Exception
	{
		// Trace: the browse sees one and two without consuming them. receiveNoWait gets one,
		// recover redelivers it as "one again", and two is then taken unacknowledged. After the
		// close a new connection gets "two again" and then nothing. A 300 ms receive times out,
		// and a message sent 200 ms into a blocking receive arrives.
		assertEquals(List.of("RemoteQueueConnection", "browsed one two", "one", "one again", "two", "two again, none",
			"none after the wait", "three"), run("queue"));
	}

	@Test
	public void keepsTheMessagesOfADurableSubscriberWhileItIsAway() throws Exception
	{
		// The durable subscription "away" starts empty, and after reconnecting it yields the
		// message published while it was closed, then nothing.
		assertEquals(List.of("none", "while away, none"), run("durable"));
	}

	@Test
	public void refusesAClientWithAWrongPassword() throws Exception
	{
		// Connects straight to the JMS port without JNDI, so the credentials are checked by the
		// server when the connection starts.
		TopicConnection connection = new PointcastTopicConnection(InetAddress.getByName("127.0.0.1"), ServerFixture.jmsPort, "admin", "wrong");
		try
		{
			connection.start();
			fail();
		}
		catch (JMSException e)
		{
			// The JMSException message is passed as the assertion text, so an unexpected failure
			// shows its reason.
			assertTrue(e.getMessage(), e.getMessage().endsWith("Login failed"));
		}
	}

	@Test
	public void servesServerSideCodeThroughAnInVMQueueConnection() throws Exception
	{
		// Writes a JSP into the fixture's default web app. The page runs inside the server and
		// looks up the factory with a plain InitialContext.
		File page = new File(ServerFixture.config, "default-web-app/jms-in-vm.jsp");
		Files.write(page.toPath(), ("<%@ page import=\"javax.jms.*,javax.naming.*\" %><%\n"
			+ "QueueConnectionFactory f = (QueueConnectionFactory) new InitialContext().lookup(\"jms/QueueConnectionFactory\");\n"
			+ "QueueConnection c = f.createQueueConnection();\n"
			+ "QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);\n"
			+ "c.start();\n"
			+ "javax.jms.Queue q = s.createQueue(\"inVMQueue\");\n"
			+ "s.createSender(q).send(s.createTextMessage(\"in the server\"));\n"
			+ "out.print(c.getClass().getName() + \": \" + ((TextMessage) s.createReceiver(q).receive(1000)).getText());\n"
			+ "c.close();\n%>").getBytes(StandardCharsets.UTF_8));
		// The "200 " prefix is the status ServerFixture.get puts first. The class name shows that
		// code inside the server gets a LocalQueueConnection.
		assertEquals("200 " + LocalQueueConnection.class.getName() + ": in the server", ServerFixture.get("/jms-in-vm.jsp").trim());
	}

	@Test
	public void aListenerSetAgainAfterNoneKeepsOneDeliveringThread() throws Exception
	{
		// Uses the factory looked up over RMI, with explicit credentials.
		QueueConnection connection = queues.createQueueConnection("admin", "admin");
		try
		{
			QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue("listenerAgainQueue");
			connection.start();
			QueueReceiver receiver = session.createReceiver(queue);
			// A Vector, because the listener thread adds to it while this thread reads it.
			List<String> got = new Vector<String>();
			receiver.setMessageListener(m -> got.add("first"));
			Thread.sleep(200); // the listener's thread now waits in its receive while the listener is replaced
			// The listener is cleared and set again while the first delivery thread still waits.
			// The test then expects exactly one thread of that name and delivery only to the new
			// listener.
			receiver.setMessageListener(null);
			receiver.setMessageListener(m -> got.add("second"));
			// Threads are counted before the send, while the replaced listener's thread would
			// still be alive.
			int threads = 0;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("JMS listener of listenerAgainQueue"))
					threads++;
			session.createSender(queue).send(session.createTextMessage("one"));
			for (int i = 0; i < 250 && got.isEmpty(); i++)
				Thread.sleep(20);
			// Waits up to 5 s for a delivery. Exactly one entry of "second" means the first
			// listener got nothing.
			assertEquals(List.of("second"), got);
			assertEquals(1, threads);
		}
		finally
		{
			connection.close();
		}
	}

	@Test
	public void listsQueuesAndTheirMessagesToTheAdministrator() throws Exception
	{
		// The connection is never started; the message is only sent, so that the administrator
		// sees it waiting on the queue.
		QueueConnection connection = queues.createQueueConnection("admin", "admin");
		QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue own = session.createQueue("adminViewQueue");
		session.createSender(own).send(session.createTextMessage("look at me"));

		// Looked up through the same remote context as the factory.
		ApplicationServerAdministrator server = (ApplicationServerAdministrator) context.lookup("java:comp/ServerAdministrator");
		JMSServerAdministrator jms = server.getJMSServerAdministrator();
		List<String> names = new ArrayList<String>();
		QueueAdministrator found = null;
		// Collects every queue name for the failure message and keeps the administrator of this
		// test's own queue.
		for (Object o : jms.getQueues())
		{
			QueueAdministrator q = (QueueAdministrator) o;
			names.add(q.getName());
			if (q.getName().equals("adminViewQueue"))
				found = q;
		}
		assertTrue(names.toString(), names.contains("demoQueue") && found != null);
		// getMessageData starts with a message count. Each message follows as a type byte
		// (in.read()) and a body, which DorbevelMessage.readMessage decodes from the stream.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(found.getMessageData()));
		assertEquals(1, in.readInt());
		assertEquals("look at me", ((TextMessage) DorbevelMessage.readMessage(in.read(), in, in)).getText());
		// Also checks lookup by name, and that an unknown name throws JMSException.
		assertEquals("adminViewQueue", jms.getQueue("adminViewQueue").getName());
		try
		{
			jms.getQueue("noSuchQueue");
			fail();
		}
		catch (JMSException expected)
		{
		}
		connection.close();
	}
}
