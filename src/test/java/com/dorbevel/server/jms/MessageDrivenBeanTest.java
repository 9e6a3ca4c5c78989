/*
 * Compiles one bean class from source, declares it twice in an EJB jar (QueueReplies on demoQueue
 * and TopicReplies on demoTopic), wraps the jar in an ear and deploys it once before the tests.
 * Both declarations use the selector target = 'mdb' and Required container transactions. The bean
 * appends its transaction state to the message text and sends the result to mdbReplies, which one
 * shared remote receiver reads. Two tests check that only selected queue or topic messages produce
 * replies. The others build an OrionServerSessionPool directly, to check that listeners blocked at
 * the pool's limit resume on a failed setup or on destruction, and that destroying the pool closes
 * the sessions it handed out.
 */
package com.dorbevel.server.jms;

import static org.junit.Assert.*;

import com.dorbevel.server.Application;
import com.dorbevel.server.ServerFixture;
import com.dorbevel.server.ejb.EJBTestSupport;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An EJB jar with a message-driven bean on the queue and one on the topic of config/jms.xml, both
 * with container transactions and a selector; the bean answers on the queue mdbReplies. Messages
 * come from clients of the server's JMS port.
 */
public class MessageDrivenBeanTest
{
	/**
	 * Source of the bean. Inside a transaction it reports "in a transaction" or "rollback only";
	 * when getRollbackOnly throws IllegalStateException it reports "without a transaction". The
	 * reply is the incoming text, a space and that state, so "first" is answered with "first in a
	 * transaction". Any failure is rethrown as EJBException.
	 */
	static final String BEAN = "package mdb; import javax.ejb.*; import javax.jms.*;"
		+ " public class ReplyBean implements MessageDrivenBean, MessageListener {"
		+ "  MessageDrivenContext context; public void setMessageDrivenContext(MessageDrivenContext c) { context = c; }"
		+ "  public void ejbCreate() {} public void ejbRemove() {}"
		+ "  public void onMessage(Message message) { try {"
		+ "   String tx; try { tx = context.getRollbackOnly() ? \"rollback only\" : \"in a transaction\"; }"
		+ "   catch (java.lang.IllegalStateException e) { tx = \"without a transaction\"; }"
		+ "   QueueConnection c = ((QueueConnectionFactory) new javax.naming.InitialContext().lookup(\"jms/QueueConnectionFactory\")).createQueueConnection();"
		+ "   QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);"
		+ "   s.createSender(s.createQueue(\"mdbReplies\")).send(s.createTextMessage(((TextMessage) message).getText() + \" \" + tx));"
		+ "   c.close(); } catch (Exception e) { throw new EJBException(e); } } }";

	/**
	 * ejb-jar entry for mdb.ReplyBean. The type "Queue" or "Topic" becomes javax.jms.Queue or
	 * javax.jms.Topic.
	 */
	static String bean(String name, String type)
	{
		return "<message-driven><ejb-name>" + name + "</ejb-name><ejb-class>mdb.ReplyBean</ejb-class>"
			+ "<transaction-type>Container</transaction-type><message-selector>target = 'mdb'</message-selector>"
			+ "<message-driven-destination><destination-type>javax.jms." + type + "</destination-type></message-driven-destination>"
			+ "</message-driven>\n";
	}

	/**
	 * orion-ejb-jar entry binding the bean to its destination and factory: for "Queue" these are
	 * jms/demoQueue and jms/QueueConnectionFactory, and for "Topic" jms/demoTopic and
	 * jms/TopicConnectionFactory.
	 */
	static String deployment(String name, String type)
	{
		return "<message-driven-deployment name=\"" + name + "\" destination-location=\"jms/demo" + type
			+ "\" connection-factory-location=\"jms/" + type + "ConnectionFactory\" />\n";
	}

	/**
	 * Shared by all tests: opened in deploy and closed in close if deploy got that far.
	 */
	static QueueConnection connection;
	static QueueSession session;
	static QueueReceiver replies;

