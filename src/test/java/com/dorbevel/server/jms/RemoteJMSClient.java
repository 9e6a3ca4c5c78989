/*
 * Child program started by JMSServerTest: args[0] is the RMI port and args[1] the name of a job
 * method run by reflection. main builds an InitialContext over the server's RMI context factory
 * with admin credentials and stores it in the static context all jobs use. It then runs the job
 * and exits with 0; an exception from the job skips that exit, and a daemon watchdog exits with 2
 * after 20 s. Each job prints lines to stdout for the parent to compare. text() renders a message
 * as its text, with " again" when it was redelivered, or as "none" when no message came.
 */
package com.dorbevel.server.jms;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * A JMS client program in a VM of its own (java RemoteJMSClient rmiPort job): it looks up the
 * factories and destinations of config/jms.xml over RMI, which then reach the server's JMS port,
 * and prints what it sees, one line each.
 */
public class RemoteJMSClient
{
	/**
	 * Set once by main before the job runs; every job looks up its factories and destinations
	 * through it.
	 */
	static Context context;

	public static void main(String[] args) throws Exception
	{
		// Ends a hung job after 20 s with exit code 2, which fails the parent's exit-value check.
		// Being a daemon, it never keeps the VM alive by itself.
		Thread watchdog = new Thread(() -> {
			try
			{
				Thread.sleep(20000);
			}
			catch (InterruptedException e)
			{
			}
			System.exit(2);
		});
		watchdog.setDaemon(true);
		watchdog.start();
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
		// The URL ends in /default, the application whose context holds the jms.xml bindings.
		env.put(Context.PROVIDER_URL, "ormi://127.0.0.1:" + args[0] + "/default");
		env.put(Context.SECURITY_PRINCIPAL, "admin");
		env.put(Context.SECURITY_CREDENTIALS, "admin");
		context = new InitialContext(env);
		// getDeclaredMethod is called with no parameter types, so a job must be a no-argument
		// static method of this class, which is why it is invoked on null.
		RemoteJMSClient.class.getDeclaredMethod(args[1]).invoke(null);
		// Flushes before System.exit so the parent reads every line the job printed.
		System.out.flush();
		System.exit(0);
	}

	static String text(Message message) throws JMSException
	{
		// For example, a redelivered "one" prints as "one again", and a timed-out receive prints
		// as "none".
		return message == null ? "none" : ((TextMessage) message).getText() + (message.getJMSRedelivered() ? " again" : "");
	}

	static TopicConnection topicConnection() throws Exception
	{
		// Each call creates a new connection with explicit credentials.
		return ((TopicConnectionFactory) context.lookup("jms/TopicConnectionFactory")).createTopicConnection("admin", "admin");
	}

	static QueueConnection queueConnection() throws Exception
	{
		return ((QueueConnectionFactory) context.lookup("jms/QueueConnectionFactory")).createQueueConnection("admin", "admin");
	}

