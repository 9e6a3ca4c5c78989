/*
 * Replicates HTTP session and servlet-context state across cluster members by publishing JMS
 * messages on a topic and applying the messages other members publish. Each outgoing method builds
 * a message tagged with a byte "command" property, and several also carry this service's id under
 * SERVICE_ID so that receivers can skip their own updates. Incoming messages reach handleMessage,
 * which dispatches on that command. On joining, setContext broadcasts a request for sessions and
 * picks the first member that offers; that member then sends the whole application state as a
 * length-prefixed byte message. Until that state arrives or the wait times out, other incoming
 * messages are held in cachedMessages, which also serves as the lock, and are replayed afterward.
 */
package com.dorbevel.server.http;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.cluster.AbstractClusteredService;
import com.dorbevel.server.cluster.ClusteredServiceContext;
import com.dorbevel.server.ejb.EJBOutputStream;
import com.dorbevel.server.jms.DorbevelMessage;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

public class ClusteredHttpService
    extends AbstractClusteredService
{
    /**
     * Read once from the "http.cluster.debug" system property. It gates all console tracing in
     * this class.
     */
    public final static boolean DEBUG = SystemUtils
        .getSystemBoolean("http.cluster.debug", false);

    /**
     * The message property that holds the sender's id. isMyOwnMessage compares it with id to skip
     * updates this node sent itself.
     */
    protected final static String SERVICE_ID = "serviceId";

    // Parts of session values
    public final static int TRANSFER_SERIALIZABLE = 1;

    public final static int TRANSFER_REMOTEOBJECT = 2;

    public final static int TRANSFER_END = 3;

    // Commands
    public static final byte CLUSTERING_INVALIDATESESSION = 1;

    public static final byte CLUSTERING_REGISTERSESSION = 2;

    public static final byte CLUSTERING_SESSIONVALUEUPDATE = 3;

    public static final byte CLUSTERING_CONTEXTVALUEUPDATE = 4;

    public static final byte CLUSTERING_SESSIONLASTACCESSEDUPDATE = 5;

    public static final byte CLUSTERING_SESSIONSETTIMEOUT = 6;

    public static final byte CLUSTERING_SESSIONS = 7;

    public static final byte CLUSTERING_REMOTESESSIONVALUEUPDATE = 8;

    // Remove a remote value from the remote session map
    public static final byte CLUSTERING_REMOVEREMOTEVALUE = 9;

    public static final byte CLUSTERING_CANSENDSESSIONS = 10;

    public static final byte CLUSTERING_SESSIONSREQUEST = 11;

    public static final byte CLUSTERING_SESSIONSSENDINGPERMISSION = 12;

    public static final byte CLUSTERING_IMALIVE = 13;

    public static final byte CLUSTERING_SESSIONSUSERUPDATE = 14;
    
    // Some magic in the header
    static final byte[] SESSIONVALUE_HEADER = new byte[] { 0x04, 0x4e, 0x02,
        0x06, 0x01, 0x0a, 0x62, (byte) 0xde };

    protected HttpApplication application;

    protected String rmiRoot;

    /**
     * True from setContext until the sessions arrive or the wait expires. While it is true,
     * receive queues messages instead of handling them. It is read outside the lock and then
     * checked again inside it.
     */
    protected boolean listeningForInitialValues;

    /**
     * Set when the first CLUSTERING_CANSENDSESSIONS offer is accepted, so any later offers get no
     * permission message.
     */
    protected boolean foundSender;

    /**
     * The moment the initial wait began. A message that arrives after this time plus
     * WAIT_FOR_SESSIONS_TIMEOUT ends the wait.
     */
    protected long listeningStartTime;

    /**
     * Messages received during the initial wait, in arrival order. This list is also the monitor
     * shared by receive and the timeout thread.
     */
    protected List cachedMessages;

    /**
     * Identifies this service in SERVICE_ID and in the "id" property of the session handshake.
     * Here it is a long, while on the wire it is sometimes sent as a string.
     */
    protected long id;

    protected boolean replicateServletContext;
    
    private final static String WAIT_FOR_SESSIONS_TIMEOUT_KEY = 
        "oc4j.cluster.startupTimeout";
        
    private final static int DEFAULT_WAIT_FOR_SESSIONS_TIMEOUT = 4000;
        
    /**
     * The wait for initial sessions, in milliseconds. It is taken from the system property named
     * above and defaults to 4000.
     */
    private final static int WAIT_FOR_SESSIONS_TIMEOUT =
        SystemUtils.getSystemInteger(WAIT_FOR_SESSIONS_TIMEOUT_KEY, 
                                     DEFAULT_WAIT_FOR_SESSIONS_TIMEOUT);
                                     
    /**
     * Only the topic and the id are stored here. The session handshake starts later, when
     * setContext supplies the JMS context.
     */
    protected ClusteredHttpService(String topicName,
                                   HttpApplication application, long id)
        throws JMSException, IOException, java.net.UnknownHostException
    {
        super(topicName);
        this.application = application;
        this.id = id;

        if (DEBUG)
            System.out.println("HTTP-clustering service started...");
    }

    /**
     * Broadcasts a session removal. Receivers, apart from the sender itself, drop the session from
     * application.sessions. A JMS failure is only logged, so the local caller never sees it.
     */
    public void invalidateSession(ByteString id)
    {
        if (DEBUG)
            System.out.println("Sending HTTP-cluster session validation for session " + id + "...");
        
        try
        {
            Message message = context.getSession().createMessage();
            message.setByteProperty("command", CLUSTERING_INVALIDATESESSION);
            setByteStringProperty(message, "session", id);
            message.setLongProperty(SERVICE_ID, this.id);
            send(message);
        } catch (JMSException e)
        {
            application.log("Error invalidating session in the cluster", e);
        }
    }

    /**
     * A DorbevelMessage stores the ByteString natively; any other Message gets its toString form.
     * getByteStringProperty reverses this conversion, so both ends must use the pair.
     */
    public final static void setByteStringProperty(Message message,
                                                   String name, ByteString value)
        throws JMSException
    {
        if (message instanceof DorbevelMessage)
            ((DorbevelMessage) message).setByteStringProperty(name, value);
        else
            message.setStringProperty(name, value.toString());
    }

    /**
     * For a foreign message type, the string property is wrapped in a new ByteString. A missing
     * property therefore reaches the ByteString constructor as null.
     */
    public final static ByteString getByteStringProperty(Message message,
                                                         String name)
        throws JMSException
    {
        if (message instanceof DorbevelMessage)
            return ((DorbevelMessage) message).getByteStringProperty(name);

        return new ByteString(message.getStringProperty(name));
    }

    /**
     * Receivers build a ClusteredHttpSession with the same id and creation time. The client ip is
     * sent only when sessionHostmask is non-zero, and the receiving side reads "ip" under the same
     * check.
     */
    public void registerSession(DorbevelHttpSession session)
    {
        if (DEBUG)
            System.out.println("Sending HTTP-cluster session creation for session " + session.getId() + "...");
            
        try
        {
            Message message = context.getSession().createMessage();
            message.setByteProperty("command", CLUSTERING_REGISTERSESSION);
            setByteStringProperty(message, "session", session.id);
            message.setLongProperty("creationTime", session.creationTime);
            message.setLongProperty(SERVICE_ID, this.id);
            if (application.sessionHostmask != 0)
                message.setIntProperty("ip", session.ip);
            send(message);
        } catch (JMSException e)
        {
            application.log("Error registering session with the cluster", e);
        }
    }

    /**
     * The body is an int length, then SESSIONVALUE_HEADER, then the serialized value. For example,
     * a value that serializes to 120 bytes gives 120, then 8 header bytes, then 120 bytes. A null
     * value sends length 0 with the header and no data, and receivers treat that as a removal. If
     * serialization fails, nothing is sent.
     */
    public void sendSessionValueUpdate(ByteString session, String name,
                                       Object value)
    {
        byte[] data = null;

        if (DEBUG)
            System.out.println("Sending HTTP-cluster session value update for session " + session + ": " + name + "=" + value + "...");
            
        try
        {
            BytesMessage message = context.getSession().createBytesMessage();

            if (value != null)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                try
                {
                    // EJBOutputStream, through ApplicationServer.writeSimpleObject, produces the
                    // bytes that receivers store raw with putValueSilently.
                    ObjectOutputStream objectOut = new EJBOutputStream(out);
                    ApplicationServer.writeSimpleObject(objectOut, value);
                    objectOut.close();
                    data = out.toByteArray();
                } catch (Exception e)
                {
                    e.printStackTrace(new PrintWriter(System.err));
                    application
                        .log("Error serializing session object", e);
                    // Returning here skips the send, so other members keep the previous value
                    // under this name.
                    return;
                }
            }

            message.setByteProperty("command", CLUSTERING_SESSIONVALUEUPDATE);
            message.setLongProperty(SERVICE_ID, this.id);
            setByteStringProperty(message, "session", session);
            message.setStringProperty("name", name);
            // The length is written before the header, so receivers know how many bytes follow it.
            if (data != null)
                message.writeInt(data.length);
            else
                message.writeInt(0);
            message.writeBytes(SESSIONVALUE_HEADER);
            if (data != null)
                message.writeBytes(data);
            send(message);
        } catch (JMSException e)
        {
            application.log("Error updating session value in the cluster", e);
        }
    }

    /**
     * A null name leaves the "user" property unset. Receivers then read null and clear the
     * session's user. No SERVICE_ID is set, and the handler for this command does no own-message
     * check.
     */
    public void sendSessionUserUpdate(ByteString session, String name)
    {
        byte[] data = null;

        if (DEBUG)
            System.out.println("Sending session-owner update for session " + session + ": " + name + "...");
            
        try
        {
            Message message = context.getSession().createMessage();

            message.setByteProperty("command", CLUSTERING_SESSIONSUSERUPDATE);
            if (name != null)
                message.setStringProperty("user", name);
            setByteStringProperty(message, "session", session);
            send(message);
        } catch (JMSException e)
        {
            application.log("Error updating session user in the cluster", e);
        }
    }

    /**
     * Sends a CLUSTERING_REMOTESESSIONVALUEUPDATE that carries only a name and no session
     * property.
     */
    public void updateContextRMIValue(String name)
    {
        try
        {
            javax.jms.Message message = context.getSession().createObjectMessage();
            message.setByteProperty("command", CLUSTERING_REMOTESESSIONVALUEUPDATE);
            message.setStringProperty("name", name);
            send(message);
        } catch (JMSException e)
        {
            application.log("Error updating RMI session value in the cluster",
                            e);
        }
    }

    /**
     * Announces a session value that stays on this node. Receivers then drop whatever value they
     * hold under this name for that session.
     */
    public void updateSessionRMIValue(ByteString session, String name)
    {
        try
        {
            javax.jms.Message message = context.getSession().createObjectMessage();
            message.setByteProperty("command", CLUSTERING_REMOTESESSIONVALUEUPDATE);

            setByteStringProperty(message, "session", session);
            message.setStringProperty("name", name);
            send(message);
        } catch (JMSException e)
        {
            application.log("Error updating RMI session value in the cluster",
                            e);
        }
    }

    /**
     * Receivers handle this the same way as a remote value update: they remove the named value
     * from their copy of the session.
     */
    public void sendRemoveRMISessionValue(ByteString session, String name)
    {
        try
        {
            javax.jms.Message message = context.getSession().createObjectMessage();
            message.setByteProperty("command", CLUSTERING_REMOVEREMOTEVALUE);

            setByteStringProperty(message, "session", session);
            message.setStringProperty("name", name);

            send(message);
        } catch (JMSException e)
        {
            application.log("Error removing RMI session value in the cluster",
                            e);
        }
    }

    /**
     * Sends the value inside an ObjectMessage. A null value makes receivers remove the attribute
     * instead of setting it. No SERVICE_ID is attached.
     */
    public void sendContextValueUpdate(String name, java.io.Serializable value)
    {
        if (DEBUG)
            System.out.println("Sending HTTP-cluster context value update: " + name + "=" + value + "...");
        
        try
        {
            ObjectMessage message = context.getSession().createObjectMessage();
            message.setByteProperty("command", CLUSTERING_CONTEXTVALUEUPDATE);
            message.setStringProperty("name", name);
            message.setObject(value);
        
            send(message);
        } catch (JMSException e)
        {
            application.log("Error updating context value in the cluster", e);
        }
    }

    /**
     * The super call must come first, because the request below is sent through the context it
     * installs. The listening fields are reset before the request goes out, so any reply is
     * already handled by the handshake branch in receive.
     */
    public void setContext(ClusteredServiceContext context)
    {
        if (DEBUG)
            System.out.println("HTTP-Clustering service initializing...");
        
        super.setContext(context);

        // Together with WAIT_FOR_SESSIONS_TIMEOUT, this sets the deadline that receive checks on
        // every incoming message.
        this.listeningStartTime = System.currentTimeMillis();
        this.listeningForInitialValues = true;
        this.foundSender = false;
        this.cachedMessages = new ArrayList();

        // Ask the cluster for a member that can send us its sessions
        try
        {
            Message requestMessage = context.getSession().createMessage();
            requestMessage.setByteProperty("command", CLUSTERING_SESSIONSREQUEST);

            // Every member that handles this answers with CLUSTERING_CANSENDSESSIONS and its own
            // id. receive accepts only the first offer.
            send(requestMessage);

            if (DEBUG)
                System.out.println("HTTP-Clustering sent \"I want sessions\" request and wait for " + WAIT_FOR_SESSIONS_TIMEOUT + " ms...");
                
        } catch (JMSException e)
        {
            // there isn't much that can help us here...
            System.err.println("Error starting HTTP-cluster: " + e.getMessage());
        }

        // The wait ends on time even when no message comes in after it
        Thread timeout = new Thread("HTTP-cluster start " + topicName)
        {
            public void run()
            {
                try
                {
                    // The thread runs as a daemon, so it does not keep the JVM alive. Once it
                    // wakes, it drains the queue only if neither a sessions message nor a late
                    // message has already ended the wait.
                    Thread.sleep(WAIT_FOR_SESSIONS_TIMEOUT);
                    synchronized (cachedMessages)
                    {
                        if (listeningForInitialValues)
                            processQueuedMessages();
                        // This is cleared under the same lock as receive, so a queued message
                        // cannot be replayed twice.
                        listeningForInitialValues = false;
                    }
                } catch (Exception e)
                {
                    application.log("Error while listening to the cluster", e);
                }
            }
        };
        timeout.setDaemon(true);
        timeout.start();
    }

    /**
     * This is the entry point for every message on the topic. During the initial wait, offers and
     * the sessions message drive the handshake and every other message is queued. Once the wait is
     * over, messages go straight to handleMessage. A JMSException is logged and not rethrown.
     */
    public void receive(Message message)
    {
        try
        {
            if (DEBUG) {
                debugPrint("Received: " + message);
            }
            
            if (this.listeningForInitialValues)
            {
                synchronized(this.cachedMessages) 
                {
                    // This is checked again under the lock, because the timeout thread may have
                    // ended the wait while this call was blocked.
                    if (this.listeningForInitialValues)
                    {
                        if (System.currentTimeMillis() < this.listeningStartTime + WAIT_FOR_SESSIONS_TIMEOUT)
                        {
                            byte command = message.getByteProperty("command");
                            if (command == CLUSTERING_CANSENDSESSIONS)
                            {
                                if (DEBUG)
                                    System.out.println("Receiving HTTP-cluster send-sessions goahead from " + message.getStringProperty("id") + "...");
        
                                // Only the first offer is granted. The permission echoes the
                                // offerer's id as a string, and every member receives it, but only
                                // the one whose id matches sends its state.
                                if (!foundSender)
                                {
                                    this.foundSender = true;
        
                                    Message responseMessage = this.context.getSession().createMessage();
                                    responseMessage.setByteProperty("command", CLUSTERING_SESSIONSSENDINGPERMISSION);
                                    responseMessage.setStringProperty("id", message.getStringProperty("id"));
                                    this.send(responseMessage);
        
                                    if (DEBUG)
                                        debugPrint("Sent 'Yes, go ahead' response");
                                }
                            }
                            else if (command == CLUSTERING_SESSIONS)
                            {
                                if (DEBUG)
                                    System.out.println("Receiving HTTP-cluster sessions...");
                                // The snapshot is loaded first and the queued messages are
                                // replayed afterward. This order lets updates that arrived during
                                // the wait apply on top of the state instead of being overwritten
                                // by it.
                                this.receiveApplicationState((BytesMessage) message);
                                this.processQueuedMessages();
                                this.listeningForInitialValues = false;
                            } 
                            else
                            {
                                // We cache all other message until we either fail
                                // in getting  sessions or we receive the sessions
                                this.queueMessage(message);
                            }
                        }
                        else
                        {
                            // The deadline has passed, so this message is queued behind the
                            // earlier ones to keep arrival order, and the whole queue is replayed.
                            this.queueMessage(message);
                            this.processQueuedMessages();
                            this.listeningForInitialValues = false;
                        }
                    }
                    else 
                    {
                        this.handleMessage(message);
                    }
                }
            }
            else
            {
                this.handleMessage(message);
            }
        } catch (JMSException e)
        {
            application.log("Error while listening to the cluster", e);
        }
    }

    /**
     * Called only while the cachedMessages lock is held.
     */
    private void queueMessage(Message message)
    {
        this.cachedMessages.add(message);
    }

    /**
     * Replays the queue in arrival order through handleMessage. It is called only while the
     * cachedMessages lock is held, and the list is not cleared afterward.
     */
    private void processQueuedMessages()
        throws JMSException
    {
        if (DEBUG)
            System.out.println("processing " + this.cachedMessages.size() + " message(s)");
        
        Iterator iterator = this.cachedMessages.iterator();
        while (iterator.hasNext())
        {
            this.handleMessage((Message) iterator.next());
        }
    }

    /**
     * Applies one cluster message to the local application according to its command. A command
     * value that matches no case is ignored. Invalidation, registration, value updates,
     * last-accessed updates and timeout changes return early when SERVICE_ID equals this node's
     * id.
     */
    public void handleMessage(Message message)
        throws JMSException
    {
        switch (message.getByteProperty("command"))
        {
            case CLUSTERING_INVALIDATESESSION:
            {
                if (DEBUG)
                    System.out.println("Receiving HTTP-cluster session invalidation for session " + message.getStringProperty("session") + "...");
                
                if (isMyOwnMessage(message))
                {
                    if (DEBUG)
                        System.out.print("ServiceID's match ");
                    break;
                }

                // Access to application.sessions is synchronized on the map itself here and in the
                // registration case below.
                synchronized (application.sessions)
                {
                    application.sessions.remove(getByteStringProperty(message,
                        "session"));
                }
                break;
            }
            case CLUSTERING_REGISTERSESSION:
            {
                if (isMyOwnMessage(message))
                {
                    if (DEBUG)
                        System.out.print("Session Registration... ServiceID's match, aborting ");
                    break;
                }

                ByteString sessionID = getByteStringProperty(message, "session");
                // The session id is passed both as a ByteString and as its raw bytes. The timeout
                // starts at the application default and can later be changed by
                // CLUSTERING_SESSIONSETTIMEOUT.
                ClusteredHttpSession session = new ClusteredHttpSession(this,
                    application, sessionID, sessionID.getBytes(),
                    application.sessionTimeout);
                session.creationTime = message.getLongProperty("creationTime");
                // The access time starts at the creation time, which makes a newly registered
                // remote session look freshly used.
                session.lastAccessedTime = session.creationTime;
                if (application.sessionHostmask != 0)
                    session.ip = message.getIntProperty("ip");

                synchronized (application.sessions)
                {
                    application.sessions.put(sessionID, session);
                }

                if (DEBUG)
                    debugPrint("Registered remote session");
                
                break;
            }
            case CLUSTERING_SESSIONVALUEUPDATE:
            {
                if (DEBUG)
                    System.out.println("Receiving HTTP-cluster session value update...");
                
                if (isMyOwnMessage(message))
                {
                    if (DEBUG)
                        System.out.print("ServiceID's match ");
                    break;
                }

                BytesMessage bytesMessage = (BytesMessage) message;
                ByteString sessionID = getByteStringProperty(message, "session");
                // The body is read even when the session is unknown here, so the message is
                // consumed the same way in every case.
                DorbevelHttpSession session = application.getExistingSession(sessionID);
                
                int length = bytesMessage.readInt();
                if (length != 0)
                {
                    // The buffer holds the header as well as the value. For a length of 120, it
                    // allocates 128 bytes and reads 128 bytes, header included, and stores them as
                    // the value.
                    byte[] data = new byte[length + SESSIONVALUE_HEADER.length];
                    
                    bytesMessage.readBytes(data, length
                        + SESSIONVALUE_HEADER.length);
                    if (session != null)
                    {
                        session.putValueSilently(message
                            .getStringProperty("name"), data);

                        session.accessed();
                    }
                }
                else if (session != null)
                {
                    session.removeValueSilently(message
                        .getStringProperty("name"));
                }
                break;
            }
            // A remote value stays on the node that set it: the others drop the value they held under its name
            case CLUSTERING_REMOTESESSIONVALUEUPDATE:
            case CLUSTERING_REMOVEREMOTEVALUE:
            {
                // Both commands remove the local copy of the value, so only the node that holds
                // the remote value keeps it.
                DorbevelHttpSession session = application
                    .getExistingSession(getByteStringProperty(message,
                        "session"));
                if (session != null)
                    session.removeValueSilently(message
                        .getStringProperty("name"));
                break;
            }
            case CLUSTERING_CONTEXTVALUEUPDATE:
            {
                // A null object marks a removal of the attribute. The silent methods apply the
                // change to the application without sending another update.
                java.io.Serializable object = ((ObjectMessage) message)
                    .getObject();

                if (object != null)
                    application.setAttributeSilently(message
                        .getStringProperty("name"), object);
                else
                    application.removeAttributeSilently(message
                        .getStringProperty("name"));
                break;
            }
            case CLUSTERING_SESSIONLASTACCESSEDUPDATE:
            {
                if (DEBUG)
                    System.out.println("Receiving HTTP-cluster session last accessed...");

                if (isMyOwnMessage(message))
                {
                    if (DEBUG)
                        System.out.println("ServiceID's match, aborting ");
                    break;
                }

                ByteString sessionID = getByteStringProperty(message, "session");
                // The cast assumes every existing session here is a ClusteredHttpSession.
                ClusteredHttpSession session = (ClusteredHttpSession) application.getExistingSession(sessionID);
                if (session != null)
                {
                    long time = message.getLongProperty("time");
                    // A newer local access time is sent back to the cluster
                    if (session.lastAccessedTime > time)
                        setSessionLastAccessedTime(sessionID, session.lastAccessedTime);
                    else
                        session.setLastAccessedTime(time);
                }
                break;
            }
            case CLUSTERING_SESSIONSETTIMEOUT:
            {
                if (DEBUG)
                    System.out.println("Receiving HTTP-cluster session set timeout...");
                    
                if (isMyOwnMessage(message))
                {
                    if (DEBUG)
                        System.out.print("ServiceID's match ");
                    break;
                }

                DorbevelHttpSession session = application
                    .getExistingSession(getByteStringProperty(message,
                        "session"));
                // The property is read even when the session is unknown, and the assignment is
                // skipped only afterward.
                int timeout = message.getIntProperty("timeout");
                if (session != null)
                    session.maxInactiveInterval = timeout;
                break;
            }
            case CLUSTERING_SESSIONS:
            {
                // A member that is no longer listening also loads any state broadcast for a
                // joining node.
                this.receiveApplicationState((BytesMessage) message);
                break;
            }
            case CLUSTERING_SESSIONSREQUEST:
            {
                if (DEBUG)
                    System.out.println("Receiving HTTP-cluster send-sessions request...");
                
                try
                {
                    Message responseMessage = this.context.getSession().createMessage();
                    responseMessage.setByteProperty("command", CLUSTERING_CANSENDSESSIONS);
                    // The id is sent as a string, and the permission reply echoes it back
                    // unchanged. The comparison on receipt reads it with getLongProperty, relying
                    // on JMS string-to-long property conversion.
                    responseMessage.setStringProperty("id", String.valueOf(this.id));
                    this.send(responseMessage);
                    if (DEBUG)
                        debugPrint("Sent 'yes, I can provide sessions' response");
                } catch (JMSException e)
                {
                    application.log("Error sending session-approval response",
                                    e);
                }
                break;
            }
            case CLUSTERING_SESSIONSSENDINGPERMISSION:
            {
                try
                {
                    if (DEBUG)
                        System.out.println("Receiving HTTP-cluster send-sessions permission from " + message.getLongProperty("id") + " (I'm " + this.id + ")...");
                    
                    // Every offerer receives the permission, but only the one whose id was chosen
                    // sends its state, so only one snapshot is broadcast.
                    if (message.getLongProperty("id") == this.id)
                        sendApplicationState();
                } catch (JMSException e)
                {
                    e.printStackTrace();
                    application
                        .log("Error sending application state", e);
                }
                break;
            }
            // Heartbeats are only logged
            case CLUSTERING_IMALIVE:
                // The address is printed as a hex int together with the port and site name.
                if (DEBUG)
                    System.out.println("Receving keep-alive heartbeat from "
                                       + message.getStringProperty("siteName")
                                       + ": "
                                       + Integer.toHexString(message
                                               .getIntProperty("address"))
                                       + ":"
                                       + message.getIntProperty("port"));
                break;
            case CLUSTERING_SESSIONSUSERUPDATE:
            {
                ByteString sessionID = getByteStringProperty(message, "session");
                String userName = message.getStringProperty("user");
                ClusteredHttpSession session = (ClusteredHttpSession)application.getExistingSession(sessionID);
                if (session != null)
                {
                    // The user is looked up by name through the application's user manager. A null
                    // name clears the user, and setUserSilently applies it without sending another
                    // update.
                    User user = userName == null ? null : application.getApplication().getUserManager().getUser(userName);
                    session.setUserSilently(user);
                }

                if (DEBUG)
                    debugPrint("Changed user due to cluster note for session " + sessionID + " to " + (userName == null ? "none" : userName));
                
                break;
            }
        }
    }

    /**
     * Carries SERVICE_ID so that the sender skips it. Receivers with a newer local access time
     * answer with another update of their own.
     */
    public void setSessionLastAccessedTime(ByteString sessionID,
                                           long lastAccessedTime)
    {
        try
        {
            Message message = context.getSession().createMessage();
            setByteStringProperty(message, "session", sessionID);
            message.setByteProperty("command", CLUSTERING_SESSIONLASTACCESSEDUPDATE);
            message.setLongProperty("time", lastAccessedTime);
            message.setLongProperty(SERVICE_ID, id);
            send(message);
        } catch (JMSException e)
        {
            application.log("Error while sending session last updated to the cluster",
                            e);
        }
    }

    /**
     * Receivers overwrite maxInactiveInterval directly on their copy of the session.
     */
    public void changeSessionMaxInactiveInterval(ByteString session, int timeout)
    {
        try
        {
            Message message = context.getSession().createMessage();
            setByteStringProperty(message, "session", session);
            message.setByteProperty("command", CLUSTERING_SESSIONSETTIMEOUT);
            message.setIntProperty("timeout", timeout);
            message.setLongProperty(SERVICE_ID, id);
            send(message);
        } catch (JMSException e)
        {
            application.log("Error while sending session last updated to the cluster",
                            e);
        }
    }

    /**
     * Called only by the member whose id matches the permission message. It writes the application
     * state into memory, prefixes it with its length, and broadcasts it as CLUSTERING_SESSIONS.
     * Any failure, including one inside writeState, is logged and nothing is sent.
     */
    public void sendApplicationState()
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            application.writeState(out);

            BytesMessage message = context.getSession().createBytesMessage();

            byte[] data = out.toByteArray();
            message.writeInt(data.length);
            if (DEBUG)
                debugPrint("Sending " + data.length + " long response");
            if (DEBUG)
                debugPrint("Sent raw data: " + new String(data));
            message.writeBytes(data);

            message.setByteProperty("command", CLUSTERING_SESSIONS);

            send(message);

            if (DEBUG)
                debugPrint("Sent sessions");
        } catch (Exception e)
        {
            if (DEBUG)
                e.printStackTrace();
            application.log("Error while sending sessions to the cluster", e);
        }
    }

    /**
     * Reads the int length and then exactly that many bytes, matching sendApplicationState. The
     * bytes are passed to readState as an in-memory stream, and any failure is logged and not
     * rethrown.
     */
    public void receiveApplicationState(BytesMessage message)
    {
        try
        {
            byte[] dataDemultiplexed = new byte[message.readInt()];
            if (DEBUG)
                debugPrint("Receiving " + dataDemultiplexed.length
                           + " long response");
            message.readBytes(dataDemultiplexed);
            if (DEBUG)
                debugPrint("Received raw data: " + new String(dataDemultiplexed));

            application.readState(new ByteArrayInputStream(dataDemultiplexed));
        } catch (Exception e)
        {
            application.log("Error while receiving sessions from the cluster",
                            e);
        }
    }

    /**
     * The body is empty, so the trace lines routed through here print nothing even when DEBUG is
     * on.
     */
    public final static void debugPrint(String s)
    {
    }
    
    /**
     * Any failure to read the property, such as a message sent without SERVICE_ID, counts as a
     * message from another member, so it gets processed.
     */
    private boolean isMyOwnMessage(Message message)
    {
        try
        {
            return message.getLongProperty(SERVICE_ID) == this.id;
        } 
        catch (Throwable t) 
        {
            return false;
        }
    }
}