	@BeforeClass
	public static void deploy() throws Exception
	{
		// One temporary directory holds the compiled classes, the jar and the ear.
		File dir = Files.createTempDirectory("mdb").toFile();
		EJBTestSupport.compile(new File(dir, "classes"), Map.of("mdb.ReplyBean", BEAN));
		// The container-transaction block lists both beans with method-name *, so Required applies
		// to every method of each.
		File jar = EJBTestSupport.jar(new File(dir, "mdb.jar"), new File(dir, "classes"), Map.of(
			"META-INF/ejb-jar.xml", "<?xml version=\"1.0\"?>\n<ejb-jar><enterprise-beans>\n" + bean("QueueReplies", "Queue")
				+ bean("TopicReplies", "Topic") + "</enterprise-beans><assembly-descriptor><container-transaction>"
				+ "<method><ejb-name>QueueReplies</ejb-name><method-name>*</method-name></method>"
				+ "<method><ejb-name>TopicReplies</ejb-name><method-name>*</method-name></method>"
				+ "<trans-attribute>Required</trans-attribute></container-transaction></assembly-descriptor></ejb-jar>\n",
			"META-INF/orion-ejb-jar.xml", "<?xml version=\"1.0\"?>\n<orion-ejb-jar><enterprise-beans>\n" + deployment("QueueReplies", "Queue")
				+ deployment("TopicReplies", "Topic") + "</enterprise-beans></orion-ejb-jar>\n"));
		// The ear is deployed under the name "mdbs"; a null application fails the whole class
		// here.
		Application application = EJBTestSupport.deploy("mdbs", EJBTestSupport.ear(new File(dir, "mdbs.ear"), "mdbs", jar));
		assertNotNull(application);

		// Connects straight to the JMS port. The connection is started before the receiver is
		// made, so replies can be received right away.
		connection = new RemoteQueueConnection(InetAddress.getByName("127.0.0.1"), ServerFixture.jmsPort, "admin", "admin");
		session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		connection.start();
		replies = session.createReceiver(session.createQueue("mdbReplies"));
	}

	@AfterClass
	public static void close() throws Exception
	{
		if (connection != null)
			connection.close();
	}

	/**
	 * Only messages built with forTheBean carry target = 'mdb', the property both beans' selectors
	 * match.
	 */
	static TextMessage message(Session session, String text, boolean forTheBean) throws Exception
	{
		TextMessage message = session.createTextMessage(text);
		if (forTheBean)
			message.setStringProperty("target", "mdb");
		return message;
	}

	/**
	 * Maps a timed-out receive (null) to null instead of failing on the cast.
	 */
	static String text(Message message) throws Exception
	{
		return message == null ? null : ((TextMessage) message).getText();
	}

	@Test
	public void takesTheSelectedQueueMessagesInATransaction() throws Exception
	{
		// The middle message has no target property, so the bean must leave it on the queue.
		javax.jms.Queue queue = session.createQueue("demoQueue");
		session.createSender(queue).send(message(session, "first", true));
		session.createSender(queue).send(message(session, "not for the bean", false));
		session.createSender(queue).send(message(session, "second", true));
		// Replies are compared as a set, which ignores the order in which the two messages are
		// answered.
		Set<String> got = new TreeSet<String>();
		got.add(text(replies.receive(5000)));
		got.add(text(replies.receive(5000)));
		assertEquals(Set.of("first in a transaction", "second in a transaction"), got);
		// The unselected message is still waiting on demoQueue for an ordinary receiver.
		assertEquals("not for the bean", text(session.createReceiver(queue).receive(5000)));
	}

	@Test
	public void takesTheSelectedTopicMessagesInATransaction() throws Exception
	{
		// Publishes through a direct PointcastTopicConnection, not through JNDI.
		TopicConnection publishing = new PointcastTopicConnection(InetAddress.getByName("127.0.0.1"), ServerFixture.jmsPort, "admin", "admin");
		TopicSession topicSession = publishing.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		publishing.start();
		javax.jms.Topic topic = topicSession.createTopic("demoTopic");
		topicSession.createPublisher(topic).publish(message(topicSession, "not for the bean", false));
		topicSession.createPublisher(topic).publish(message(topicSession, "news", true));
		assertEquals("news in a transaction", text(replies.receive(5000)));
		// The unselected publication must cause no second reply within 200 ms.
		assertNull(replies.receive(200));
		publishing.close();
	}

	/** A session pool of a bean on demoQueue as MessageDrivenHome makes one for another provider's factory. */
	static OrionServerSessionPool pool(ConnectionFactory factory, int maxInstances) throws Exception
	{
		// Pool of at most maxInstances sessions on demoQueue with the selector target = 'pool',
		// built around the given factory.
		return new OrionServerSessionPool(ServerFixture.start(), 0, maxInstances, factory, false, new DorbevelQueue("demoQueue"), false,
			Session.AUTO_ACKNOWLEDGE, false, "javax.jms.Queue", "PooledReplies", false, null, "target = 'pool'", "jms/QueueConnectionFactory", "jms/demoQueue");
	}

