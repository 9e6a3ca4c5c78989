/*
 * Extends a socket-based topic connection so that it opens its server link lazily, through
 * connect, and then runs itself on a background thread that reads topic messages and passes them
 * to sessions. Topic interests registered before start are queued and sent after start. Messages
 * sent through send also reach this connection's own sessions as a copy stamped with clientID.
 * close, via disconnect, sets connection to null, which ends the reader thread.
 */
package com.dorbevel.server.jms;

import com.dorbevel.net.SocketNetworkConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

/**
 * Topic connection that talks to a JMS server over a socket.
 */
public class PointcastTopicConnection
       extends DorbevelTopicConnection {

    protected String username;
    protected String password;

    static int currentMessageID = 1;
    /**
     * Topic names registered before start. registerTopicInterests sends them in the order they
     * were added.
     */
    protected List topicInterestQueue = new ArrayList();
    /**
     * Null until connect succeeds, and null again after disconnect.
     */
    JMSServerConnection connection;

    public PointcastTopicConnection(InetAddress address, int port,
                                   String username, String password)
    throws IOException {

        super(address, port);
        this.username = username;
        this.password = password;
    }

    public void start()
    throws JMSException {

        // connect must come first so that connection is non-null when the queued interests are
        // sent.
        connect();
        super.start();
        registerTopicInterests();
    }

    /**
     * Reads a message and its topic together while holding the connection lock, and clears
     * incomingTopic so a stale topic is never paired with a later message. Messages that arrive
     * before the connection is started are dropped.
     */
    public void run() {

        try {
            while (alive) {

                DorbevelMessage message;
                String topicName;

                try {
                    synchronized(connection) {
                        message = connection.receiveTopicMessage();
                        topicName = connection.incomingTopic;
                        connection.incomingTopic = null;
                    }
                }
                catch (NullPointerException e) {
                    if(connection == null)
                        return;

                    throw e;
                }

                if (message != null && started)
                    notifySessions(topicName, message);
            }
        }
        catch (JMSException e) {
            // A failure after alive was cleared counts as shutdown. Otherwise the connection is
            // marked dead and the error text is kept in disconnectedMessage.
            if (!alive) return;
            alive = false;
            disconnectedMessage = e.getMessage();
        }
    }

    protected void send(String topicName, DorbevelMessage message)
    throws IOException, JMSException {

        if(connection == null)
            connect();

        connection.send(topicName, message, false);
        
        // The local copy is a clone, so setting sender does not change the message that was sent
        // to the server.
        DorbevelMessage clone = message.cloneMessage();
        clone.sender = clientID;
        notifySessions(topicName, clone);
    }

    /**
     * Sends to the server only. Unlike send, it does no local delivery.
     */
    public synchronized void distribute(String topicName, DorbevelMessage message)
    throws IOException, JMSException {

        if(connection == null)
            connect();

        connection.send(topicName, message, false);
    }

    protected synchronized void registerTopicInterest(String name)
    throws JMSException {

        // Before start, interests are only queued. start later sends them through
        // registerTopicInterests.
        if (started) {
            if(connection == null)
                connect();

            connection.registerTopicInterest(name);
        }
        else
            topicInterestQueue.add(name);
    }

    protected synchronized void connect()
    throws JMSException {

        if (closed)
            throw new JMSException("TopicConnection was closed");

        // Only the first call builds the connection and the reader thread. Later calls reuse them
        // until disconnect.
        if(connection == null) {
            try {
                connection = new JMSServerConnection(
                                 new SocketNetworkConnection(
                                     new Socket(address, port)),
                                 username, password);

                clientID = connection.getID();
                // alive is set before the thread starts, so the run loop does not exit on its
                // first check.
                alive = true;
                Thread thread = new Thread(this);
                thread.setName("PointcastTopicConnection");
                thread.start();
            }
            catch (IOException e) {
                throw new JMSException(
                    "Unable to connect to JMSServer (" + address + ":" + port + ")" +
                    (e.getMessage() != null ? (": " + e.getMessage()) : ""));
            }
        }
    }

    protected void registerTopicInterests()
    throws JMSException {

        while (!topicInterestQueue.isEmpty()) {
            // remove(0) takes entries in FIFO order until the queue is empty.
            connection.registerTopicInterest((String)topicInterestQueue.remove(0));
        }
    }

    public void close()
    throws JMSException {

        // The parent close runs first, and then the socket link is dropped.
        super.close();
        disconnect();
    }

    protected void disconnect() {

        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