	/** Two subscribers, one through a selector; publishes once the test says the server has them. */
	static void topic() throws Exception
	{
		Topic topic = (Topic) context.lookup("jms/demoTopic");
		// Publishing goes through a third connection, apart from both subscribers' connections.
		TopicConnection first = topicConnection(), second = topicConnection(), publishing = topicConnection();
		System.out.println(first.getClass().getSimpleName());
		TopicSubscriber all = first.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic);
		// Selector color = 'red'; the false noLocal flag lets the subscriber see messages
		// published by its own connection.
		TopicSubscriber red = second.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic, "color = 'red'", false);
		first.start();
		second.start();
		// The flush makes sure the parent sees "subscribed" before this thread blocks on stdin.
		System.out.println("subscribed");
		System.out.flush();
		// Blocks until the parent writes a newline, which it does after the server has registered
		// both subscriptions.
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		TopicSession session = publishing.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		publishing.start();
		for (String color : new String[] { "blue", "red" })
		{
			TextMessage message = session.createTextMessage(color + " news");
			message.setStringProperty("color", color);
			session.createPublisher(topic).publish(message);
		}
		// Up to 5 s per message for the subscriber without a selector. The red subscriber then
		// waits only 200 ms for a second message it should not get.
		System.out.println(text(all.receive(5000)) + ", " + text(all.receive(5000)));
		System.out.println(text(red.receive(5000)) + ", " + text(red.receive(200)));
	}

	static void queue() throws Exception
	{
		Queue queue = (Queue) context.lookup("jms/demoQueue");
		QueueConnection connection = queueConnection();
		System.out.println(connection.getClass().getSimpleName());
		// CLIENT_ACKNOWLEDGE, so that both recover and closing the connection give back messages
		// that were not acknowledged.
		QueueSession session = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
		connection.start();
		QueueReceiver receiver = session.createReceiver(queue);
		// Drains and acknowledges whatever earlier runs left on demoQueue, so the browse sees only
		// "one" and "two".
		for (Message m; (m = receiver.receiveNoWait()) != null; )
			m.acknowledge();
		QueueSender sender = session.createSender(queue);
		sender.send(session.createTextMessage("one"));
		sender.send(session.createTextMessage("two"));
		StringBuilder browsed = new StringBuilder("browsed");
		for (Enumeration e = session.createBrowser(queue).getEnumeration(); e.hasMoreElements(); )
			browsed.append(' ').append(text((Message) e.nextElement()));
		System.out.println(browsed);
		// Takes "one" without acknowledging it, so the recover that follows redelivers it flagged
		// as redelivered.
		System.out.println(text(receiver.receiveNoWait()));
		session.recover();
		Message one = receiver.receive(5000);
		one.acknowledge();
		System.out.println(text(one));
		// "two" is taken but never acknowledged.
		System.out.println(text(receiver.receive(5000)));
		// not acknowledged: back on the queue when this connection goes
		connection.close();

		// The new connection uses AUTO_ACKNOWLEDGE; it should first get "two" again and then find
		// the queue empty.
		connection = queueConnection();
		session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		connection.start();
		receiver = session.createReceiver(queue);
		System.out.println(text(receiver.receive(5000)) + ", " + text(receiver.receiveNoWait()));
		long start = System.currentTimeMillis();
		// Prints "the wait" only if receive(300) returned no sooner than 250 ms, showing the
		// timeout was honored.
		System.out.println(text(receiver.receive(300)) + " after " + (System.currentTimeMillis() - start >= 250 ? "the wait" : "less"));
		// A separate connection sends, and it needs no start to do so.
		QueueConnection other = queueConnection();
		QueueSession sending = other.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		// Sends 200 ms later, so the blocking receive below must wake when a message arrives
		// during its wait.
		new Thread(() -> {
			try
			{
				Thread.sleep(200);
				sending.createSender(queue).send(sending.createTextMessage("three"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}).start();
		System.out.println(text(receiver.receive(5000)));
	}

	static void durable() throws Exception
	{
		Topic topic = (Topic) context.lookup("jms/demoTopic");
		TopicConnection connection = topicConnection();
		// Named durable subscription "away"; it starts with nothing pending, so "none" is printed.
		TopicSubscriber subscriber = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createDurableSubscriber(topic, "away");
		connection.start();
		System.out.println(text(subscriber.receiveNoWait()));
		connection.close();

		TopicConnection publishing = topicConnection();
		TopicSession session = publishing.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		publishing.start();
		session.createPublisher(topic).publish(session.createTextMessage("while away"));
		publishing.close();

		// Reopening under the same name should deliver the message published while the subscriber
		// was closed, then nothing.
		connection = topicConnection();
		subscriber = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createDurableSubscriber(topic, "away");
		connection.start();
		System.out.println(text(subscriber.receive(5000)) + ", " + text(subscriber.receiveNoWait()));
	}
}