	/** The server's queue connection factory of jms.xml, which serves code in the server's VM. */
	static ConnectionFactory inVM() throws Exception
	{
		// The lookup happens over RMI, and the context is closed in finally once the factory is in
		// hand.
		javax.naming.Context context = ServerFixture.remoteContext("default", "admin", "admin");
		try
		{
			return (ConnectionFactory) context.lookup("jms/QueueConnectionFactory");
		}
		finally
		{
			context.close();
		}
	}

	/** A listener thread asking the pool for a session, once it waits; got receives its session or failure. */
	static Thread listener(OrionServerSessionPool pool, List<Object> got) throws Exception
	{
		// Records the session as String.valueOf, which gives "null" when the pool returns no
		// session, or the InstantiationException's message when setup fails.
		Thread thread = new Thread(() -> {
			try
			{
				got.add(String.valueOf(pool.getServerSessionFull(null)));
			}
			catch (InstantiationException e)
			{
				got.add(e.getMessage());
			}
		});
		// Daemon, so a thread stuck in the pool cannot keep the VM alive.
		thread.setDaemon(true);
		thread.start();
		// Polls up to 5 s until the thread is WAITING, whether in the pool or, for the first
		// listener, in fail.await inside the factory.
		for (int i = 0; i < 250 && thread.getState() != Thread.State.WAITING; i++)
			Thread.sleep(20);
		return thread;
	}

	@Test
	public void listenersWaitingAtThePoolsLimitGoOnWhenASetupFailsAndWhenThePoolIsDestroyed() throws Exception
	{
		// building fires once the first listener is inside the factory; fail releases the factory
		// to throw.
		CountDownLatch building = new CountDownLatch(1), fail = new CountDownLatch(1);
		QueueConnectionFactory failing = new QueueConnectionFactory()
		{
			public QueueConnection createQueueConnection() throws JMSException
			{
				building.countDown();
				try
				{
					fail.await();
				}
				catch (InterruptedException e)
				{
				}
				throw new JMSException("no connection");
			}

			public QueueConnection createQueueConnection(String user, String password) throws JMSException
			{
				return createQueueConnection();
			}
		};
		// With a limit of 1, the first listener takes the only slot while its setup hangs, so the
		// second has to wait at the limit.
		OrionServerSessionPool pool = pool(failing, 1);
		List<Object> got = new Vector<Object>();
		Thread first = listener(pool, got);
		building.await();
		Thread second = listener(pool, got);
		fail.countDown();
		first.join(5000);
		second.join(5000);
		// Both listeners get the failure: the one whose setup failed and the one waiting at the
		// limit, which must not stay blocked.
		assertEquals(List.of("Error: no connection", "Error: no connection"), got);

		// Second case: the direct call takes the only session of a working in-VM pool, so both
		// listener threads block at the limit.
		pool = pool(inVM(), 1);
		got.clear();
		assertNotNull(pool.getServerSessionFull(null));
		first = listener(pool, got);
		second = listener(pool, got);
		// markDestroyed has to wake both waiters, and each then records "null".
		pool.markDestroyed();
		first.join(5000);
		second.join(5000);
		assertEquals(List.of("null", "null"), got);
		pool.destroy();
	}

	@Test
	public void aDestroyedSessionPoolClosesEverySessionItHandedOut() throws Exception
	{
		// Limit 2, so both calls get a session without blocking.
		OrionServerSessionPool pool = pool(inVM(), 2);
		ServerSession first = pool.getServerSessionFull(null), second = pool.getServerSessionFull(null);
		List<Session> sessions = List.of(first.getSession(), second.getSession());
		// markDestroyed comes before destroy, in the same order as in the previous test.
		pool.markDestroyed();
		pool.destroy();
		// After destroy, each session handed out must refuse createReceiver with the JMS
		// IllegalStateException.
		for (Session s : sessions)
		{
			try
			{
				((QueueSession) s).createReceiver(new DorbevelQueue("demoQueue"));
				fail();
			}
			catch (javax.jms.IllegalStateException expected)
			{
			}
		}
	}
}
